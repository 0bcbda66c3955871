/*
 * Lists the quick bookmarks of the loaded document as rows. initial() reads them through
 * BoardViewModel from pdfView's outline and adds a row per entry that jumps pdfView to its page.
 * When there are none, it adds a placeholder text instead. It then calls loadDataFinishCallback.
 */
package com.fendetro.xypdfviewer.book_mark

import android.widget.LinearLayout
import android.widget.TextView

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment
import com.github.barteksc.pdfviewer.PDFView
import com.shockwave.pdfium.PdfDocument

/** The book-mark panel: lists the quick bookmarks of the document now loaded; a tap jumps there. */
class xyPDFViewerBookMarkFragment : xyPDFViewerBaseFragment() {
    var pdfView: PDFView? = null
    var loadDataFinishCallback: (() -> Unit)? = null
    val pdfViewerBoardViewModel: BoardViewModel? = BoardViewModel()

    inner class BoardViewModel {
        /** The children of the outline entry "Chuliu_QuickBookMark" of the document now loaded. */
        val bookmarkItems: List<PdfDocument.Bookmark>
            get() = pdfView?.pdfFile?.let { file ->
                file.pdfiumCore.getTableOfContents(file.pdfDocument).find { it.title == "Chuliu_QuickBookMark" }?.children
            } ?: emptyList()
    }

    override fun initial() {
        val layout = layout ?: return
        // Cleared first, so each showing rebuilds the rows instead of adding to the old ones.
        layout.removeAllViews()
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val items = pdfViewerBoardViewModel?.bookmarkItems.orEmpty()
        for (item in items) {
            // pageIdx is 0-based. An entry at pageIdx 4 reads page 5 and jumps to 4.
            rows.addView(row("${item.title}  第 ${item.pageIdx + 1} 页") { pdfView?.jumpTo(item.pageIdx.toInt()) })
        }
        if (items.isEmpty()) rows.addView(TextView(context).apply { text = "暂无书签" })
        layout.addView(rows, -1, -2)
        loadDataFinishCallback?.invoke()
    }
}
