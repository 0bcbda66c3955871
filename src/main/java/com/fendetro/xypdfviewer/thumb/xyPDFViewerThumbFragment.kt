/*
 * Shows one tappable row per page of pdfView in a scroll area 200 dp high. The rows container is
 * made in onCreateView, and ThumbViewModel.reloadData fills it from pdfView's page count. Each row
 * jumps to its page and asks activity to redo its options menu.
 */
package com.fendetro.xypdfviewer.thumb

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment
import com.github.barteksc.pdfviewer.PDFView

/** The thumbnails panel: a row per page of pdfView; a tap jumps to that page. */
class xyPDFViewerThumbFragment : xyPDFViewerBaseFragment() {
    var pdfView: PDFView? = null
    val pdfViewerViewModel: ThumbViewModel? = ThumbViewModel()
    private var rows: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val height = (200 * resources.displayMetrics.density).toInt()
        layout?.addView(ScrollView(context).apply { addView(rows) }, ViewGroup.LayoutParams(-1, height))
        return layout
    }

    inner class ThumbViewModel {
        var activity: Activity? = null

        /** Builds a row per page of the document now loaded; without force, rows that match stay. */
        fun reloadData(force: Boolean) {
            // Does nothing before onCreateView.
            val rows = rows ?: return
            val count = pdfView?.pageCount ?: 0
            // Skips the rebuild when the count already matches, for example 12 rows for 12 pages.
            // Rows hold only page indexes, so they still fit another document of the same length.
            if (!force && rows.childCount == count) return
            rows.removeAllViews()
            for (page in 0 until count) {
                rows.addView(row("第 ${page + 1} 页") {
                    pdfView?.jumpTo(page)
                    // The menu is prepared again for the new page.
                    activity?.invalidateOptionsMenu()
                })
            }
        }
    }
}
