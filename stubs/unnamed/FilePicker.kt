// Stand-in for the outside file-picker library: a small activity that lists the folders and files
// under /sdcard that pass the filter, lets one (singleChoice) or several be chosen, and on confirm
// puts them in FilePicker.selectedPaths and returns RESULT_OK.
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.io.File
import java.io.FileFilter

class FilePicker private constructor(private val host: Fragment) {
    private var fileFilter: FileFilter? = null
    private var single = false

    fun setFilter(filter: FileFilter) {
        fileFilter = filter
    }

    fun singleChoice() {
        single = true
    }

    fun forResult(requestCode: Int) {
        activeFilter = fileFilter
        val intent = Intent(host.requireContext(), FilePickerActivity::class.java).putExtra("single", single)
        host.startActivityForResult(intent, requestCode)
    }

    companion object {
        var selectedPaths: List<String> = emptyList()
        internal var activeFilter: FileFilter? = null

        fun from(fragment: Fragment) = FilePicker(fragment)
    }
}

class FilePickerActivity : Activity() {
    private val root = File("/sdcard")
    private val chosen = linkedSetOf<String>()
    private lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val confirm = Button(this).apply {
            text = "确定"
            setOnClickListener {
                FilePicker.selectedPaths = chosen.toList()
                setResult(RESULT_OK, Intent())
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ScrollView(context).apply { addView(rows) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(confirm)
        })
        show(root)
    }

    private fun show(folder: File) {
        rows.removeAllViews()
        if (folder != root) rows.addView(TextView(this).apply { text = ".."; setOnClickListener { show(folder.parentFile!!) } })
        val single = intent.getBooleanExtra("single", false)
        folder.listFiles(FilePicker.activeFilter)?.sortedBy { it.name }?.forEach { file ->
            if (file.isDirectory) {
                rows.addView(TextView(this).apply { text = "${file.name}/"; setOnClickListener { show(file) } })
            } else {
                rows.addView(CheckBox(this).apply {
                    text = file.name
                    isChecked = file.path in chosen
                    setOnCheckedChangeListener { box, checked ->
                        if (checked && single) {
                            chosen.clear()
                            for (i in 0 until rows.childCount) (rows.getChildAt(i) as? CheckBox)?.takeIf { it != box }?.isChecked = false
                        }
                        if (checked) chosen.add(file.path) else chosen.remove(file.path)
                    }
                })
            }
        }
        for (i in 0 until rows.childCount) (rows.getChildAt(i) as TextView).minHeight = 96
    }
}
