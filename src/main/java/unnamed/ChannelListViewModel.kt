/*
 * Keeps the parsed channels across configuration changes. The list hands the model an activity for
 * reading assets, an empty-text view and a callback. reloadData then parses assets/channels.json
 * with Gson and reports the outcome through the callback.
 */
package unnamed

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModel

import com.fendetro.chuliupdf.module.feature.model.Channel
import com.google.gson.Gson

/** Reads the channel list from the shipped assets/channels.json and reports each load. */
class ChannelListViewModel : ViewModel() {
    private var activity: Activity? = null
    private var emptyText: TextView? = null
    private var loadDataFinishCallback: ((Boolean) -> Unit)? = null

    var channels: List<Channel>? = null
        private set

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /** The list shows and hides the placeholder image itself; the view model needs nothing from it. */
    fun setEmptyImage(view: ImageView?) {}

    fun setEmptyText(view: TextView?) {
        emptyText = view
    }

    fun setLoadDataFinishCallback(callback: (Boolean) -> Unit) {
        loadDataFinishCallback = callback
    }

    /** Reads the list again, or with force false keeps one already read; the callback gets whether it was read. */
    fun reloadData(force: Boolean) {
        // Without an activity it returns at once, and the callback is not called.
        val assets = activity?.assets ?: return
        var loaded = true
        if (force || channels == null) {
            channels = try {
                // The JSON must be an array of channels.
                assets.open("channels.json").reader().use { Gson().fromJson(it, Array<Channel>::class.java).toList() }
            } catch (e: Exception) {
                // Any failure, such as a missing file or bad JSON, leaves an empty list, sets the
                // empty text and reports false.
                loaded = false
                emptyText?.text = "功能列表读取失败，请下拉重试"
                emptyList()
            }
        }
        // Also reports true when the list read earlier is kept.
        loadDataFinishCallback?.invoke(loaded)
    }
}
