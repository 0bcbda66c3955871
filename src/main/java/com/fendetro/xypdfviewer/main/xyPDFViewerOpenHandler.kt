/*
 * The listener is kept in the companion, so one listener serves the whole process. It stays null
 * until MainActivity.onCreate sets it.
 */
package com.fendetro.xypdfviewer.main

import android.content.Context

/** How the host app opens the viewer and records saved files; the launcher registers openListener. */
class xyPDFViewerOpenHandler {

    interface OpenListener {
        fun openPDFViewer(context: Context?, path: String, newFile: Boolean)
        fun saveRecord(path: String)
    }

    companion object {
        var openListener: OpenListener? = null
    }
}
