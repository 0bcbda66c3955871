/*
 * Hosts a PDF viewer screen that connects a central viewer fragment to a set of side-panel
 * fragments, and edits the open file in place with the com.lowagie PDF classes. onCreate reads the
 * file location from the launching intent, gives the viewer's pdfView to the panels, hides every
 * panel and loads the document; after that, switchAll hides all other panels before showing or
 * toggling one. Edits to quick bookmarks and doodle overlays follow one pattern: read the current
 * file with PdfReader, stamp a changed copy into a temp file on external storage, copy it back
 * over the original, and reload the viewer. The newFile flag comes from the intent and makes back
 * and destroy ask to save or discard; a successful save or a discard clears it.
 */
package com.fendetro.xypdfviewer.main

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.fendetro.doodle.DoodleActivity
import com.fendetro.doodle.DoodleParams
import com.fendetro.xypdfviewer.R
import com.fendetro.xypdfviewer.book_mark.editor.xyPDFViewerBookMarkEditorFragment
import com.fendetro.xypdfviewer.book_mark.xyPDFViewerBookMarkFragment
import com.fendetro.xypdfviewer.directory.xyPDFViewerDirectoryFragment
import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment
import com.fendetro.xypdfviewer.jump.xyPDFViewerJumpFragment
import com.fendetro.xypdfviewer.page_info_editor.xyPDFViewerPageInfoEditorFragment
import com.fendetro.xypdfviewer.pdfviewer.xyPDFViewerFragment
import com.fendetro.xypdfviewer.readmode.xyPDFViewerReadModeFragment
import com.fendetro.xypdfviewer.save.xyPDFViewerSaveFragment
import com.fendetro.xypdfviewer.search.xyPDFViewerSearchFragment
import com.fendetro.xypdfviewer.settings.xyPDFViewerSettingsFragment
import com.fendetro.xypdfviewer.thumb.xyPDFViewerThumbFragment
import com.fendetro.xypdfviewer.toolbar.xyPDFViewerToolBarFragment
import com.fendetro.xypdfviewer.transform.copyFile
import com.fendetro.xypdfviewer.transform.xyPDFViewerTransformFragment
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.util.Size

import com.lowagie.text.Document
import com.lowagie.text.DocumentException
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

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule

import unnamed.SimpleDialog

class xyPDFViewerActivity: AppCompatActivity() {

    /**
     * Intent extra keys read in onCreate; when both a non-empty url and a path are given, the url
     * wins.
     */
    companion object {
        public var pathKey: String = "path"
        public var urlKey: String = "url"
        public var newFileKey: String = "new_file"
    }

    val TAG: String = "xyPDFViewerActivity"

    /**
     * Holds the dialog most recently built by checkIfNeedRefresh or checkIfNeedExit; the exit
     * dialog's callback hides it through this field.
     */
    var alert: SimpleDialog? = null

    /**
     * Central viewer; its file, pageNumber and pdfView are read by almost every method below, and
     * every access is null-safe.
     */
    var pdfViewerFragment: xyPDFViewerFragment? = null
    var toolBarFragment: xyPDFViewerToolBarFragment? = null
    var thumbFragment: xyPDFViewerThumbFragment? = null
    var bookmarkFragment: xyPDFViewerBookMarkFragment? = null
    var directoryFragment: xyPDFViewerDirectoryFragment? = null
    var pageInfoEditorFragment: xyPDFViewerPageInfoEditorFragment? = null
    var searchFragment: xyPDFViewerSearchFragment? = null
    var settingsFragment: xyPDFViewerSettingsFragment? = null
    var saveFragment: xyPDFViewerSaveFragment? = null
    var jumpFragment: xyPDFViewerJumpFragment? = null
    var transformFragment: xyPDFViewerTransformFragment? = null
    var readModeFragment: xyPDFViewerReadModeFragment? = null
    var bookmarkEditorFragment: xyPDFViewerBookMarkEditorFragment? = null

    /**
     * Panels that switchAll and getFragmentsShowing iterate, filled in onCreate; pdfViewerFragment
     * is never added, so switching panels never hides the document itself.
     */
    var fragments: MutableList<xyPDFViewerBaseFragment> = mutableListOf()

    /**
     * Flipped each time the doodle editor is launched from onOptionsItemSelected.
     */
    var demoActivityHidden: Boolean? = true

    /**
     * True while the open file was created for this session and not yet saved; back and destroy
     * then prompt, and choosing quit deletes the file.
     */
    var newFile: Boolean? = false

    /**
     * Points the viewer at the given file and reloads; a null file is passed through unchanged.
     */
    fun reload(file: File?) {
        this.pdfViewerFragment?.file = file
        this.pdfViewerFragment?.reload()
    }

