/*
 * These tests run the viewer activity under Robolectric on sample PDFs in a scratch folder. Each
 * test acts the way a user would, through menu items, dialogs, panel views or a child activity's
 * result. It then reopens the written file with OpenPDF's PdfReader to check what reached the
 * disk, and checks the viewer's in-memory state alongside it. File changes are asserted straight
 * after the action, so they happen synchronously. Reloads and view-model updates are awaited with
 * waitFor.
 */
package com.fendetro.xypdfviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.fendetro.clickText
import com.fendetro.doodle.DoodleActivity
import com.fendetro.doodle.DoodleParams
import com.fendetro.openViewer as open
import com.fendetro.preparedMenu
import com.fendetro.samplePdf
import com.fendetro.waitFor
import com.fendetro.xypdfviewer.main.xyPDFViewerActivity
import com.lowagie.text.pdf.PdfName
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.SimpleBookmark

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Quick bookmarks, the doodle, inserted pages and text to PDF, through xyPDFViewerActivity. */
@RunWith(RobolectricTestRunner::class)
class ViewerEditTest {
    /**
     * Every test writes only under this folder, so the recursive delete in tearDown removes
     * everything the tests made.
     */
    private val dir = "/sdcard/ChuLiu/test-edit"

    @After
    fun tearDown() {
        File(dir).deleteRecursively()
    }

    /**
     * Opens a reader on the path, returns what block gives, and closes the reader once block has
     * returned.
     */
    private fun <T> read(file: File, block: (PdfReader) -> T): T = PdfReader(file.path).let { reader -> block(reader).also { reader.close() } }

    /** The quick bookmarks in the file: title to "Page". */
    private fun quickMarks(file: File): List<Pair<Any?, Any?>> = read(file) { reader ->
        val container = SimpleBookmark.getBookmarkList(reader)?.find { it["Title"] == "Chuliu_QuickBookMark" }
        (container?.get("Kids") as? List<*>).orEmpty().map { (it as Map<*, *>).let { kid -> kid["Title"] to kid["Page"] } }
    }

    /**
     * The item's title follows whether the current page is marked: 设置书签 when it is not, 取消书签 when
     * it is.
     */
    private fun bookmarkTitle(viewer: Activity) = preparedMenu(viewer).findItem(R.id.set_action_book_mark).title

