/*
 * Lets the user choose a page size and appends a blank page of that size to the PDF shown by the
 * hosting xyPDFViewerActivity's pdfViewerFragment. onCreateView sets up a three-column grid of
 * presets, where index 0 uses the display's real pixel size and index 1 uses A4. It also sets up
 * custom width and height fields whose unit buttons cycle through unitList, and width_px and
 * height_px turn the typed values into pixels with applyDimension. Every path ends in insertPage,
 * which stamps a new last page into a temp file, or falls back to createPage for an empty or
 * pageless file, and then copies the temp file over the original with copyFile. After writing, the
 * viewer is reloaded and switchAll(null) is called on the activity.
 */
package com.fendetro.xypdfviewer.page_info_editor

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fendetro.xypdfviewer.R
import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment
import com.fendetro.xypdfviewer.main.xyPDFViewerActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter

import com.lowagie.text.Document
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter

import unnamed.Logger

class xyPDFViewerPageInfoEditorFragment : xyPDFViewerBaseFragment() {

    val TAG = "xyPDFViewerPageInfoEditorFragment"

    var adapter: xyPDFViewerPageInfoEditorAdapter? = null
    var pageTitleTextView: TextView? = null
    var fileManagerButton: Button? = null
    var widthContainer: View? = null
    var heightContainer: View? = null

    var widthButton: Button? = null
    var heightButton: Button? = null

    var cancelButton: Button? = null
    var confirmButton: Button? = null

    var widthText: EditText? = null
    var heightText: EditText? = null

    /**
     * The order sets the cycle of the unit buttons, dp to px to pt to sp to inches and back; each
     * label must match a case in textToUnit, or it converts as px.
     */
    val unitList = listOf("dp", "px", "pt", "sp", "inches")

    /**
     * Converts a value in the given TypedValue unit to pixels using the context's display metrics;
     * pt, in and mm all scale by xdpi, e.g. 36 pt at xdpi 320 gives 36 × 320 / 72 = 160 px. px
     * passes through, other units give 0, and with a null context every unit but px throws on the
     * !!.
     */
    fun applyDimension(unit: Int, value: Float): Float {
        val metrics = context?.resources?.displayMetrics
        return when (unit) {
            TypedValue.COMPLEX_UNIT_PX     -> value
            TypedValue.COMPLEX_UNIT_DIP    -> value * metrics!!.density
            TypedValue.COMPLEX_UNIT_SP     -> value * metrics!!.scaledDensity
            TypedValue.COMPLEX_UNIT_PT     -> value * metrics!!.xdpi * (1f / 72)
            TypedValue.COMPLEX_UNIT_IN     -> value * metrics!!.xdpi
            TypedValue.COMPLEX_UNIT_MM     -> value * metrics!!.xdpi * (1f / 25.4f)
            else -> 0f
        }
    }

    /**
     * Rounds to the nearest whole dp by adding 0.5 before truncating: 3 px at density 2 gives 1.5
     * + 0.5 = 2.
     */
    fun px2dip(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * Same rounding in the other direction: 1.3 dp at density 1.5 gives 1.95 + 0.5 = 2.45, so 2
     * px.
     */
    fun dip2px(context: Context, dipValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dipValue * scale + 0.5f).toInt()
    }

    /**
     * Inverse of applyDimension, dividing pixels by the same factor, so reApplyDimension(u,
     * applyDimension(u, v)) gives back v for each handled unit u; other units give 0.
     */
    fun reApplyDimension(unit: Int, value: Float): Float {
        val metrics = context?.resources?.displayMetrics
        return when (unit) {
            TypedValue.COMPLEX_UNIT_PX     -> value
            TypedValue.COMPLEX_UNIT_DIP    -> value / metrics!!.density
            TypedValue.COMPLEX_UNIT_SP     -> value / metrics!!.scaledDensity
            TypedValue.COMPLEX_UNIT_PT     -> value / (metrics!!.xdpi * (1f / 72))
            TypedValue.COMPLEX_UNIT_IN     -> value / metrics!!.xdpi
            TypedValue.COMPLEX_UNIT_MM     -> value / (metrics!!.xdpi * (1f / 25.4f))
            else -> 0f
        }
    }

