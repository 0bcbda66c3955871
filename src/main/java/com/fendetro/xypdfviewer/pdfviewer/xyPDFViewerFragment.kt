/*
 * Wraps a PDFView created in onCreateView. The viewer sets file and calls reload, which loads it
 * and reports the page count through loadPDFFinishCallback. pageNumber and pdfFileName read back
 * the current state.
 */
package com.fendetro.xypdfviewer.pdfviewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.barteksc.pdfviewer.PDFView

import java.io.File

/** Shows file in pdfView; loadPDFFinishCallback gets the page count after each load. */
class xyPDFViewerFragment : Fragment() {
    var file: File? = null
    var pdfView: PDFView? = null
    var loadPDFFinishCallback: ((Int) -> Unit)? = null
    /**
     * The path last loaded, so reload can tell the same file from a new one.
     */
    private var loadedPath: String? = null

    /** The page shown, 0-based. */
    val pageNumber: Int
        get() = pdfView?.currentPage ?: 0

    val pdfFileName: String?
        get() = file?.name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        pdfView = PDFView(requireContext(), null)
        return pdfView
    }

    /**
     * Loads file again, on the main thread whatever thread calls it. A new file opens at page 0;
     * the same file keeps the page shown.
     */
    fun reload() {
        // Without an activity nothing runs.
        activity?.runOnUiThread {
            val file = file
            if (file == null || !file.exists()) {
                Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show()
                return@runOnUiThread
            }
            // pageNumber is read before the new load starts. Page 7 of the same path stays at 7;
            // another path opens at 0.
            pdfView?.load(file, if (file.path == loadedPath) pageNumber else 0)
            loadedPath = file.path
            loadPDFFinishCallback?.invoke(pdfView?.pageCount ?: 0)
        }
    }
}
