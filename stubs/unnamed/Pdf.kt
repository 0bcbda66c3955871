// Stand-ins for the outside PDF library that the code names by short names. Each one is thin and
// hands on to OpenPDF (com.github.librepdf:openpdf), which does the PDF work.
package unnamed

import com.lowagie.text.Document
import com.lowagie.text.DocumentException
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Image
import com.lowagie.text.Paragraph
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter
import com.lowagie.text.pdf.SimpleBookmark

import java.io.OutputStream

typealias bm6 = Font
typealias um6 = Paragraph
typealias xl6 = DocumentException

/** A PDF reader. */
class xs6(path: String?) : PdfReader(path) {
    fun y(): Int = numberOfPages
    fun k() = close()
    fun G(page: Int): wm6 = getPageSize(page).let { wm6(it.left, it.bottom, it.right, it.top) }

    companion object {
        /** The reader's static flag; OpenPDF has no such switch, so it is only held. */
        var J: Boolean = true
    }
}

/** A rectangle, in points. */
class wm6(llx: Float, lly: Float, urx: Float, ury: Float) : Rectangle(llx, lly, urx, ury) {
    fun J(): Float = width
    fun v(): Float = height
}

/** Writes a changed copy of what a reader holds. */
class ft6(reader: xs6, os: OutputStream) : PdfStamper(reader, os) {
    fun f(outlines: List<HashMap<String, Any>?>) = setOutlines(outlines)
    fun a() = close()
    fun b() = setFullCompression()
    fun c(page: Int): nq6 = nq6(getOverContent(page))
    fun d(page: Int, size: wm6) = insertPage(page, size)
}

/** The content drawn over a page. */
class nq6(private val content: PdfContentByte) {
    fun f(image: em6) = content.addImage(image.image)
}

/** An image to place on a page. */
class em6(val image: Image) {
    fun k1(x: Float, y: Float) = image.setAbsolutePosition(x, y)
    fun f1(width: Float, height: Float) = image.scaleAbsolute(width, height)

    companion object {
        fun y0(path: String?): em6 = em6(Image.getInstance(path))
    }
}

/** A document written from elements. */
class wl6 : Document() {
    fun d() = open()
    fun m(pageCount: Int) = setPageCount(pageCount)
    fun c(element: Element): Boolean = add(element)
}

object pt6 {
    fun u0(document: Document, os: OutputStream): PdfWriter = PdfWriter.getInstance(document, os)
}

object oo6 {
    fun e(name: String, encoding: String, embedded: Boolean): BaseFont = BaseFont.createFont(name, encoding, embedded)
}

/** The outline (bookmarks) of a document as nested maps, or null when it has none. */
object xt6 {
    @Suppress("UNCHECKED_CAST")
    fun <T> c(reader: xs6): MutableList<T>? = SimpleBookmark.getBookmarkList(reader) as MutableList<T>?
}
