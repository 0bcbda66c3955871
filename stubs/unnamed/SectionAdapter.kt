// Stand-in for the outside sectioned-adapter library (not served): a RecyclerView adapter that lists
// sections, each a header followed by its rows.
package unnamed

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

open class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract class Section {
        abstract val contentCount: Int
        abstract fun onCreateHeader(parent: ViewGroup): View
        abstract fun onBindHeader(view: View)
        abstract fun onCreateItem(parent: ViewGroup): View
        abstract fun onBindItem(view: View, position: Int)
    }

    private val sections = mutableListOf<Section>()

    fun addSection(section: Section) {
        sections.add(section)
        notifyDataSetChanged()
    }

    fun removeAllSections() {
        sections.clear()
        notifyDataSetChanged()
    }

    /** The section index and the row within it, -1 for the header. */
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        sections.forEachIndexed { index, section ->
            if (rest <= section.contentCount) return index to rest - 1
            rest -= section.contentCount + 1
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getItemCount(): Int = sections.sumOf { it.contentCount + 1 }

    override fun getItemViewType(position: Int): Int =
        locate(position).let { (section, row) -> section * 2 + if (row < 0) 0 else 1 }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val view = if (viewType % 2 == 0) section.onCreateHeader(parent) else section.onCreateItem(parent)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, row) = locate(position)
        if (row < 0) sections[section].onBindHeader(holder.itemView)
        else sections[section].onBindItem(holder.itemView, row)
    }
}
