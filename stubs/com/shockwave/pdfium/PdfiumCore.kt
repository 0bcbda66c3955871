// Stand-in for the pdfium renderer, whose native Android libraries cannot load under Robolectric:
// page count, page sizes (in points) and the table of contents are read with OpenPDF, and a page
// renders as a white sheet.
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.SimpleBookmark
import com.shockwave.pdfium.util.Size

class PdfDocument internal constructor(internal val pageSizes: List<Size>, internal val bookmarks: List<Bookmark>) {
    /** An outline entry; pageIdx is 0-based ("Page" "N Fit" gives N - 1). */
    class Bookmark(val title: String, val pageIdx: Long, val children: List<Bookmark>)
}

class PdfiumCore(context: Context?) {

    fun newDocument(path: String): PdfDocument {
        val reader = PdfReader(path)
        try {
            val sizes = (1..reader.numberOfPages).map { reader.getPageSize(it).let { r -> Size(r.width.toInt(), r.height.toInt()) } }
            return PdfDocument(sizes, toc(SimpleBookmark.getBookmarkList(reader)))
        } finally {
            reader.close()
        }
    }

    private fun toc(entries: List<Map<String, Any>>?): List<PdfDocument.Bookmark> = entries.orEmpty().map {
        val page = (it["Page"] as? String)?.trim()?.substringBefore(' ')?.toLongOrNull() ?: 0L
        @Suppress("UNCHECKED_CAST")
        PdfDocument.Bookmark(it["Title"] as? String ?: "", page - 1, toc(it["Kids"] as? List<Map<String, Any>>))
    }

    fun getPageCount(document: PdfDocument): Int = document.pageSizes.size

    fun getPageSize(document: PdfDocument?, pageIndex: Int): Size? = document?.pageSizes?.getOrNull(pageIndex)

    fun getTableOfContents(document: PdfDocument): List<PdfDocument.Bookmark> = document.bookmarks

    fun renderPageBitmap(document: PdfDocument?, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int, width: Int, height: Int) {
        // Only fills the bitmap with white and ignores the page and the area, unlike pdfium, which
        // renders that page into the given area.
        bitmap.eraseColor(Color.WHITE)
    }
}
