/*
 * Builds a row with a name field and a save button on the base panel's layout. Each show fills the
 * field from title, and each clean empties it. The button passes only saveDirectory to
 * confirmBlock; the typed name is left in fileNameEditText.
 */
package com.fendetro.xypdfviewer.save

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.fendetro.xypdfviewer.R
import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

import java.io.File

/** The save-as panel: a name field that starts with title, and a button that hands saveDirectory to confirmBlock. */
class xyPDFViewerSaveFragment : xyPDFViewerBaseFragment() {
    var title: String? = null
    var fileNameEditText: EditText? = null
    var saveDirectory: File? = null
    var confirmBlock: ((File?) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base builds layout, which the row below is added to.
        super.onCreateView(inflater, container, savedInstanceState)
        fileNameEditText = EditText(context)
        val confirm = Button(context).apply {
            setText(R.string.save)
            // Until confirmBlock is set, the button does nothing.
            setOnClickListener { confirmBlock?.invoke(saveDirectory) }
        }
        layout?.addView(LinearLayout(context).apply {
            // Width 0 with weight 1 lets the field take whatever width the button leaves.
            addView(fileNameEditText, LinearLayout.LayoutParams(0, -2, 1f))
            addView(confirm)
        }, -1, -2)
        return layout
    }

    override fun initial() {
        fileNameEditText?.setText(title)
    }

    override fun clean() {
        fileNameEditText?.setText("")
    }
}
