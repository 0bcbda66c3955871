/*
 * Adds a progress bar to the base panel's layout and keeps it in progressBar for the conversion
 * code to show and hide. file is the document being converted.
 */
package com.fendetro.xypdfviewer.transform

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

import java.io.File

/** The transform panel: it holds the open file, and its progress bar shows while a conversion runs. */
class xyPDFViewerTransformFragment : xyPDFViewerBaseFragment() {
    var file: File? = null
    var progressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The bar starts gone, so it takes no space until shown.
        progressBar = ProgressBar(context).apply { visibility = View.GONE }
        layout?.addView(progressBar)
        return layout
    }
}
