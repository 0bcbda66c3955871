/*
 * reloadData fills the panel with a bar of three equal-width buttons. Each button calls the
 * viewer's switchAll with one of pageInfoEditorFragment, bookmarkFragment or saveFragment.
 */
package com.fendetro.xypdfviewer.toolbar

import android.widget.Button
import android.widget.LinearLayout

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment
import com.fendetro.xypdfviewer.main.xyPDFViewerActivity

/** The tool bar panel: each tool opens one of the viewer's panels. */
class xyPDFViewerToolBarFragment : xyPDFViewerBaseFragment() {
    val pdfViewerBoardViewModel: BoardViewModel? = BoardViewModel()

    inner class BoardViewModel {
        /** Builds the tools; without force, tools already built stay. */
        fun reloadData(force: Boolean) {
            // Outside xyPDFViewerActivity, or before the layout exists, nothing is built.
            val viewer = activity as? xyPDFViewerActivity ?: return
            val layout = layout ?: return
            // Without force, an existing bar stays as it is.
            if (!force && layout.childCount > 0) return
            layout.removeAllViews()
            val bar = LinearLayout(context)
            listOf(
                "插入页面" to viewer.pageInfoEditorFragment,
                "书签" to viewer.bookmarkFragment,
                "另存为" to viewer.saveFragment
            ).forEach { (name, panel) ->
                bar.addView(Button(context).apply {
                    text = name
                    // The panel is read when the bar is built, so it is the viewer's field value
                    // at that moment.
                    setOnClickListener { viewer.switchAll(panel) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            layout.addView(bar, -1, -2)
        }
    }
}
