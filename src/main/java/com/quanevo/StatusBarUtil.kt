package com.quanevo

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object StatusBarUtil {
    /**
     * Automatically adds top padding to the view equal to the status bar height,
     * so its content starts below the status bar.
     */
    @JvmStatic
    fun applyStatusBarPadding(view: View) {
        // Sets the top padding instead of adding to it, so repeated inset dispatches don't grow
        // it. Any top padding from the layout is replaced.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val statusBarHeight = insets.top
            // Apply dynamic padding to account for the status bar height
            v.setPadding(v.paddingLeft, statusBarHeight, v.paddingRight, v.paddingBottom)
            // Returned unconsumed so child views still get the insets.
            windowInsets
        }
    }

    /**
     * Automatically sets the header background drawable depending on the current theme mode:
     *  - Dark mode => DarkHeaderDrawable.
     *  - Light mode => all_tools_header_bg drawable resource.
     */
    @JvmStatic
    fun applyHeaderBackground(view: View) {
        // Only the night bits are compared, so an undefined night mode is treated as light.
        val isNight = (view.context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        if (isNight) {
            view.background = DarkHeaderDrawable(view.context)
        } else {
            view.setBackgroundResource(R.drawable.all_tools_header_bg)
        }
    }
}
