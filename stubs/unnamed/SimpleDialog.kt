// Stand-in for the outside dialog library: a builder over android.app.AlertDialog with the members
// the app calls (title, list items, a text input, positive and negative buttons).
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.View
import android.widget.EditText

class SimpleDialog(val dialog: AlertDialog) {
    fun show() = dialog.show()
    fun hide() = dialog.dismiss()
    fun <T : View> findViewById(id: Int): T? = dialog.findViewById(id)

    /** Told which list item was chosen. */
    interface ListCallback {
        fun onSelection(dialog: SimpleDialog?, view: View?, position: Int, text: CharSequence?)
    }

    class Builder(private val context: Context) {
        private val builder = AlertDialog.Builder(context)
        private var items: Array<out CharSequence>? = null
        private var selection: ListCallback? = null
        private var inputView: EditText? = null
        private var inputCallback: ((SimpleDialog, CharSequence?) -> Unit)? = null
        private var positiveText: CharSequence? = null
        private var negativeText: CharSequence? = null
        private var positive: ((SimpleDialog, Int) -> Unit)? = null

        private fun inputView(): EditText = inputView ?: EditText(context).apply { id = android.R.id.input }.also { inputView = it }

        fun title(title: CharSequence) = apply { builder.setTitle(title) }
        fun items(vararg items: CharSequence) = apply { this.items = items }
        fun itemsCallback(callback: ListCallback) = apply { selection = callback }

        /** The input's length range and text colour (a resource); the stand-in caps the length at max. */
        fun inputRange(min: Int, max: Int, color: Int) = apply {
            inputView().filters = arrayOf(InputFilter.LengthFilter(max))
            inputView().setTextColor(context.getColor(color))
        }

        fun inputType(inputType: Int) = apply { inputView().inputType = inputType }

        fun input(hint: CharSequence?, prefill: CharSequence?, callback: (SimpleDialog, CharSequence?) -> Unit) = apply {
            inputView().hint = hint
            inputView().setText(prefill)
            inputCallback = callback
        }

        fun positiveText(text: CharSequence) = apply { positiveText = text }
        fun negativeText(text: CharSequence) = apply { negativeText = text }
        fun onPositive(callback: (SimpleDialog, Int) -> Unit) = apply { positive = callback }

        fun build(): SimpleDialog {
            lateinit var result: SimpleDialog
            items?.let { list ->
                builder.setItems(list) { _, which -> selection?.onSelection(result, null, which, list[which]) }
            }
            inputView?.let { builder.setView(it) }
            positiveText?.let {
                builder.setPositiveButton(it) { _, which ->
                    inputView?.let { field -> inputCallback?.invoke(result, field.text) }
                    positive?.invoke(result, which)
                }
            }
            negativeText?.let { builder.setNegativeButton(it, null) }
            result = SimpleDialog(builder.create())
            return result
        }

        fun show(): SimpleDialog = build().also { it.show() }
    }
}
