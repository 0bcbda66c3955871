/*
 * Gives every viewer panel a white RelativeLayout as its view, kept in layout for subclasses to
 * fill. It also provides empty hide, clean and initial hooks for the viewer to call.
 */
package com.fendetro.xypdfviewer.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * A panel of the viewer. switchAll shows it and calls initial(), or hides it and calls hide() and
 * clean(). A panel without a layout of its own shows a plain empty one.
 */
open class xyPDFViewerBaseFragment : Fragment() {
    var layout: RelativeLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = RelativeLayout(context).apply {
            setBackgroundColor(Color.WHITE)
            // A clickable panel takes the taps on it, so they don't reach views underneath.
            isClickable = true
        }
        return layout
    }

    open fun hide() {}

    open fun clean() {}

    open fun initial() {}

    /**
     * Returns false before the view exists.
     */
    open fun isVisibility(): Boolean = view?.visibility == View.VISIBLE

    /** A tappable list row of the panel. */
    protected fun row(label: String, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        // Converts 48 dp to pixels. At density 2 this is 96.
        minHeight = (48 * resources.displayMetrics.density).toInt()
        setOnClickListener { onClick() }
    }
}
