/*
 * Sets app-wide behaviour when the process starts. It applies the saved light or dark mode once,
 * then registers activity callbacks that re-apply the saved custom font every time any activity
 * starts. The font path reads "app_font" from "theme_prefs", turns a known name into a Typeface,
 * and walks the activity's content view, setting the font on each TextView. It also attaches
 * listeners so that views added later get the font too.
 */
package com.quanevo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat

/**
 * Only takes effect if the manifest names this class as the application.
 */
class ToolkitApp : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // Runs before any activity is created, so the first screen already uses the right mode.
        // With no saved value, dark_mode defaults to false and the app starts in light mode.
        val prefs = getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
        val isDark = prefs.getBoolean("dark_mode", false)
        if (isDark) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        
        // Only onActivityStarted does work. Because it runs on every start, a font changed in
        // preferences is picked up the next time each activity comes back to the foreground.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                applyFontToActivity(activity)
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
    
    /**
     * Reads the preference fresh on each call. A missing value, "Default" or any name
     * getFontTypeface does not know leaves the activity's fonts untouched.
     */
    private fun applyFontToActivity(activity: Activity) {
        val prefs = activity.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
        val fontName = prefs.getString("app_font", "Default") ?: "Default"
        
        if (fontName == "Default") return
        
        val typeface = getFontTypeface(activity, fontName) ?: return
        // android.R.id.content is the container that holds the activity's set content view, so
        // system decor outside it is skipped.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        if (root != null) {
            applyTypefaceAndListen(root, typeface)
        }
    }
    
    /**
     * Recursive depth-first walk. TextView subclasses such as Button and EditText also receive the
     * typeface.
     */
    private fun applyTypefaceAndListen(view: View, typeface: Typeface) {
        if (view is TextView) {
            view.typeface = typeface
        }
        if (view is ViewGroup) {
            // A ViewGroup holds only one hierarchy listener, so this replaces any listener set
            // elsewhere, and each activity start installs it again. Children added later, such as
            // RecyclerView rows, are styled and watched through this listener.
            view.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    child?.let { applyTypefaceAndListen(it, typeface) }
                }
                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
            for (i in 0 until view.childCount) {
                applyTypefaceAndListen(view.getChildAt(i), typeface)
            }
        }
    }
    
    /**
     * Maps the exact display strings stored in preferences to bundled font resources, and returns
     * null for anything else.
     */
    private fun getFontTypeface(context: Context, fontName: String): Typeface? {
        return when (fontName) {
            "Hind Siliguri Bold" -> ResourcesCompat.getFont(context, R.font.hind_siliguri_bold)
            "Hind Siliguri Regular" -> ResourcesCompat.getFont(context, R.font.hind_siliguri_regular)
            "Vrinda" -> ResourcesCompat.getFont(context, R.font.vrinda)
            "Shonar" -> ResourcesCompat.getFont(context, R.font.shonar)
            else -> null
        }
    }
}
