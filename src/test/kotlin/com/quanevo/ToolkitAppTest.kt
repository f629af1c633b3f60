package com.quanevo

import android.content.Context
import android.content.res.Configuration
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToolkitAppTest {

    @Test
    fun aSavedFontAndDarkModeApplyOnTheNextStart() {
        val app = RuntimeEnvironment.getApplication() as ToolkitApp
        app.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("dark_mode", true).putString("app_font", "Vrinda").commit()
        forgetEarlierActivities()
        app.onCreate() // the next start of the app

        val controller = Robolectric.buildActivity(NotificationActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        val title = activity.findViewById<TextView>(R.id.tv_notifications_empty)
        assertEquals(ResourcesCompat.getFont(activity, R.font.vrinda), title.typeface)
        controller.pause().stop().destroy()
    }
}

/**
 * AppCompat keeps the delegates of live activities statically, and a change of night mode recreates
 * them all: activities that earlier tests left undestroyed would be recreated on a looper that is
 * gone. A test that changes the night mode forgets them first, and destroys its own.
 */
fun forgetEarlierActivities() {
    val field = androidx.appcompat.app.AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
    field.isAccessible = true
    (field.get(null) as MutableCollection<*>).clear()
}
