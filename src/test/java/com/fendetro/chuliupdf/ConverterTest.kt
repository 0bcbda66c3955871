/*
 * Drives the launcher end to end against a local HTTP server. setUp starts the server and points
 * the transcode.host property at it. Each test taps a feature row, answers the file picker through
 * FilePicker.selectedPaths, and waits for the spinner to hide. It then checks which activity was
 * started and what reached the server. The fields result, uploadReply, downloadCode and chunked
 * shape the server's replies, and uploads records each upload.
 */
package com.fendetro.chuliupdf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.fendetro.chuliupdf.module.feature.ChannelListFragment
import com.fendetro.clickText
import com.fendetro.waitFor
import com.fendetro.xypdfviewer.main.xyPDFViewerActivity
import com.fendetro.xypdfviewer.main.xyPDFViewerOpenHandler
import com.fendetro.xypdfviewer.transform.xyPDFViewerPhotosActivity
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import unnamed.AppInfo
import unnamed.FeatureFilter
import unnamed.FilePicker

/** The channel list and conversions, through the launcher and ChannelListFragment. */
@RunWith(RobolectricTestRunner::class)
class ConverterTest {
    /**
     * Inputs are written here and removed in tearDown. Results are expected under
     * /sdcard/ChuLiu/Download instead.
     */
    private val dir = File("/sdcard/ChuLiu/test-convert")
    private lateinit var server: HttpServer

    /** The result the server sends (name and bytes), or null to refuse the upload with 404. */
    private var result: Pair<String, ByteArray>? = null
    /**
     * Each entry is the upload path and the number of file parts, for example
     * "/api/app/transcoding/jpg_to_pdf 2" for two pictures.
     */
    private val uploads = mutableListOf<String>()

    /** The upload's reply in place of the download address; the download's status; a download of unknown length. */
    private var uploadReply: String? = null
    private var downloadCode = 200
    private var chunked = false