    /**
     * Maps a unit label to a TypedValue constant; any label outside the listed five, and the
     * default, map to px.
     */
    fun textToUnit(unitText: String = "px"): Int {
        return when (unitText) {
            "dp" -> TypedValue.COMPLEX_UNIT_DIP
            "px" -> TypedValue.COMPLEX_UNIT_PX
            "pt" -> TypedValue.COMPLEX_UNIT_PT
            "sp" -> TypedValue.COMPLEX_UNIT_SP
            "inches" -> TypedValue.COMPLEX_UNIT_IN
            else -> TypedValue.COMPLEX_UNIT_PX
        }
    }

    /**
     * Inflates the layout and wires every control; any exception while doing so is logged with its
     * stack trace under TAG, and layout is still returned even if it is null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            layout = inflater.inflate(R.layout.xypdfviewerboard_page_info_editor, container, false) as RelativeLayout
            val gridLayoutManager = GridLayoutManager(context, 3)
            val menuList = layout?.findViewById<RecyclerView>(R.id.page_info_editor_menu_list)
            pageTitleTextView = layout?.findViewById<TextView>(R.id.page_info_editor_title)

            fileManagerButton = layout?.findViewById(R.id.xypdfviewer_page_info_editor_open_file_manager_button)

            adapter = xyPDFViewerPageInfoEditorAdapter(context)
            adapter!!.setActivity(activity)

            menuList?.layoutManager = gridLayoutManager
            menuList?.adapter = adapter

            // The adapter reports the tapped grid index; only 0 and 1 insert a page, and other
            // indices do nothing.
            adapter!!.setSelectBlock { index ->
                if (index == 0) {
                    println("全屏幕")
                    val point = DisplayMetrics()
                    // getRealMetrics exists from API 17; below it the DisplayMetrics keeps its
                    // default zero size, so the page would be 0 by 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        activity?.windowManager?.defaultDisplay?.getRealMetrics(point)
                    }

                    val width: Float = point.widthPixels.toFloat()
                    val height: Float = point.heightPixels.toFloat()

                    insertPage(width, height)
                }
                else
                if (index == 1) {
                    println("A4")
                    // 595 by 842 is the A4 size in PDF points, passed straight to insertPage
                    // without unit conversion.
                    insertPage(595f, 842f)
                }
            }

            widthContainer = layout?.findViewById(R.id.width_input_container)
            heightContainer = layout?.findViewById(R.id.height_input_container)

            widthButton = widthContainer?.findViewById(R.id.page_info_editor_width_button)
            widthButton?.setOnClickListener {
                // Moves to the next label in unitList, wrapping from the last to the first; a
                // label not found gives -1, which also advances to index 0.
                var unitIndex: Int = unitList.indexOf(widthButton?.text)
                if (unitIndex == unitList.size - 1) unitIndex = 0
                else unitIndex ++
                widthButton?.text = unitList[unitIndex]
            }

            heightButton = heightContainer?.findViewById(R.id.page_info_editor_height_button)
            heightButton?.setOnClickListener {
                // Same cycle as the width button, kept separately so each dimension has its own
                // unit.
                var unitIndex: Int = unitList.indexOf(heightButton?.text)
                if (unitIndex == unitList.size - 1) unitIndex = 0
                else unitIndex ++
                heightButton?.text = unitList[unitIndex]
            }

            cancelButton = layout?.findViewById(R.id.page_info_editor_cancel)
            cancelButton?.setOnClickListener {
                val activity = activity as? xyPDFViewerActivity
                activity?.switchAll(null)
            }

            confirmButton = layout?.findViewById(R.id.page_info_editor_confirm)
            confirmButton?.setOnClickListener {
                val activity = activity as? xyPDFViewerActivity
                activity?.switchAll(null)
                // Empty or non-numeric fields give 0 for that side, since width_px and height_px
                // fall back to 0.
                insertPage(width_px, height_px)
            }

            widthText = layout?.findViewById(R.id.page_info_editor_width)
            heightText = layout?.findViewById(R.id.page_info_editor_height)
            // Tapping the background outside the inputs hides the keyboard and clears focus from
            // both size fields.
            layout?.setOnClickListener {
                if (activity != null) {
                    hideSoftKeyboard(activity!!)
                }
            }
        }
        catch (error: Exception) {
            Logger.getInstance().d(TAG + "_error", error.toString())
            val stackTrace = StringWriter()
            error.printStackTrace(PrintWriter(stackTrace))
            Logger.getInstance().d(TAG + "_error_msg", stackTrace.toString())
        }
        return layout
    }

    /**
     * currentFocus may be null, in which case a null token is passed; the fields are looked up
     * again from layout rather than taken from widthText and heightText.
     */
    fun hideSoftKeyboard(activity: Activity) {
        val inputMgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
        val widthText = layout?.findViewById<EditText>(R.id.page_info_editor_width)
        val heightText = layout?.findViewById<EditText>(R.id.page_info_editor_height)
        widthText?.clearFocus()
        heightText?.clearFocus()
    }

