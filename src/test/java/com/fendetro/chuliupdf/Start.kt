/*
 * Run as a Robolectric test, it opens either the launcher activity or the PDF viewer on a given
 * path, drains the main looper, and then lays out the window's decor view at the screen size set
 * by @Config. It then walks the finished view tree for its visible texts, reads the latest toast,
 * and draws the same tree into a bitmap. Setup, idle, layout and draw must run in that order, or
 * the printout and the picture show views that have no size or content yet.
 */
package com.fendetro.chuliupdf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fendetro.xypdfviewer.main.xyPDFViewerActivity

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The start, with Robolectric as the host: `mvn test -Dtest=Start` runs the launcher, and with
 * -Dpdf=/path/file.pdf the viewer on that file (-DnewFile=true opens it as a new file). It prints
 * the texts the screen shows and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        // An unset property becomes an empty string through orEmpty, so leaving out -Dpdf and
        // passing it empty both open the launcher.
        val pdf = System.getProperty("pdf").orEmpty()
        val activity: Activity = if (pdf.isEmpty()) {
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        } else {
            val intent = Intent().putExtra(xyPDFViewerActivity.pathKey, pdf)
                .putExtra(xyPDFViewerActivity.newFileKey, System.getProperty("newFile") == "true")
            Robolectric.buildActivity(xyPDFViewerActivity::class.java, intent).setup().get()
        }
        // Runs the work the activity posted during setup, so the tree that is read next already
        // holds its loaded content.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // EXACTLY specs at the display's pixel size give every view a real size before drawing;
        // w360dp-h640dp at xhdpi (density 2) gives 720 x 1280 pixels.
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
        )
        screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        println("== ${activity.javaClass.simpleName} shows:")
        printTexts(screen)
        // A toast is not part of the decor view, so its text is fetched from Robolectric apart
        // from the tree walk.
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The PNG format ignores the quality argument of 100, because PNG is lossless.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/screen.png")
    }

    /**
     * The walk is depth-first. A view that is not VISIBLE is skipped along with its whole subtree,
     * but an alpha of 0 hides only that view's own text and not its children's. A TextView with
     * empty text falls back to its contentDescription, which is how a label such as the page
     * view's "1 / 3" gets printed.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: view.contentDescription
        if (view.alpha > 0f && !text.isNullOrEmpty()) println("  $text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
