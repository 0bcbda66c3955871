// Stand-in for the outside dialog library: a builder over android.app.AlertDialog with the members
// the app calls (title, list items, a text input, positive and negative buttons).
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.View
import android.widget.EditText

class kl(val dialog: AlertDialog) {
    fun show() = dialog.show()
    fun hide() = dialog.dismiss()
    fun <T : View> findViewById(id: Int): T? = dialog.findViewById(id)

    /** Told which list item was chosen. */
    interface h {
        fun onSelection(kl: kl?, view: View?, position: Int, text: CharSequence?)
    }

    class d(private val context: Context) {
        private val builder = AlertDialog.Builder(context)
        private var items: Array<out CharSequence>? = null
        private var selection: h? = null
        private var input: EditText? = null
        private var inputCallback: ((kl, CharSequence?) -> Unit)? = null
        private var positiveText: CharSequence? = null
        private var negativeText: CharSequence? = null
        private var positive: ((kl, Int) -> Unit)? = null

        private fun input(): EditText = input ?: EditText(context).apply { id = android.R.id.input }.also { input = it }

        fun R(title: CharSequence) = apply { builder.setTitle(title) }
        fun w(vararg items: CharSequence) = apply { this.items = items }
        fun x(callback: h) = apply { selection = callback }

        /** The input's length range and text colour (a resource); the stand-in caps the length at max. */
        fun u(min: Int, max: Int, color: Int) = apply {
            input().filters = arrayOf(InputFilter.LengthFilter(max))
            input().setTextColor(context.getColor(color))
        }

        fun v(inputType: Int) = apply { input().inputType = inputType }

        fun r(hint: CharSequence?, prefill: CharSequence?, callback: (kl, CharSequence?) -> Unit) = apply {
            input().hint = hint
            input().setText(prefill)
            inputCallback = callback
        }

        fun N(text: CharSequence) = apply { positiveText = text }
        fun C(text: CharSequence) = apply { negativeText = text }
        fun J(callback: (kl, Int) -> Unit) = apply { positive = callback }

        fun d(): kl {
            lateinit var result: kl
            items?.let { list ->
                builder.setItems(list) { _, which -> selection?.onSelection(result, null, which, list[which]) }
            }
            input?.let { builder.setView(it) }
            positiveText?.let {
                builder.setPositiveButton(it) { _, which ->
                    input?.let { field -> inputCallback?.invoke(result, field.text) }
                    positive?.invoke(result, which)
                }
            }
            negativeText?.let { builder.setNegativeButton(it, null) }
            result = kl(builder.create())
            return result
        }

        fun O(): kl = d().also { it.show() }
    }
}
