/*
 * Adapts one Channel to SectionAdapter.Section. It supplies a header inflated from
 * dr_feature_section_header and one dr_feature_item row per feature, using the channel name and
 * feature names as text. Taps go to the listener with this section and the row index, so the
 * listener can read features[position].
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fendetro.chuliupdf.R
import com.fendetro.chuliupdf.module.feature.model.Channel
import com.fendetro.chuliupdf.module.feature.model.Feature

/** One channel of the list: a header with its name and a row per feature; a tap reports the row. */
class LoadingSection(
    val channel: Channel,
    val features: MutableList<Feature>,
    private val listener: OnFeatureClickListener
) : SectionAdapter.Section() {

    interface OnFeatureClickListener {
        fun onFeatureClick(section: LoadingSection, position: Int)
    }

    private var context: Context? = null

    fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * attachToRoot is false, so the adapter attaches the view. The parent's context is used when
     * none was set.
     */
    private fun inflate(layout: Int, parent: ViewGroup): View =
        LayoutInflater.from(context ?: parent.context).inflate(layout, parent, false)

    /**
     * Counts feature rows only, not the header.
     */
    override val contentCount: Int
        get() = features.size

    override fun onCreateHeader(parent: ViewGroup): View = inflate(R.layout.dr_feature_section_header, parent)

    override fun onBindHeader(view: View) {
        (view as TextView).text = channel.name
    }

    override fun onCreateItem(parent: ViewGroup): View = inflate(R.layout.dr_feature_item, parent)

    override fun onBindItem(view: View, position: Int) {
        (view as TextView).text = features[position].name
        view.setOnClickListener { listener.onFeatureClick(this, position) }
    }
}
