/*
 * Drives the digital clock screen through its time zone cards, format switches, bedside
 * full-screen mode, theme and font dialogs, and the link to the world clock. Times are checked
 * with assertShowsTimeIn, given a zone id and a date pattern rather than a fixed string, since the
 * clock shows live time. Each test builds a new activity, so switch states and the chosen zone
 * start from the screen's defaults.
 */
package com.quanevo

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DigitalClockActivityTest {

    private val activity = Robolectric.buildActivity(DigitalClockActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Switches are toggled by setting isChecked, which fires their change listeners as a tap
     * would.
     */
    private fun switch(id: Int) = activity.findViewById<SwitchMaterial>(id)

    @Test
    fun choosingAZoneCardShowsTheTimeThere() {
        click(R.id.layout_tz_tokyo)
        assertEquals("Tokyo, Japan", text(R.id.tv_location_display))
        // The display shows the zone's short name followed by its id.
        assertEquals("TimeZone: JST (Asia/Tokyo)", text(R.id.tv_timezone_display))
        assertShowsTimeIn("Asia/Tokyo", "hh:mm", text(R.id.tv_digital_time))
        // The AM/PM marker is checked separately from the hours and minutes.
        assertShowsTimeIn("Asia/Tokyo", "a", text(R.id.tv_digital_ampm))
        assertShowsTimeIn("Asia/Tokyo", "EEEE, MMMM d, yyyy", text(R.id.tv_date_display))
    }

    @Test
    fun formatSwitchesChangeTheReadout() {
        click(R.id.layout_tz_utc)
        switch(R.id.switch_24h).isChecked = true
        assertShowsTimeIn("UTC", "HH:mm", text(R.id.tv_digital_time))
        // In 24-hour mode the AM/PM view is removed from layout, not just emptied.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_digital_ampm).visibility)
        assertEquals("24H", text(R.id.tv_summary_24h))
        switch(R.id.switch_ms).isChecked = true
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_digital_ms).visibility)
        switch(R.id.switch_seconds).isChecked = false
        // The looper is drained before the seconds view is read, so any work the switch posted has
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_digital_seconds).visibility)
        // The summary row follows each switch: 24H above, OFF for seconds here.
        assertEquals("OFF", text(R.id.tv_summary_seconds))
    }

    @Test
    fun bedsideModeFillsTheScreenAndKeepsItOn() {
        click(R.id.btn_footer_fullscreen)
        val overlay = activity.findViewById<View>(R.id.layout_fullscreen_clock_container)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Bedside mode adds FLAG_KEEP_SCREEN_ON to the window.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The full-screen readout shows the same time text as the main one.
        assertEquals(text(R.id.tv_digital_time), text(R.id.tv_fullscreen_digital_time))
        click(R.id.btn_footer_fullscreen)
        assertEquals(View.GONE, overlay.visibility)
        // Leaving bedside mode clears the flag, so the screen can turn off as usual.
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun themeAndFontDialogsApply() {
        click(R.id.btn_footer_theme)
        pickInLatestDialog("Cyber Neon")
        // The theme sets the root background to a plain ColorDrawable of its colour.
        assertEquals(Color.parseColor("#090D16"), (activity.findViewById<View>(R.id.digital_clock_root).background as ColorDrawable).color)
        click(R.id.btn_footer_font)
        pickInLatestDialog("Classic Monospace")
        // The monospace choice maps to the platform's Typeface.MONOSPACE.
        assertEquals(Typeface.MONOSPACE, activity.findViewById<TextView>(R.id.tv_digital_time).typeface)
    }

    @Test
    fun manageTimezoneOpensTheWorldClock() {
        click(R.id.btn_manage_timezone)
        // Only the target class of the next started intent is checked.
        assertEquals(WorldClockActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun leavingBedsideModeShowsTheSystemBarsAgain() {
        click(R.id.btn_footer_fullscreen)
        click(R.id.btn_footer_fullscreen)
        // After entering and leaving bedside mode, none of the full-screen, hidden-navigation or
        // layout-fullscreen flags may remain set.
        assertEquals(0, activity.window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))
    }
}
