/*
 * These tests open the viewer under Robolectric on sample PDFs and check page state, which panels
 * show, the menu icons, toasts, dialogs and the paths reported as saved. Saved paths are observed
 * by putting a recording listener into the static xyPDFViewerOpenHandler.openListener. That
 * listener outlives a test, so tearDown clears it, deletes the scratch folder, and deletes the one
 * fixed copy written into the Download folder. The save-as and back-press flows branch on the
 * newFile flag passed at open.
 */
package com.fendetro.xypdfviewer

import android.app.Activity
import android.content.Context
import android.view.View

import com.fendetro.clickText
import com.fendetro.openViewer as open
import com.fendetro.preparedMenu
import com.fendetro.samplePdf
import com.fendetro.viewerController
import com.fendetro.xypdfviewer.main.xyPDFViewerOpenHandler

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Opening a PDF, the panels, save as and the exit prompt, through xyPDFViewerActivity. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val dir = "/sdcard/ChuLiu/test-viewer"
    /**
     * Paths passed to saveRecord, in call order. JUnit builds a new instance for each test, so
     * each test starts with an empty list.
     */
    private val saved = mutableListOf<String>()

    @After
    fun tearDown() {
        // The listener lives on an object, so leaving it set would carry into later tests.
        xyPDFViewerOpenHandler.openListener = null
        File(dir).deleteRecursively()
        // The save-as target lies outside dir, so it is deleted on its own.
        File("/sdcard/ChuLiu/Download/viewer-copy.pdf").delete()
    }

    /**
     * Only saveRecord is recorded; openPDFViewer is left as a no-op.
     */
    private fun recordSaves() {
        xyPDFViewerOpenHandler.openListener = object : xyPDFViewerOpenHandler.OpenListener {
            override fun openPDFViewer(context: Context?, path: String, newFile: Boolean) {}
            override fun saveRecord(path: String) {
                saved.add(path)
            }
        }
    }

    /**
     * The ConstantState is compared rather than the Drawable, because each getDrawable call
     * returns a new Drawable object.
     */
    private fun thumbIcon(viewer: Activity) = preparedMenu(viewer).findItem(R.id.action_thumb).icon!!.constantState

    @Test
    fun opensAPdfAtTheFirstPageAndToastsAMissingFile() {
        val viewer = open(samplePdf("$dir/three.pdf"))
        val page = viewer.pdfViewerFragment!!
        assertEquals(0, page.pageNumber)
        assertEquals(3, page.pdfView!!.pageCount)
        assertEquals("three.pdf", viewer.saveFragment!!.title)

        // A missing path and a null file both toast 文件不存在. The reset between them keeps the second
        // assertion from passing on the first toast.
        open(File("$dir/missing.pdf"))
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        open(null)
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuItemsTogglePanelsAndTheThumbnailsJump() {
        val viewer = open(samplePdf("$dir/three.pdf"))
        val thumb = viewer.thumbFragment!!.requireView()
        assertFalse(viewer.getFragmentsShowing())

        shadowOf(viewer).clickMenuItem(R.id.action_thumb)
        assertEquals(View.VISIBLE, thumb.visibility)
        assertTrue(viewer.getFragmentsShowing())
        // The thumbnail labels are 1-based, so 第 3 页 jumps to page index 2, and the item's icon
        // switches to the "on" preview while the panel shows.
        clickText(thumb, "第 3 页")
        assertEquals(2, viewer.pdfViewerFragment!!.pageNumber)
        assertEquals(viewer.getDrawable(R.drawable.xypdfviewer_preview_on)!!.constantState, thumbIcon(viewer))

        shadowOf(viewer).clickMenuItem(R.id.action_thumb)
        assertEquals(View.GONE, thumb.visibility)
        assertFalse(viewer.getFragmentsShowing())
        assertEquals(viewer.getDrawable(R.drawable.xypdfviewer_preview)!!.constantState, thumbIcon(viewer))

        shadowOf(viewer).clickMenuItem(R.id.action_tool_bar)
        // Choosing 插入页面 hides the toolbar and shows the page editor, so only one panel shows at a
        // time.
        clickText(viewer.toolBarFragment!!.requireView(), "插入页面")
        assertEquals(View.VISIBLE, viewer.pageInfoEditorFragment!!.requireView().visibility)
        assertEquals(View.GONE, viewer.toolBarFragment!!.requireView().visibility)

        // While a conversion's progress bar shows, the menu does nothing.
        viewer.switchAll(null)
        // switchAll(null) above has closed every panel first, so a thumbnail panel still GONE
        // afterwards means the click was ignored, not toggled twice.
        viewer.transformFragment!!.progressBar!!.visibility = View.VISIBLE
        shadowOf(viewer).clickMenuItem(R.id.action_thumb)
        assertEquals(View.GONE, thumb.visibility)
    }

    @Test
    fun saveAsCopiesTheNewFileRecordsItAndShowsTheCopy() {
        recordSaves()
        val viewer = open(samplePdf("$dir/new.pdf"), newFile = true)
        shadowOf(viewer).clickMenuItem(R.id.action_tool_bar)
        clickText(viewer.toolBarFragment!!.requireView(), "另存为")
        val save = viewer.saveFragment!!
        // The save panel proposes the current file's name.
        assertEquals("new.pdf", save.fileNameEditText!!.text.toString())

        save.fileNameEditText!!.setText("viewer-copy.pdf")
        // Saving a new file under another name writes a byte-identical copy into
        // /sdcard/ChuLiu/Download. It then toasts, reports the copy's path once, and clears
        // newFile.
        clickText(save.requireView(), "保存")
        val copy = File("/sdcard/ChuLiu/Download/viewer-copy.pdf")
        assertTrue(copy.readBytes().contentEquals(File("$dir/new.pdf").readBytes()))
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(copy.path), saved)
        assertEquals(false, viewer.newFile)

        // A dialog then asks whether to show the saved file; item 1 reopens the viewer on the
        // copy.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否展示保存后的文件", shadowOf(dialog).title)
        shadowOf(dialog).clickOnItem(1)
        assertEquals(copy.path, viewer.pdfViewerFragment!!.file!!.path)

        // Saving a file that is not new under its own path copies nothing.
        viewer.switchAll(save)
        // Now newFile is false and the path is the copy's own, so saving only toasts and records
        // nothing more.
        clickText(save.requireView(), "保存")
        assertEquals("无需保存 路径不变！", ShadowToast.getTextOfLatestToast())
        assertEquals(1, saved.size)
    }

    @Test
    fun savingANewFileUnderItsOwnPathRecordsIt() {
        recordSaves()
        // The sample sits at the Download target already, so saving it keeps its own path. Because
        // it was opened as new, it is still recorded and newFile is cleared.
        val file = samplePdf("/sdcard/ChuLiu/Download/viewer-copy.pdf")
        val viewer = open(file, newFile = true)
        viewer.switchAll(viewer.saveFragment)
        clickText(viewer.saveFragment!!.requireView(), "保存")
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(file.path), saved)
        assertEquals(false, viewer.newFile)
    }

    @Test
    fun backOnANewFileAsksToCancelSaveOrQuit() {
        val file = samplePdf("$dir/new.pdf")
        val viewer = open(file, newFile = true)
        // Each back press opens a fresh dialog; clickOnItem takes the 0-based index into 取消, 保存,
        // 退出.
        fun answer(item: Int) {
            viewer.onBackPressed()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("是否保存新文件", shadowOf(dialog).title)
            assertEquals(listOf("取消", "保存", "退出"), shadowOf(dialog).items.map { it.toString() })
            shadowOf(dialog).clickOnItem(item)
        }
        // Cancel keeps the activity open, save shows the save panel, and quit finishes the
        // activity and deletes the new file.
        answer(0)
        assertFalse(viewer.isFinishing)
        answer(1)
        assertEquals(View.VISIBLE, viewer.saveFragment!!.requireView().visibility)
        answer(2)
        assertTrue(viewer.isFinishing)
        assertFalse(file.exists())

        // A file opened as not new finishes on the first back press, with no prompt, and stays on
        // disk.
        val old: Activity = open(samplePdf("$dir/old.pdf"))
        old.onBackPressed()
        assertTrue(old.isFinishing)
        assertTrue(File("$dir/old.pdf").exists())

        // A viewer on a new file must run through destroy to the end, leaving its fragment manager
        // destroyed.
        val destroyed = viewerController(samplePdf("$dir/new2.pdf"), newFile = true).destroy().get()
        assertTrue(destroyed.supportFragmentManager.isDestroyed)
    }
}