    /**
     * Toggles a child bookmark for the current page under one top-level outline group found by its
     * fixed title. Presence is judged from bookmarkFragment's bookmarkItems, which must be
     * non-null or the !! throws. If the page has no bookmark, a child titled with the given text
     * is appended; otherwise the group is rebuilt without children pointing at this page. Both
     * branches write the outline through PdfStamper to a temp file, copy it over the open file and
     * then reload the viewer.
     */
    fun addCurrentBookMark(title:String?) {
        val bookmarks = this.bookmarkFragment?.pdfViewerBoardViewModel?.bookmarkItems;
        var hasBookMark = false;
        bookmarks!!.forEach {
            // Bookmark pageIdx is zero-based here and compared directly with the viewer's
            // zero-based pageNumber.
            if ((it.pageIdx).toInt() == pdfViewerFragment?.pageNumber) {
                hasBookMark = true
                return@forEach
            }
        }
        if (!hasBookMark) {
            val file = this.pdfViewerFragment?.file

            if (file != null) {
                // getBookmarkList yields null for a PDF with no outline, so the elvis falls back
                // to an empty list.
                val pdfReader = PdfReader(file.path)
                var kids: MutableList<HashMap<String, Any>> =
                    SimpleBookmark.getBookmarkList(pdfReader) as MutableList<HashMap<String, Any>>? ?: mutableListOf()

                var `object`: HashMap<String, Any>? = null

                val res = kids.find {
                    it["Title"] == "Chuliu_QuickBookMark"
                }
                // A missing group is created pointing at the current page in one-based "N Fit"
                // form; page index 4 becomes "5 Fit".
                if (res == null) {
                    `object` = HashMap<String, Any>()
                    `object`.put("Title", "Chuliu_QuickBookMark")
                    `object`.put("Action", "GoTo")
                    `object`.put("Page", "${this.pdfViewerFragment?.pageNumber?.plus(1)} Fit")
                } else {
                    `object` = res
                }

                // Removes the group so it is re-appended at the end with its new children;
                // removing a freshly built map that is not in the list does nothing.
                kids.remove(`object`)

                val map1 = HashMap<String, Any>()

                // A null or empty title falls back to a fixed default label.
                val temptitle = if (title == null || title == "") {"书签标记"} else {title}

                map1.put("Title", temptitle)
                map1.put("Action", "GoTo")
                // The child destination is built from pdfView.currentPage plus one, in the "page
                // Fit" string form that setOutlines reads.
                map1.put("Page", "${this.pdfViewerFragment?.pdfView?.currentPage?.plus(1)} Fit")

                var kids1: MutableList<HashMap<String, Any>> = mutableListOf()

                // Existing children are copied over; entries that are not maps are dropped, and a
                // missing or non-list "Kids" value starts an empty list.
                val o = `object`["Kids"]
                if (o != null && o is List<*>) {
                    for (obj in o) {
                        if (obj is HashMap<*,*>) {
                            kids1.add(obj as HashMap<String, Any>)
                        }
                    }
                } else {
                    kids1 = mutableListOf()
                }

                kids1.add(map1)
                `object`.set("Kids", kids1)
                kids.add(`object`)

                // The temp directory must exist before FileOutputStream opens the file, or opening
                // throws.
                val file1 = File("/sdcard/ChuLiu/temp")
                if (!file1.exists()) {
                    file1.mkdirs()
                }
                val fos = FileOutputStream("/sdcard/ChuLiu/temp/bookmark_pdf_temp.pdf")
                // The stamper copies the whole document to the temp file with the outline replaced
                // by kids; close finishes writing it.
                val pdfStamper: PdfStamper = PdfStamper(pdfReader, fos)
                pdfStamper.setOutlines(kids)
                pdfStamper.close()

                // Uses the File overload of copyFile imported from the transform package, not the
                // String overload declared in this class.
                copyFile(File("/sdcard/ChuLiu/temp/bookmark_pdf_temp.pdf"), file)

            }
        } else {
            val file = this.pdfViewerFragment?.file
            if (file != null) {
                val pdfReader = PdfReader(file.path)
                var kids: MutableList<HashMap<String, Any>> =
                    SimpleBookmark.getBookmarkList(pdfReader) as MutableList<HashMap<String, Any>>? ?: mutableListOf()

                var `object`: HashMap<String, Any>? = null

                val res = kids.find {
                    it["Title"] == "Chuliu_QuickBookMark"
                }
                if (res == null) {
                    `object` = HashMap<String, Any>()
                    `object`.put("Title", "Chuliu_QuickBookMark")
                    `object`.put("Action", "GoTo")
                    `object`.put("Page", "${this.pdfViewerFragment?.pageNumber?.plus(1)} Fit")
                } else {
                    `object` = res
                }

                kids.remove(`object`)

                // Children are stored with the one-based page written above, so the index is
                // shifted by one before comparing the "Page" strings.
                val pageIdx: Int? = this.pdfViewerFragment?.pageNumber?.plus(1)
                var kids1: MutableList<HashMap<String, Any>> = mutableListOf()

                val o = `object`["Kids"]

                // keep every quick bookmark except the one pointing at the current page
                if (o != null && o is List<*>) {
                    for (obj in o) {
                        if (obj is HashMap<*,*>) {
                            // Children are matched by their exact "Page" string, so a child stored
                            // as "5 Fit" is dropped only when the current page index is 4.
                            if (!(obj["Page"].toString() == "${pageIdx?.toString()} Fit")) {
                                kids1.add(obj as HashMap<String, Any>)
                            }
                        }
                    }
                } else {
                    kids1 = mutableListOf()
                }
                `object`.set("Kids", kids1)
                kids.add(`object`)

                val fos = FileOutputStream("/sdcard/ChuLiu/temp/bookmark_pdf_temp.pdf")
                val pdfStamper: PdfStamper = PdfStamper(pdfReader, fos)
                pdfStamper.setOutlines(kids)
                pdfStamper.close()

                copyFile(File("/sdcard/ChuLiu/temp/bookmark_pdf_temp.pdf"), file)

            }
        }

        // Assigns a new File for the same path, so the viewer's file property is set again before
        // reloading the rewritten document.
        this.pdfViewerFragment?.let {
            it.file = File(it.file?.path)
        }
        this.pdfViewerFragment?.reload()

    }

