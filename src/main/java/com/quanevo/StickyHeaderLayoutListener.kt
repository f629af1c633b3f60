/*
 * Pushes a scroll view below a header by setting its top margin to the header's height. It waits
 * for a layout pass where the height is nonzero, applies the margin, then detaches itself.
 */
package com.quanevo

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

class StickyHeaderLayoutListener(private val layout: View, private val scroll: View) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (layout.height > 0) {
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val lp = scroll.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = layout.height
            scroll.layoutParams = lp
        }
    }
}
