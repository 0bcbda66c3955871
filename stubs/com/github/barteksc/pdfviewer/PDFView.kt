// Stand-in for the outside PDF view, over the pdfium stand-in: it loads a file, keeps the current
// page and draws that page as a white sheet with its number.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    class PdfFile(val pdfiumCore: PdfiumCore, val pdfDocument: PdfDocument)

    var pdfFile: PdfFile? = null
        private set
    var currentPage = 0
        private set
    val pageCount: Int
        get() = pdfFile?.let { it.pdfiumCore.getPageCount(it.pdfDocument) } ?: 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 40f }

    /** Loads the file and shows the given page; a file that cannot be read leaves no page. */
    fun load(file: File, page: Int) {
        val core = PdfiumCore(context)
        pdfFile = try {
            PdfFile(core, core.newDocument(file.path))
        } catch (e: Exception) {
            null
        }
        currentPage = 0
        jumpTo(page)
    }

    fun jumpTo(page: Int) {
        // An index outside the pages leaves the current page unchanged, unlike PDFView, which
        // clamps it to the first or last page.
        if (page in 0 until pageCount) currentPage = page
        contentDescription = if (pageCount > 0) "${currentPage + 1} / $pageCount" else null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.LTGRAY)
        val size = pdfFile?.let { it.pdfiumCore.getPageSize(it.pdfDocument, currentPage) } ?: return
        val scale = minOf((width - 32f) / size.width, (height - 32f) / size.height)
        val left = (width - size.width * scale) / 2
        val top = (height - size.height * scale) / 2
        paint.color = Color.WHITE
        canvas.drawRect(left, top, width - left, height - top, paint)
        paint.color = Color.DKGRAY
        canvas.drawText(contentDescription.toString(), width / 2f, height / 2f, paint)
    }
}