    /**
     * For action-bar menus whose class is named MenuBuilder, calls the non-public
     * setOptionalIconsVisible through reflection so overflow items show icons; any reflection
     * failure is swallowed and the menu opens without icons.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        if (featureId == Window.FEATURE_ACTION_BAR) {
            if (menu.javaClass.simpleName == "MenuBuilder") {
                try {
                    val method = menu.javaClass.getDeclaredMethod("setOptionalIconsVisible", Boolean::class.java)
                    method.isAccessible = true
                    method.invoke(menu, true)
                } catch (e: Exception) {
                }
            }
        }
        return super.onMenuOpened(featureId, menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = ""
        setContentView(R.layout.xypdfviewer_activity)

        val url = intent.getStringExtra(urlKey)
        val path = intent.getStringExtra(pathKey)
        val newFile = intent.getBooleanExtra(newFileKey, false)
        this.newFile = newFile

        // Only shows a toast when both extras are missing or empty; execution continues and
        // returns further down, before any panel is wired.
        if ((url == null || url == "") && (path == null || path == "")) {
            Toast.makeText(baseContext, "文件不存在", Toast.LENGTH_LONG).show()
        } else {
            var file: File? = if (url != null) {File(url)} else {null}
            var file1: File? = if (path != null) {File(path)} else {null}

            // The toast fires only when both a url and a path are given and neither file exists; a
            // single given path that is missing gets no toast here.
            if (file != null && !file.exists() && file1 != null && !file1.exists()) {
                Toast.makeText(baseContext, "文件不存在", Toast.LENGTH_LONG).show()
            }

        }

        // Panels are looked up by layout id; as? yields null for a missing or mismatched fragment,
        // and later uses are all null-safe.
        this.pdfViewerFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_fragment) as? xyPDFViewerFragment
        this.toolBarFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_tool_bar_fragment) as? xyPDFViewerToolBarFragment
        this.thumbFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_thumb_fragment) as? xyPDFViewerThumbFragment
        this.bookmarkFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_book_mark_fragment) as? xyPDFViewerBookMarkFragment
        this.directoryFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_directory_fragment) as? xyPDFViewerDirectoryFragment
        this.pageInfoEditorFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_page_info_fragment) as? xyPDFViewerPageInfoEditorFragment
        this.searchFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_search_fragment) as? xyPDFViewerSearchFragment
        this.settingsFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_settings_fragment) as? xyPDFViewerSettingsFragment
        this.saveFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_save_fragment) as? xyPDFViewerSaveFragment
        this.jumpFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_jump_fragment) as? xyPDFViewerJumpFragment
        this.transformFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_transform_fragment) as? xyPDFViewerTransformFragment
        this.readModeFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_read_mode_fragment) as? xyPDFViewerReadModeFragment
        this.bookmarkEditorFragment = supportFragmentManager.findFragmentById(R.id.xypdfviewer_book_mark_editor_fragment) as? xyPDFViewerBookMarkEditorFragment

        // The url is preferred over the path; with neither non-empty the method returns before
        // panels are wired or hidden.
        if (url != null && url.length > 0) {
            this.pdfViewerFragment?.let {
                it.file = File(url)
            }
        } else if (path != null && path.length > 0) {
            this.pdfViewerFragment?.let {
                it.file = File(path)
            }
        } else {
            return
        }

        // actionBar is the platform action bar rather than supportActionBar; each of these calls
        // is null-safe.
        this.actionBar?.hide()

        this.actionBar?.setDisplayShowHomeEnabled(true)
        this.actionBar?.setDisplayHomeAsUpEnabled(true)

        // Thumbnail, bookmark and directory panels all drive the same pdfView instance as the
        // viewer.
        this.thumbFragment?.let {
            it.pdfView = this.pdfViewerFragment?.pdfView
            it.pdfViewerViewModel?.activity = this
        }

        this.bookmarkFragment?.let {
            it.pdfView = this.pdfViewerFragment?.pdfView
            it.loadDataFinishCallback = { }
        }

        this.directoryFragment?.let {
            it.pdfView = this.pdfViewerFragment?.pdfView
        }

        // After each load the transform panel gets the file and the save panel the file name, and
        // the menu is invalidated so onPrepareOptionsMenu recomputes the bookmark and panel icons.
        this.pdfViewerFragment?.let {
            it.loadPDFFinishCallback = {
                _ ->
                this.transformFragment?.file = this.pdfViewerFragment?.file
                this.saveFragment?.title = this.pdfViewerFragment?.pdfFileName
                this.invalidateOptionsMenu()
            }
        }

        // Builds the target from the chosen directory and the typed name and compares it with the
        // open file case-insensitively. For the same path: a new file that exists counts as saved
        // without copying, and an existing file only gets a toast. For another path the file is
        // copied and checked. On success the path is recorded through openListener for new files
        // only, newFile is cleared, the save panel is hidden and cleaned, and the user is offered
        // to open the saved copy.
        this.saveFragment?.let {
            it.confirmBlock = {
                directory ->
                val fileName = this.saveFragment?.fileNameEditText?.text.toString()
                val path = directory?.absolutePath + "/" + fileName

                val newFile = File(path)

                if (path.lowercase(Locale.getDefault()) == this.pdfViewerFragment?.file?.path?.lowercase(Locale.getDefault())) {
                    if (this.newFile == true) {
                        if (this.pdfViewerFragment?.file?.exists() == true) {
                            Toast.makeText(baseContext, "保存成功！", Toast.LENGTH_LONG).show()

                            if (this.newFile == true) {
                                val handler = xyPDFViewerOpenHandler.openListener
                                handler?.saveRecord(path)
                            }
                            this.newFile = false
                            this.saveFragment?.view?.visibility = View.GONE
                            this.saveFragment?.clean()
                            checkIfNeedRefresh(newFile.path)
                        } else {
                            Toast.makeText(baseContext, "保存失败！", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(baseContext, "无需保存 路径不变！", Toast.LENGTH_LONG).show()
                    }
                } else {
                    copyFile(this.pdfViewerFragment?.file, newFile)

                    if (newFile.exists()) {
                        Toast.makeText(baseContext, "保存成功！", Toast.LENGTH_LONG).show()

                        if (this.newFile == true) {
                            val handler = xyPDFViewerOpenHandler.openListener
                            handler?.saveRecord(path)
                        }
                        this.newFile = false
                        this.saveFragment?.view?.visibility = View.GONE
                        this.saveFragment?.clean()
                        checkIfNeedRefresh(newFile.path)
                    } else {
                        Toast.makeText(baseContext, "保存失败！", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        this.saveFragment?.let()
        {
            // Default directory shown by the save panel, on external storage.
            it.saveDirectory = File("/sdcard/ChuLiu/Download")
        }

        // Panel order here is the order switchAll and getFragmentsShowing visit them.
        this.fragments = mutableListOf()
        this.thumbFragment?.let { this.fragments.add(it) }
        this.toolBarFragment?.let { this.fragments.add(it) }
        this.bookmarkFragment?.let { this.fragments.add(it) }
        this.directoryFragment?.let { this.fragments.add(it) }
        this.settingsFragment?.let { this.fragments.add(it) }
        this.searchFragment?.let { this.fragments.add(it) }
        this.saveFragment?.let { this.fragments.add(it) }
        this.pageInfoEditorFragment?.let { this.fragments.add(it) }
        this.jumpFragment?.let { this.fragments.add(it) }
        this.transformFragment?.let { this.fragments.add(it) }
        this.readModeFragment?.let { this.fragments.add(it) }
        this.bookmarkEditorFragment?.let { this.fragments.add(it) }

        // Every panel starts hidden, so only the viewer shows until a menu action calls switchAll.
        this.fragments.forEach {
            it.view?.visibility = View.GONE
        }

        // Loading starts last, once loadPDFFinishCallback and the panel links above are in place.
        this.pdfViewerFragment?.reload()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A still-unsaved new file raises the save-or-quit dialog before the activity is torn down.
     */
    override fun onDestroy() {
        if (this.newFile == true) {
            checkIfNeedExit()
        }
        super.onDestroy()
    }

