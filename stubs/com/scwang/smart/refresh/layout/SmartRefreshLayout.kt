// Stand-in for the outside SmartRefreshLayout (its served build needs the pre-androidx support
// library): a pull down from the top of its content calls the listener's onRefresh.
package com.scwang.smart.refresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import unnamed.RefreshListener
import unnamed.Refreshable

class SmartRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Refreshable {
    private var listener: RefreshListener? = null
    private var downY = 0f
    private var armed = false

    /** Registers the refresh listener. */
    fun setOnRefreshListener(listener: RefreshListener) {
        this.listener = listener
    }

    /** Ends the refresh; the stand-in shows no refresh header, so there is nothing to put away. */
    fun finishRefresh() {}

    /** Ends the load-more, which the stand-in does not offer. */
    fun finishLoadMore() {}

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                armed = getChildAt(0)?.canScrollVertically(-1) != true
            }
            MotionEvent.ACTION_MOVE -> if (armed && event.y - downY > PULL_DP * resources.displayMetrics.density) {
                armed = false
                listener?.onRefresh(this)
            }
        }
        // Returning false leaves every touch with the child, so the content never follows the
        // pull, unlike SmartRefreshLayout, which drags its header and content down.
        return false
    }

    private companion object {
        const val PULL_DP = 64
    }
}