    @Before
    fun setUp() {
        // Port 0 picks a free port. It is read back from server.address for both the host property
        // and the download url.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val request = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            val (code, body) = if (exchange.requestMethod == "POST") {
                // Splitting around name="file" counts the file parts. A body with two such headers
                // splits into three pieces, giving 2.
                uploads.add("${exchange.requestURI.path} ${request.split("name=\"file\"").size - 1}")
                val url = "http://127.0.0.1:${server.address.port}/files/${result?.first}"
                // uploadReply, when set, replaces the normal JSON, so a test can send a body
                // without download_url or one that is not JSON at all.
                if (result == null) 404 to "{}".toByteArray() else 200 to (uploadReply ?: """{"data": {"download_url": "$url"}}""").toByteArray()
            } else {
                // Any other method is taken as the download of the result. downloadCode lets a
                // test fail it.
                downloadCode to result!!.second
            }
            // With HttpServer, a length of 0 sends the body chunked with no length, which tests
            // downloads of unknown size. Error replies always carry a length.
            exchange.sendResponseHeaders(code, if (chunked && code == 200) 0 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The app sends its requests here, as the case pointing this property at port 1 shows.
        System.setProperty("transcode.host", "http://127.0.0.1:${server.address.port}")
        dir.mkdirs()
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty("transcode.host")
        // These statics outlive the activity, so each is cleared for the next test.
        FilePicker.selectedPaths = emptyList()
        xyPDFViewerOpenHandler.openListener = null
        AppInfo.instance = null
        dir.deleteRecursively()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each input holds its own name as text. The server only counts file parts, so the content
     * does not matter.
     */
    private fun input(name: String) = File(dir, name).apply { writeText(name) }.path

    /**
     * Each entry's content is its own name, which the photo test checks after unzipping.
     */
    private fun zip(vararg names: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) } }
    }.toByteArray()

    /** Taps the feature, answers the picker with the paths, waits for the spinner to hide and returns what was started. */
    private fun convert(activity: MainActivity, feature: String, vararg paths: String): Intent? {
        clickText(activity.findViewById(R.id.dr_recycler_view), feature)
        // Tapping the feature must start the picker for a result before anything is uploaded.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("unnamed.FilePickerActivity", picker.intent.component!!.className)
        FilePicker.selectedPaths = paths.toList()
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent())
        // Clears the picker, so nextStartedActivity below sees only what the conversion started,
        // or null when it started nothing.
        shadowOf(activity).clearNextStartedActivities()
        val spinner = activity.findViewById<View>(R.id.spin_kit)
        // The spinner hides on success and on failure alike, so this wait ends every conversion.
        waitFor { spinner.visibility == View.GONE }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launcherShowsTheChannelSectionsAndPullReloadsThem() {
        val activity = launch()
        // MainActivity.onCreate has recorded the package version in AppInfo.
        assertEquals("1.0", AppInfo.instance!!.versionName)
        val list = activity.findViewById<RecyclerView>(R.id.dr_recycler_view)
        val rows = (0 until list.childCount).map { (list.getChildAt(it) as android.widget.TextView).text.toString() }
        // The headers and feature rows of assets/channels.json appear in order. The empty image
        // stays transparent while the list has rows.
        assertEquals(listOf("转为PDF", "图片转PDF", "PDF转换", "PDF转图片", "PDF转文本"), rows)
        assertEquals(0f, activity.findViewById<View>(R.id.empty_image).alpha)

        // The banner is the last child of the list layout. The refresh layout leaves a bottom
        // margin of the banner's height, and the banner fills that space at the bottom of a root
        // that fills its parent.
        val banner = activity.findViewById<RelativeLayout>(R.id.dr_feature_list_recycler_layout).let { it.getChildAt(it.childCount - 1) }
        val refresh = activity.findViewById<View>(R.id.feature_refresh_recyclerview_layout)
        assertEquals(banner.height, (refresh.layoutParams as RelativeLayout.LayoutParams).bottomMargin)
        assertEquals(refresh.bottom + banner.height, banner.bottom)
        val root = banner.parent as View
        assertEquals(root.height, banner.bottom)
        assertEquals((root.parent as View).height, root.bottom)

        // Dropping the adapter lets the test prove that the pull gesture below builds a new one.
        list.adapter = null
        val now = SystemClock.uptimeMillis()
        // A drag from y 10 to 400 pulls the refresh layout far enough to reload.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50f, y, 0))
        }
        assertEquals(5, list.adapter!!.itemCount)
    }

    @Test
    fun pickerTakesTheFeatureFormatsAndOneFileUnlessMultiple() {
        val activity = launch()
        val fragment = activity.supportFragmentManager.fragments.single() as ChannelListFragment
        File(dir, "sub").mkdirs()
        val files = listOf("sub", "a.pdf", "b.JPG", "c.txt").map { File(dir, it).apply { if (!exists()) writeText(it) } }
        // Multiple features open the picker with single false. The filter keeps the folder and the
        // feature's formats, ignoring case, so b.JPG passes for pictures.
        for ((feature, single, accepted) in listOf(
            Triple("图片转PDF", false, listOf("sub", "b.JPG")),
            Triple("PDF转文本", true, listOf("sub", "a.pdf"))
        )) {
            clickText(activity.findViewById(R.id.dr_recycler_view), feature)
            assertEquals(single, shadowOf(activity).nextStartedActivityForResult.intent.getBooleanExtra("single", false))
            val filter = FeatureFilter().apply { setFeature(fragment.currentFeature) }
            assertEquals(accepted, files.filter { filter.accept(it) }.map { it.name })
        }
    }

    @Test
    fun jpegsConvertToAPdfThatOpensInTheViewerAsANewFile() {
        result = "result.pdf" to "%PDF-1.4 converted".toByteArray()
        // The download comes without a length, so the app must read it to the end.
        chunked = true
        val started = convert(launch(), "图片转PDF", input("a.jpg"), input("b.jpg"))!!
        // A single upload carries both pictures.
        assertEquals(listOf("/api/app/transcoding/jpg_to_pdf 2"), uploads)
        assertEquals(xyPDFViewerActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(xyPDFViewerActivity.newFileKey, false))
        val saved = File(started.getStringExtra(xyPDFViewerActivity.pathKey)!!)
        // The result is saved under Download and opened in the viewer as a new file.
        assertEquals("/sdcard/ChuLiu/Download", saved.parent)
        assertEquals("%PDF-1.4 converted", saved.readText())
    }

    @Test
    fun jpegResultsShowEveryPageAndOtherResultsOpenByView() {
        val activity = launch()
        // A zip result is unpacked into Download, and its pictures are shown in the photos
        // activity.
        result = "result.zip" to zip("page-1.jpg", "page-2.jpg")
        val photos = convert(activity, "PDF转图片", input("a.pdf"))!!
        assertEquals(xyPDFViewerPhotosActivity::class.java.name, photos.component!!.className)
        val pages = photos.getStringArrayListExtra("filePathList")!!.map { File(it) }
        assertEquals(listOf("page-1.jpg", "page-2.jpg"), pages.map { it.name })
        assertTrue(pages.all { it.parent == "/sdcard/ChuLiu/Download" && it.readText() == it.name })

        // Other results are handed on by a content uri with a read grant.
        result = "result.txt" to "text of the pdf".toByteArray()
        val view = convert(activity, "PDF转文本", input("a.pdf"))!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("text of the pdf", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        assertEquals(listOf("/api/app/transcoding/pdf_to_jpg 1", "/api/app/transcoding/pdf_to_txt 1"), uploads)
    }

    @Test
    fun failuresToastHideTheSpinnerAndLeaveTheListUsable() {
        val activity = launch()
        // The setups build on each other in order. Each case changes only what it names and keeps
        // the rest, so reordering them changes what is tested.
        for ((setup, message) in listOf<Pair<() -> Unit, String>>(
            { result = null } to "请求错误，请联系管理员反馈",
            { result = "result.txt" to "text".toByteArray(); uploadReply = "{}" } to "请求错误，请联系管理员反馈",
            { uploadReply = "not json" } to "请求错误，请联系管理员反馈",
            { uploadReply = """{"data": {}}""" } to "请求错误，请联系管理员反馈",
            { uploadReply = null; downloadCode = 500 } to "文件读取出错",
            { downloadCode = 200; result = "result.zip" to zip("../outside.jpg") } to "文件读取出错",
            { System.setProperty("transcode.host", "http://127.0.0.1:1"); Unit } to "网络错误，请在网络连接后继续使用该功能",
            { AppInfo.instance = null } to "请求错误，请联系管理员反馈"
        )) {
            // The last case keeps the host at port 1, so its message shows that a missing AppInfo
            // is reported before any connection is tried.
            setup()
            // Every failure starts nothing and toasts its message.
            assertEquals(null, convert(activity, "PDF转文本", input("a.pdf")))
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // The entry named ../outside.jpg must not land outside Download.
        assertFalse(File("/sdcard/ChuLiu/outside.jpg").exists())
    }
}