    /**
     * The bookmark goes on the current page, so the jump comes first. The rename dialog opens
     * prefilled with 书签标记, and the typed title replaces that text before OK is pressed.
     */
    private fun addBookmark(viewer: xyPDFViewerActivity, page: Int, title: String) {
        viewer.pdfViewerFragment!!.pdfView!!.jumpTo(page)
        shadowOf(viewer).clickMenuItem(R.id.set_action_book_mark)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("重命名", shadowOf(dialog).title)
        val input = dialog.findViewById<EditText>(android.R.id.input)
        assertEquals("书签标记", input.text.toString())
        input.setText(title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    @Test
    fun setBookmarkWritesTheOutlineAndTheSameItemRemovesIt() {
        val file = samplePdf("$dir/marks.pdf")
        val viewer = open(file)
        // An empty title still stores 书签标记, as the next assertion shows. Page indexes 0 and 2 are
        // written as the outline "Page" values "1 Fit" and "3 Fit", which are 1-based, while the
        // view model keeps the 0-based pageIdx values 0 and 2.
        addBookmark(viewer, 0, "")
        addBookmark(viewer, 2, "第三页")
        assertEquals(listOf("书签标记" to "1 Fit", "第三页" to "3 Fit"), quickMarks(file))
        assertEquals(listOf(0L, 2L), viewer.bookmarkFragment!!.pdfViewerBoardViewModel!!.bookmarkItems.map { it.pageIdx })
        // The viewer stays on index 2 from the last jump, so the menu offers removal of the
        // bookmark.
        assertEquals(2, viewer.pdfViewerFragment!!.pageNumber)
        assertEquals("取消书签", bookmarkTitle(viewer))

        // On a marked page the same item removes that page's entry from the file at once. The view
        // model's list catches up later, hence the waitFor before the title check.
        shadowOf(viewer).clickMenuItem(R.id.set_action_book_mark)
        assertEquals(listOf("书签标记" to "1 Fit"), quickMarks(file))
        waitFor { viewer.bookmarkFragment!!.pdfViewerBoardViewModel!!.bookmarkItems.size == 1 }
        assertEquals("设置书签", bookmarkTitle(viewer))
    }

    @Test
    fun doodleOnAPageIsStampedIntoThatPage() {
        val file = samplePdf("$dir/doodle.pdf")
        val viewer = open(file)
        viewer.pdfViewerFragment!!.pdfView!!.jumpTo(1)
        shadowOf(viewer).clickMenuItem(R.id.action_edit)
        val request = shadowOf(viewer).nextStartedActivityForResult
        // The doodle request is identified by code 10009 and carries its DoodleParams, here a
        // paint size of 6 and red.
        assertEquals(10009, request.requestCode)
        val params = request.intent.getSerializableExtra("params") as DoodleParams
        assertEquals(6, params.paintSize)
        assertEquals(Color.RED, params.paintColor)

        // DoodleActivity is built from the very intent the viewer requested, so it receives the
        // same params.
        val doodle = Robolectric.buildActivity(DoodleActivity::class.java, request.intent).setup().get()
        // The drawing view is taken as the first child of the first child of the content frame. A
        // change to DoodleActivity's layout nesting would point this at another view.
        val canvas = (doodle.findViewById<View>(android.R.id.content) as android.view.ViewGroup).let {
            (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        }
        val now = SystemClock.uptimeMillis()
        // One horizontal stroke at y 100, from x 10 to x 150, all events stamped with the same
        // time.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 150f)) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100f, 0))
        }
        clickText(doodle.window.decorView, "保存")
        val result = shadowOf(doodle).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(doodle).resultCode)
        val image = BitmapFactory.decodeFile(result.getStringExtra("key_image_path"))
        // The saved image need not match the canvas size, so the scale is the canvas-to-image
        // ratio. Canvas point (80, 100), in the middle of the stroke, maps to image pixel
        // (80/scale, 100/scale). For example, a canvas twice the image size gives scale 2 and
        // pixel (40, 50).
        val scale = minOf(canvas.width.toFloat() / image.width, canvas.height.toFloat() / image.height)
        val stroke = image.getPixel((80 / scale).toInt(), (100 / scale).toInt())
        // The loose bounds accept a red that is softened at the stroke's edges.
        assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 80)

        // A cancelled result must leave all three pages without any XObject.
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf(0, 0, 0), read(file) { r -> (1..3).map { imagesOn(r, it) } })
        var reloads = 0
        // The callback is set only after the cancel, so it counts only the reload that follows the
        // OK result.
        viewer.pdfViewerFragment!!.loadPDFFinishCallback = { reloads++ }
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, result)
        // Only page 2, which is index 1 from the earlier jump, gains one image.
        assertEquals(listOf(0, 1, 0), read(file) { r -> (1..3).map { imagesOn(r, it) } })
        // The viewer reloads from the timer's thread 1.5 s later.
        waitFor(5) { reloads == 1 }
    }

    /**
     * The page is 1-based, as in PdfReader. The count covers every XObject in the page resources,
     * and a page with no resources or no XObject dictionary counts 0.
     */
    private fun imagesOn(reader: PdfReader, page: Int): Int =
        reader.getPageN(page).getAsDict(PdfName.RESOURCES)?.getAsDict(PdfName.XOBJECT)?.size() ?: 0

    /**
     * Widths and heights in points for every page, in page order.
     */
    private fun pageSizes(file: File) = read(file) { r -> (1..r.numberOfPages).map { r.getPageSize(it).let { s -> s.width to s.height } } }

    @Test
    fun insertPageAppendsA4OrATypedSize() {
        val file = samplePdf("$dir/insert.pdf")
        val viewer = open(file)
        shadowOf(viewer).clickMenuItem(R.id.action_tool_bar)
        clickText(viewer.toolBarFragment!!.requireView(), "插入页面")
        val panel = viewer.pageInfoEditorFragment!!
        val entries = panel.requireView().findViewById<RecyclerView>(R.id.page_info_editor_menu_list)
        // A RecyclerView creates no rows until it is measured and laid out, so the list is sized
        // by hand before its "A4" row is clicked.
        entries.measure(0, 0)
        entries.layout(0, 0, 1000, 1000)
        clickText(entries, "A4")
        // The three sample pages plus the appended A4 page give four pages, all of 595 x 842
        // points.
        assertEquals(List(4) { 595f to 842f }, pageSizes(file))
        assertEquals(4, viewer.pdfViewerFragment!!.pdfView!!.pageCount)

        viewer.switchAll(panel)
        val unit = panel.widthButton!!
        // Each click moves the width unit one step: pt, sp, inches, dp, px. After five clicks it
        // reads px, and the typed 300 x 400 becomes a page of 300 x 400 points.
        val cycle = (1..5).map { unit.performClick(); unit.text.toString() }
        assertEquals(listOf("pt", "sp", "inches", "dp", "px"), cycle)
        panel.widthText!!.setText("300")
        panel.heightText!!.setText("400")
        clickText(panel.requireView(), "确定")
        assertEquals(300f to 400f, pageSizes(file).last())
        assertEquals(View.GONE, panel.requireView().visibility)

        viewer.switchAll(panel)
        // Three more clicks move width from px through pt and sp to inches, and one click moves
        // height to pt. Width 2 in and height 72 pt then come out as 2 × xdpi and xdpi, as
        // TypedValue.applyDimension converts them: an inch is xdpi pixels and a point is 1/72 of
        // that. With an xdpi of 160, for example, the page is 320 x 160.
        repeat(3) { unit.performClick() }
        panel.heightButton!!.performClick()
        assertEquals("inches" to "pt", unit.text.toString() to panel.heightButton!!.text.toString())
        panel.widthText!!.setText("2")
        panel.heightText!!.setText("72")
        clickText(panel.requireView(), "确定")
        val xdpi = panel.resources.displayMetrics.xdpi
        val (width, height) = pageSizes(file).last()
        assertEquals(2 * xdpi, width, 0.01f)
        assertEquals(xdpi, height, 0.01f)
    }

    @Test
    fun anEmptyFileOpensWithNoPageAndGetsTheInsertedPage() {
        // A zero-byte file opens with no pages, and inserting a page writes a readable one-page
        // PDF into it.
        val file = File("$dir/empty.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        val viewer = open(file)
        assertEquals(0, viewer.pdfViewerFragment!!.pdfView!!.pageCount)
        // insertPage takes its width and height directly in points.
        viewer.pageInfoEditorFragment!!.insertPage(595f, 842f)
        assertEquals(listOf(595f to 842f), pageSizes(file))
        assertEquals(1, viewer.pdfViewerFragment!!.pdfView!!.pageCount)
    }

    @Test
    fun textToPdfWritesOnePageInTheChineseFont() {
        val viewer = open(samplePdf("$dir/any.pdf"))
        val out = File("$dir/text.pdf")
        // The output goes to the given path, separate from the PDF that is open.
        viewer.textTransformPdf("你好", out.path)
        read(out) { reader ->
            assertEquals(1, reader.numberOfPages)
            // The check passes if any font on the page has a BaseFont name containing
            // STSong-Light, a CJK font.
            val fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT)
            assertTrue(fonts.keys.any { fonts.getAsDict(it).get(PdfName.BASEFONT).toString().contains("STSong-Light") })
            val content = reader.getPageContent(1)
            // The text is written as two-byte codes, so each character shows up in the content
            // stream as its code's high byte followed by its low byte. For example, 你 is 0x4F60
            // and gives the bytes 0x4F and 0x60.
            for (code in listOf(0x4F60, 0x597D)) {
                val bytes = byteArrayOf((code shr 8).toByte(), code.toByte())
                assertTrue(content.toList().windowed(2).any { it == bytes.toList() })
            }
        }
    }
}
