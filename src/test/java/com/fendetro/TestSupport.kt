/*
 * Helpers for Robolectric tests of the viewer and converter. waitFor and clickText drive the main
 * looper. viewerController and openViewer start xyPDFViewerActivity with or without a file.
 * preparedMenu returns its prepared options menu, and samplePdf writes a small PDF with the
 * com.lowagie writer.
 */
package com.fendetro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView

import com.fendetro.xypdfviewer.R
import com.fendetro.xypdfviewer.main.xyPDFViewerActivity

import com.lowagie.text.Document
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter

import java.io.File

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until the condition holds; network and timer threads post to it. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Idling runs whatever background threads have posted so far.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // With the default 20 s, the loop fails once that deadline passes.
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Sleeps briefly so background threads can progress between checks.
        Thread.sleep(20)
    }
}

/** Clicks the visible view under root whose text is text. */
fun clickText(root: View, text: String) {
    fun find(view: View): View? = when {
        // Hidden subtrees are skipped, so a view under a gone parent never matches.
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        // Searches depth first; the first match in child order wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    val view = find(root)
    assertTrue("no view shows $text", view != null)
    view!!.performClick()
    // Runs the work the click posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The viewer's controller, set up on the file (none: no extras), as the converter starts it. */
fun viewerController(file: File?, newFile: Boolean = false): ActivityController<xyPDFViewerActivity> {
    val intent = Intent()
    // Without a file the intent has no extras.
    file?.let { intent.putExtra(xyPDFViewerActivity.pathKey, it.path).putExtra(xyPDFViewerActivity.newFileKey, newFile) }
    // setup() takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(xyPDFViewerActivity::class.java, intent).setup()
}

fun openViewer(file: File?, newFile: Boolean = false): xyPDFViewerActivity = viewerController(file, newFile).get()

/** The viewer's menu as onPrepareOptionsMenu leaves it. */
fun preparedMenu(viewer: Activity): Menu {
    // A PopupMenu supplies a Menu that the viewer's menu resource can be inflated into.
    val menu = PopupMenu(viewer, null).menu.also { viewer.menuInflater.inflate(R.menu.menu, it) }
    viewer.onPrepareOptionsMenu(menu)
    return menu
}

/** Writes an A4 PDF of the given number of pages and returns it. */
fun samplePdf(path: String, pages: Int = 3): File {
    val file = File(path)
    // Creates the folder first, since the writer below only opens the file.
    file.parentFile.mkdirs()
    val document = Document(PageSize.A4)
    PdfWriter.getInstance(document, file.outputStream())
    document.open()
    for (page in 1..pages) {
        document.add(Paragraph("page $page"))
        // Each paragraph is followed by a page break, so page n reads "page n".
        document.newPage()
    }
    // Closing the document finishes the file.
    document.close()
    return file
}
