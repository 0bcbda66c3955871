// Stand-in for the outside ad service: a plain banner view, and an ad object whose marginBottom (dp)
// keeps the list clear of the banner.
package unnamed

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

private const val BANNER_DP = 50

object AdViewFactory {
    private val bannerId = View.generateViewId()

    fun createAdView(position: String, context: Context?): View? = context?.let {
        TextView(it).apply {
            id = bannerId
            text = "广告位 $position"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(255, 224, 130))
            layoutParams = RelativeLayout.LayoutParams(-1, (BANNER_DP * it.resources.displayMetrics.density).toInt())
        }
    }
}

class AdManager {
    class AdObject(val marginBottom: Int)

    fun getAdObject(position: String?): AdObject? = position?.let { AdObject(BANNER_DP) }

    companion object {
        val instance = AdManager()
    }
}