    /**
     * Returns false without copying when the source is missing, not a regular file or unreadable;
     * otherwise streams it in 1 KB chunks, overwriting the target. Any exception, including a null
     * path, is printed and yields false.
     */
    fun copyFile(from: String?, to: String?): Boolean {
        try {
            val file = File(from)
            if (!file.exists()) {
                return false
            }
            if (!file.isFile) {
                return false
            }
            if (!file.canRead()) {
                return false
            }

            val fis = FileInputStream(from)
            val fos = FileOutputStream(to)
            val buf = ByteArray(1024)
            var len: Int = 0
            // read returns -1 at end of stream and also stores the count in len; a 2500-byte file
            // is written as 1024, 1024 and 452 bytes.
            while (fis.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
            }
            fis.close()
            fos.flush()
            fos.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Asks whether to open the file just saved; choosing the confirm item repoints the viewer at
     * newFilePath and reloads, and cancel only hides the dialog. The choice is matched by item
     * text, not position.
     */
    fun checkIfNeedRefresh(newFilePath: String) {
        val builder = SimpleDialog.Builder(this)
        builder.title("是否展示保存后的文件")
        builder.items(baseContext.getString(R.string.cancel), baseContext.getString(R.string.confirm))
        builder.itemsCallback(object : SimpleDialog.ListCallback {
            override fun onSelection(dialog: SimpleDialog?, view: View?, position: Int, text: CharSequence?) {
                dialog?.hide()
                if (text == baseContext.getString(R.string.confirm)) {
                    this@xyPDFViewerActivity.pdfViewerFragment?.file = File(newFilePath)
                    this@xyPDFViewerActivity.pdfViewerFragment?.reload()
                }
            }
        })
        // Kept in alert, then shown through runOnUiThread, so this method may be called off the UI
        // thread.
        this.alert = builder.build()

        try {
            this.runOnUiThread(object : Runnable{
                override fun run() {
                    this@xyPDFViewerActivity.alert?.show()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * While newFile is true the save-or-quit dialog replaces the default back behaviour.
     */
    override fun onBackPressed() {
        if (this.newFile == true) {
            checkIfNeedExit()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds the exit dialog: with newFile false it offers cancel and quit, otherwise cancel, save
     * and quit. Save opens the save panel through switchAll; quit deletes the open file when it is
     * new, clears newFile so back and destroy stop prompting, and finishes. Cancel only hides the
     * dialog.
     */
    fun checkIfNeedExit() {
        val title: String =
            if (this.newFile == false) "是否退出" else "是否保存新文件"
        val builder = SimpleDialog.Builder(this)
        builder.title(title)
        builder.items(
            *if (this.newFile == false) arrayOf(
                baseContext.getString(R.string.cancel),
                baseContext.getString(R.string.quip)
            ) else arrayOf(
                baseContext.getString(R.string.cancel),
                baseContext.getString(R.string.save),
                baseContext.getString(R.string.quip)
            )
        )
        builder.itemsCallback(object : SimpleDialog.ListCallback {
            override fun onSelection(dialog: SimpleDialog?, view: View?, position: Int, text: CharSequence?) {
                // By the time an item is picked, alert holds the dialog built below, so this hides
                // that dialog.
                this@xyPDFViewerActivity.alert?.hide()
                if (text == baseContext.getString(R.string.save)) {
                    this@xyPDFViewerActivity.switchAll(saveFragment)
                } else if (text == baseContext.getString(R.string.quip)) {

                    if (this@xyPDFViewerActivity.newFile == true) {
                        this@xyPDFViewerActivity.pdfViewerFragment?.file?.delete()
                    }

                    this@xyPDFViewerActivity.newFile = false
                    this@xyPDFViewerActivity.finish()
                }
            }
        })
        this.alert = builder.build()

        try {
            this.runOnUiThread(object : Runnable{
                override fun run() {
                    this@xyPDFViewerActivity.alert?.show()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handles the doodle editor's result. The title view hidden before launching it is shown again
     * first. On RESULT_OK the returned image is stamped over the whole current page, written to a
     * temp file and copied over the open file; the copy and a reload are repeated 1.5 s later on a
     * timer. A missing or zero-length open file ends handling with nothing written.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        findViewById<TextView>(R.id.title_view).visibility = View.VISIBLE

        // 10009 is the request code passed to DoodleActivity.startForResult in onOptionsItemSelected.
        if (requestCode == 10009) {
            if (data == null) {
                return
            } else if (resultCode == RESULT_OK) {
                val newImagePath: String? = data.getStringExtra("key_image_path")

                val file: File? = this.pdfViewerFragment?.file;
                val filePath: String? = file?.path
                if (file == null || !file.exists()) {
                    return
                }
                val size = file.length()
                if (size.toInt() == 0) {
                    return
                }

                val pdfReader = PdfReader(filePath)

                // Only a PDF with at least one page is stamped.
                if (pdfReader.numberOfPages > 0) {

                    val file1 = File("/sdcard/ChuLiu/temp")
                    if (!file1.exists()) {
                        file1.mkdirs()
                    }

                    val fos = FileOutputStream("/sdcard/ChuLiu/temp/temp.pdf")
                    val pdfStamper: PdfStamper = PdfStamper(pdfReader, fos)

                    val image: Image = Image.getInstance(newImagePath)

                    // The viewer's page is zero-based while PdfReader and PdfStamper pages start
                    // at 1, so viewer page 0 is PDF page 1.
                    val currentPage: Int = this.pdfViewerFragment?.pdfView?.currentPage!!

                    val overContent: PdfContentByte = pdfStamper.getOverContent(currentPage+1)
                    val pageSize: Rectangle? = pdfReader.getPageSize(currentPage+1)

                    // The image is anchored at the page's bottom-left origin and, when the page
                    // size is known, stretched to its width and height so it covers the page.
                    image.setAbsolutePosition(0f, 0f)
                    pageSize?.let {
                        image.scaleAbsolute(pageSize.width, pageSize.height)
                    }
                    overContent.addImage(image)

                    pdfStamper.setFullCompression()

                    pdfStamper.close()
                    fos.flush()
                    fos.close()

                    copyFile("/sdcard/ChuLiu/temp/temp.pdf", file.path)

                    // The task runs about 1500 ms later on the Timer's own background thread,
                    // copying the temp file again and then reloading the viewer.
                    Timer().schedule(1500) {
                        copyFile("/sdcard/ChuLiu/temp/temp.pdf", file.path)

                        this@xyPDFViewerActivity.pdfViewerFragment?.file = file
                        this@xyPDFViewerActivity.pdfViewerFragment?.reload()
                    }

                }
            } else if (resultCode == -111) {
                data.getStringExtra("key_image_path")
                this.pdfViewerFragment?.file?.path
            }
        }

    }

    /**
     * Every menu action is ignored while the transform panel's progress bar is visible.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val progressBar = transformFragment?.progressBar
        if (progressBar?.visibility == View.VISIBLE) {
            return super.onOptionsItemSelected(item)
        }

        // Renders the current page to a bitmap, saves it as a JPEG and opens it in the doodle
        // editor; the result returns through onActivityResult.
        if (item.itemId == R.id.action_edit) {
            this.switchAll(null)

            val titleTextView = findViewById<TextView>(R.id.title_view)
            titleTextView.visibility = View.GONE

            val params = DoodleParams();
            params.T1 = false;

            var file = this.pdfViewerFragment?.file
            if (file == null || !file.exists()) {
                this.invalidateOptionsMenu()
                return super.onOptionsItemSelected(item)
            }

            val pdfReader: PdfReader = PdfReader(pdfViewerFragment?.file?.path)

            val pageIdx: Int? = this.pdfViewerFragment?.pdfView?.currentPage
            var pageSize: Size? = null
            if (pageIdx != null) {
                pageSize = this.pdfViewerFragment?.pdfView?.pdfFile?.pdfiumCore?.getPageSize(this.pdfViewerFragment?.pdfView?.pdfFile?.pdfDocument, pageIdx)
            }
            var width: Int = 0
            var height: Int = 0

            // The pdfium page size is converted with px2dp, so the bitmap shrinks by screen
            // density: a 612 by 792 page at density 2.0 gives 612/2+0.5 = 306.5 → 306 and 396.5 →
            // 396.
            pageSize?.let {
                width = px2dp(this.baseContext, it.width.toFloat())
                height = px2dp(this.baseContext, it.height.toFloat())
            }
            val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            pageIdx?.let {
                // Draws the whole page into the bitmap from (0, 0), scaled to the bitmap's width
                // and height.
                this.pdfViewerFragment?.pdfView?.pdfFile?.pdfiumCore?.renderPageBitmap(this.pdfViewerFragment?.pdfView?.pdfFile?.pdfDocument, bitmap, pageIdx, 0, 0, width, height)
            }


            val path = saveImageToGallery(bitmap)
            params.imagePath = path;

            // The doodle brush starts at size 6 in red.
            params.paintSize = 6;
            params.paintColor = Color.RED;
            params.Z1 = true;

            DoodleActivity.startForResult(this, params,10009);

            demoActivityHidden = demoActivityHidden == false;

        } else if (item.itemId == R.id.action_tool_bar) {
            // Refreshes the tool bar's data and then toggles it, since switchAll hides a panel
            // that is already visible.
            this.toolBarFragment?.pdfViewerBoardViewModel?.reloadData(true)
            this.switchAll(toolBarFragment)

        } else if (item.itemId == R.id.action_thumb) {
            // The thumbnail data is reloaded every time, then the panel is hidden if showing and
            // shown otherwise.
            this.thumbFragment?.pdfViewerViewModel?.reloadData(false)
            if (this.thumbFragment?.view?.visibility == View.VISIBLE) {
                this.switchAll(null)
            } else {
                this.switchAll(this.thumbFragment)
            }

        } else if (item.itemId == R.id.set_action_book_mark) {

            // Same presence check as addCurrentBookMark. With no bookmark on this page, a title
            // dialog is shown and addCurrentBookMark adds the child. Otherwise the page's child is
            // removed right here and the viewer reloads 1.5 s later.
            val bookmarks = this.bookmarkFragment?.pdfViewerBoardViewModel?.bookmarkItems;
            var hasBookMark = false;
            bookmarks!!.forEach {
                if ((it.pageIdx).toInt() == pdfViewerFragment?.pageNumber) {
                    hasBookMark = true
                    return@forEach
                }
            }
            if (!hasBookMark) {
                this.switchAll(null)

                val builder = SimpleDialog.Builder(this)
                builder.title("重命名")
                builder.inputRange(1, 200, R.color.black)
                builder.inputType(InputType.TYPE_CLASS_TEXT)
                builder.input("书签标记", "书签标记") { _, _ -> }
                builder.positiveText("确定")
                builder.negativeText("取消")
                // The typed text is read from the dialog's android.R.id.input field; a missing
                // field passes null, which addCurrentBookMark turns into the default title.
                builder.onPositive { dialog, _ ->
                    this.addCurrentBookMark(dialog.findViewById<EditText>(android.R.id.input)?.text?.toString())
                }
                builder.show()
            } else {
                val file = this.pdfViewerFragment?.file
                if (file != null) {
                    val pdfReader: PdfReader = PdfReader(file.path)
                    // This list allows null entries, so the search below reads titles with a safe
                    // call.
                    var kids: MutableList<HashMap<String, Any>?> = SimpleBookmark.getBookmarkList(pdfReader) as MutableList<HashMap<String, Any>?>? ?: mutableListOf()

                    var `object`: HashMap<String, Any>? = null

                    val res = kids.find {
                        it?.get("Title") == "Chuliu_QuickBookMark"
                    }
                    if (res == null) {
                        `object` = HashMap<String, Any>()
                        `object`.put("Title", "Chuliu_QuickBookMark")
                        `object`.put("Action", "GoTo")
                        `object`.put("Page", "${this.pdfViewerFragment?.pageNumber?.plus(1)} Fit")

                    } else {
                        `object` = res
                    }

                    kids.remove(`object`)

                    // One-based page string for matching; pageNumber 4 matches children stored as
                    // "5 Fit".
                    val pageIdx: Int? = this.pdfViewerFragment?.let {
                        it.pageNumber + 1
                    }
                    var kids1: MutableList<HashMap<String, Any>?> = mutableListOf()

                    val o = `object`["Kids"]

                    if (o != null && o is List<*>) {
                        for (obj in o) {
                            if (obj is HashMap<*,*>) {
                                if (!(obj["Page"].toString() == "${pageIdx?.toString()} Fit")) {
                                    kids1.add(obj as HashMap<String, Any>)
                                }
                            }
                        }
                    } else {
                        kids1 = mutableListOf()
                    }

                    `object`.set("Kids", kids1)
                    kids.add(`object`)

                    val file1 = File("/sdcard/ChuLiu/temp")
                    if (!file1.exists()) {
                        file1.mkdirs()
                    }
                    val fos = FileOutputStream("/sdcard/ChuLiu/temp/bookmark_pdf_temp.pdf")
                    val pdfStamper: PdfStamper = PdfStamper(pdfReader, fos)
                    pdfStamper.setOutlines(kids)
                    pdfStamper.close()

                    copyFile(File("/sdcard/ChuLiu/temp/bookmark_pdf_temp.pdf"), file)


                }

                // Runs on the Timer's background thread after 1500 ms and reloads whatever file
                // was read above.
                Timer().schedule(1500) {
                    this@xyPDFViewerActivity.pdfViewerFragment?.file = file
                    this@xyPDFViewerActivity.pdfViewerFragment?.reload()
                }

            }

            this.invalidateOptionsMenu()
        } else {
            return super.onOptionsItemSelected(item)
        }

        this.invalidateOptionsMenu()
        return super.onOptionsItemSelected(item)
    }

    /**
     * The bookmark item's title and icon depend on whether any bookmark in bookmarkFragment's list
     * (empty when null) has the current page index; the thumbnail and tool bar icons show their
     * "on" drawable while that panel's view is visible.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val setItem: MenuItem? = menu?.findItem(R.id.set_action_book_mark)

        val bookmarks: List<PdfDocument.Bookmark> = this.bookmarkFragment?.pdfViewerBoardViewModel?.bookmarkItems ?: mutableListOf()
        val index: Int? = pdfViewerFragment?.pageNumber
        var hasBookMark: Boolean = false;

        for (it in bookmarks) {
            if (it.pageIdx.toInt() == index) {
                hasBookMark = true
                break
            }
        }

        if (hasBookMark == true) {
            setItem?.setTitle("取消书签")
            setItem?.setIcon(R.drawable.xypdfviewer_bookmark_on)
        } else {
            setItem?.setTitle("设置书签")
            setItem?.setIcon(R.drawable.xypdfviewer_bookmark)
        }

        val thumbItem: MenuItem? = menu?.findItem(R.id.action_thumb)
        if (this.thumbFragment?.view?.visibility == View.VISIBLE) {
            thumbItem?.setIcon(R.drawable.xypdfviewer_preview_on)
        } else {
            thumbItem?.setIcon(R.drawable.xypdfviewer_preview)
        }

        val toolBarItem: MenuItem? = menu?.findItem(R.id.action_tool_bar)
        if (toolBarFragment?.view?.visibility == View.VISIBLE) {
            toolBarItem?.setIcon(R.drawable.xypdfviewer_action_tools_on)
        } else {
            toolBarItem?.setIcon(R.drawable.xypdfviewer_action_tools)
        }
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Builds a 12-point normal font from the built-in CJK font STSong-Light with the UniGB-UCS2-H
     * encoding, not embedded; returns null when creation throws DocumentException or IOException.
     */
    fun setChineseFont(): Font? {
        try {
            val bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false)
            return Font(bf, 12f, Font.NORMAL)
        } catch (e: DocumentException) {
            e.printStackTrace();
        } catch (e: IOException) {
            e.printStackTrace();
        }
        return null
    }

    /**
     * Divides by density and adds 0.5 before truncating, rounding positive values to nearest: 300
     * px at density 2.75 gives 109.09 + 0.5 → 109.
     */
    public fun px2dp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * Multiplies by density with the same rounding: 100 dp at density 2.75 gives 275 + 0.5 → 275.
     */
    public fun dp2px(context: Context, dpValue: Float): Int {
        val scale = context.getResources().getDisplayMetrics().density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the app-private directory returned by getDir,
     * named after the current time to the second, then asks the media scanner to index it. Two
     * calls in the same second share a name and the later one overwrites. The path is returned
     * even when writing failed, and a null bitmap leaves an empty file.
     */
    fun saveImageToGallery(bmp: Bitmap?): String {
        val appDir = File("/sdcard/", "ChuLiu/cache/images")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        val fileName = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis())) + ".jpg"
        val wrapper = ContextWrapper(applicationContext)
        val imgFileDir = wrapper.getDir("images", Context.MODE_PRIVATE)
        val file = File(imgFileDir, fileName)

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(file.path))))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return file.path
    }

    /**
     * Writes textString as a single paragraph in the CJK font into a new PDF at filePath; file and
     * document errors are printed, while a null filePath throws NullPointerException to the
     * caller.
     */
    fun textTransformPdf(textString: String?, filePath: String?) {

        val doc: Document = Document()
        try {
            PdfWriter.getInstance(doc, FileOutputStream(filePath!!))
            doc.open()
            doc.setPageCount(1)
            doc.add(Paragraph(textString, setChineseFont()))
            doc.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: DocumentException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the soft keyboard and every panel other than the target, then toggles the target:
     * visible means hide and clean, otherwise show and initial; a null target just hides
     * everything. Inside the loop the target also gets hide and clean once for each other panel,
     * before the toggle below.
     */
    fun switchAll(fragment: xyPDFViewerBaseFragment?) {

        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

        fragments.forEach {
            if (it != fragment) {
                it.view?.visibility = View.GONE
                fragment?.hide()
                fragment?.clean()
            }
        }

        if (fragment == null) {

        } else if (fragment.isVisible) {
            fragment.view?.visibility = View.GONE
            fragment.hide()
            fragment.clean()
        } else {
            fragment.view?.visibility = View.VISIBLE
            fragment.initial()
        }

        this.invalidateOptionsMenu()
    }

    /**
     * Stops at the first panel whose isVisibility() reports true; with no panels it returns false.
     */
    fun getFragmentsShowing() : Boolean {
        for (frag in this.fragments) {
            if (frag.isVisibility()) {
                return true
            }
        }
        return false
    }
}