    /**
     * Parses the width field and converts it to pixels with its unit label: "10" with dp at
     * density 2 gives 20. A parse failure returns 0, while a failure inside applyDimension returns
     * the parsed number unconverted, because width is assigned before that call.
     */
    val width_px: Float
    get() {
        var width = 0f
        return try {
            width = widthText!!.text.toString().toFloat()
            val widthUnit: Int = textToUnit(widthButton?.text.toString())
            applyDimension(widthUnit, width)
        }
        catch (throwable: Throwable) {
            width
        }
    }
    /**
     * Same parse-and-convert as width_px, for the height field and its unit button.
     */
    val height_px: Float
    get() {
        var height = 0f
        return try {
            height = heightText!!.text.toString().toFloat()
            val heightUnit: Int = textToUnit(heightButton?.text.toString())
            applyDimension(heightUnit, height)
        }
        catch (throwable: Throwable) {
            height
        }
    }


    /**
     * Empties both size fields; unlike initial, it neither focuses them nor shows the keyboard.
     */
    override fun clean() {
        widthText?.setText("")
        heightText?.setText("")
    }

    /**
     * Resets both fields, focuses the width field and asks the input method to show the keyboard
     * for it.
     */
    override fun initial() {
        super.initial()

        val widthText = layout?.findViewById<EditText>(R.id.page_info_editor_width)
        val heightText = layout?.findViewById<EditText>(R.id.page_info_editor_height)
        widthText?.setText("")
        heightText?.setText("")
        widthText?.requestFocus()
        val inputMgr = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMgr.showSoftInput(widthText, 0)
    }

