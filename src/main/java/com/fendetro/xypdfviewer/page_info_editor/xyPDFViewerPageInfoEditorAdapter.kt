/*
 * Backs a RecyclerView of two buttons built in code. Each bind sets the label and a click that
 * passes the position to the block set by setSelectBlock. While no block is set, a click does
 * nothing.
 */
package com.fendetro.xypdfviewer.page_info_editor

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

/** The insert-page panel's entries, full screen (0) and A4 (1); a tap hands its index to the select block. */
class xyPDFViewerPageInfoEditorAdapter(private val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The order of this list fixes the indexes the select block receives: 0 for the first entry, 1
     * for the second.
     */
    private val entries = listOf("全屏幕", "A4")
    private var selectBlock: ((Int) -> Unit)? = null

    /** The entries only hand their index to the select block; they need nothing from the activity. */
    fun setActivity(activity: Activity?) {}

    fun setSelectBlock(block: (Int) -> Unit) {
        selectBlock = block
    }

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(Button(context ?: parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as Button).apply {
            text = entries[position]
            // The position is captured at bind time. The list never changes, so it stays correct.
            setOnClickListener { selectBlock?.invoke(position) }
        }
    }
}