    // Appends a blank page of the given size after the last page of the open document.
    fun insertPage(width: Float, height: Float) {
        // Nothing is written when the activity gives no file or the file does not exist; a
        // zero-length file is not handed to PdfReader, and createPage builds a new document
        // instead.
        var pdfFile: File? = (activity as? xyPDFViewerActivity)?.pdfViewerFragment?.file

        if (pdfFile != null && pdfFile.exists()) {
            if (pdfFile.length().toInt() == 0) {
                createPage(width, height)
            }
            else {
                val pdfReader = PdfReader(pdfFile.path)
                val pageCount = pdfReader.numberOfPages
                if (pageCount > 0) {
                    val temp = File("/sdcard/SampleUser/temp")
                    if (!temp.exists()) {
                        temp.mkdirs()
                    }
    
                    // The output goes to a separate file while the reader still has pdfFile
                    // open, and it is copied over the original only after the stamper, the reader
                    // and the stream are closed.
                    val fileOutputStream = FileOutputStream("/sdcard/SampleUser/temp/temp.pdf")
                    val pdfStamper = PdfStamper(pdfReader, fileOutputStream)
                    val pageSize = Rectangle(0f, 0f, width, height)
                    // Position pageCount + 1 places the new page after the last one: with 3 pages
                    // it becomes page 4. The Rectangle starts at the origin, so width and height
                    // are the page size.
                    pdfStamper.insertPage(pageCount + 1, pageSize)
                    // Full compression is set before close, since the stamper writes its output
                    // when it is closed.
                    pdfStamper.setFullCompression()
                    pdfStamper.close()
                    pdfReader.close()
                    fileOutputStream.flush()
                    fileOutputStream.close()
    
                    // Overwrites the original with the temp file, then reloads the viewer so the
                    // added page shows.
                    copyFile("/sdcard/SampleUser/temp/temp.pdf", pdfFile.path)
                    (activity as? xyPDFViewerActivity)?.pdfViewerFragment?.reload()
                    val activity = activity as? xyPDFViewerActivity
                    activity?.switchAll(null)
                }
                else {
                    // A document with no pages is closed and replaced by a new single-page one.
                    pdfReader.close()
                    createPage(width, height)
                }
            }
        }

    }

    // Writes a fresh document over the open file when it is empty or has no pages.
    fun createPage(width: Float, height: Float) {
        // With no file from the activity the path is null; copyFile then returns false and the
        // original is left as it was, though the viewer is still reloaded.
        var pdfFile: File? = (activity as? xyPDFViewerActivity)?.pdfViewerFragment?.file
        val temp = File("/sdcard/SampleUser/temp")
        if (!temp.exists()) {
            temp.mkdirs()
        }
        val fileOutputStream = FileOutputStream("/sdcard/SampleUser/temp/temp.pdf")
        val document = Document()
        document.setPageSize(Rectangle(0f, 0f, width, height))

        // The writer is attached before open so that it receives the page that open starts.
        val writer = PdfWriter.getInstance(document, fileOutputStream)
        document.open()
        // The page stays blank; marking it as used keeps it, so the document has one page to close.
        writer.setPageEmpty(false)

        document.close()
        fileOutputStream.flush()
        fileOutputStream.close()

        copyFile("/sdcard/SampleUser/temp/temp.pdf", pdfFile?.path)

        (activity as? xyPDFViewerActivity)?.pdfViewerFragment?.reload()
        val activity = activity as? xyPDFViewerActivity
        activity?.switchAll(null)
    }

    /**
     * Returns false when the source is missing, not a regular file or unreadable, and also on any
     * exception during the copy, whose stack trace is printed.
     */
    fun copyFile(oldPath: String, newPath: String?): Boolean {
        try {
            val oldFile = File(oldPath)

            if (!oldFile.exists()) {
                return false
            }
            else if (!oldFile.isFile) {
                return false
            }

            else if (!oldFile.canRead()) {
                return false
            }

            val fileInputStream = FileInputStream(oldPath)
            // Opening the target this way truncates it, so an existing file is fully replaced.
            val fileOutputStream = FileOutputStream(newPath!!)
            var byteRead = 0
            val buffer = ByteArray(1024)
            // read returns the count it filled, at most 1024, or -1 at the end; only that many
            // bytes are written, so the last partial chunk is not padded.
            while (fileInputStream.read(buffer).also { byteRead = it } != -1) {
                fileOutputStream.write(buffer, 0, byteRead)
            }

            fileInputStream.close()
            fileOutputStream.flush()
            fileOutputStream.close()
            return true
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        return false
    }


    /**
     * Hiding defers to the activity with switchAll(null), the same call that cancel, confirm and
     * both insert paths make.
     */
    override fun hide() {
        val activity = activity as? xyPDFViewerActivity
        activity?.switchAll(null)
    }
}
