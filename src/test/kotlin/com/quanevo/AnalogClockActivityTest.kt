/*
 * Exercises the analog clock screen by tapping its chips, city cards, add-city dialog, switches
 * and face buttons. Each test then checks the AnalogClockView's properties and the text views that
 * mirror them. The world-clock container starts with Dhaka, London, New York and Tokyo in that
 * order and ends with one extra child. cityNames() leaves that last child out, so only city cards
 * are counted.
 */
package com.quanevo

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AnalogClockActivityTest {

    private val activity = Robolectric.buildActivity(AnalogClockActivity::class.java).setup().get()
    private val clock = activity.findViewById<AnalogClockView>(R.id.analog_clock_view)
    private val cards = activity.findViewById<LinearLayout>(R.id.layout_world_clocks_container)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun card(i: Int) = cards.getChildAt(i)
    /**
     * Stops at childCount - 1 so that the container's last, non-city child is skipped.
     */
    private fun cityNames() = (0 until cards.childCount - 1).map { card(it).findViewById<TextView>(R.id.tv_city_name).text.toString() }

    @Test
    fun tappingAZoneChipSetsTheClockToThatZone() {
        click(R.id.chip_tz_tokyo)
        // A zone chip changes the clock's zone, the zone name, the digital time and the sunrise
        // location together.
        assertEquals("Asia/Tokyo", clock.timeZoneId)
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").displayName, text(R.id.tv_timezone_display))
        assertShowsTimeIn("Asia/Tokyo", "hh:mm:ss a", text(R.id.tv_digital_time))
        assertEquals("Tokyo, Japan", text(R.id.tv_sunrise_location))
    }

    @Test
    fun tappingACityCardSetsTheZoneAndItsChip() {
        card(1).performClick() // London
        assertEquals("Europe/London", clock.timeZoneId)
        assertTrue(activity.findViewById<Chip>(R.id.chip_tz_london).isChecked)
        // Dhaka has no matching chip, so picking it leaves the chip group with nothing checked
        // (NO_ID).
        card(0).performClick() // Dhaka has no chip
        assertEquals("Asia/Dhaka", clock.timeZoneId)
        assertEquals(View.NO_ID, activity.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chip_group_tz).checkedChipId)
    }

    @Test
    fun addedCityShowsItsTimeAndEditModeDeletes() {
        click(R.id.card_world_add)
        pickInLatestDialog("Paris")
        // A city added from the dialog goes to the end, after the four starting cities.
        assertEquals(listOf("Dhaka", "London", "New York", "Tokyo", "Paris"), cityNames())
        assertShowsTimeIn("Europe/Paris", "hh:mm a", card(4).findViewById<TextView>(R.id.tv_time).text)

        click(R.id.btn_edit_world_clocks)
        // In edit mode the edit button's label becomes "Done" and each card shows a delete button.
        assertEquals("Done", text(R.id.tv_edit_world_clocks))
        card(0).findViewById<View>(R.id.btn_delete_city).performClick()
        assertEquals(listOf("London", "New York", "Tokyo", "Paris"), cityNames())
    }

    @Test
    fun noCityIsOfferedTwice() {
        // Seven more cities bring the list from 4 to 11. The eighth tap finds nothing left to
        // offer, so the count stays at 11.
        repeat(7) {
            click(R.id.card_world_add)
            pickInLatestDialog(listOf("Paris", "Sydney", "Moscow", "New Delhi", "Cairo", "Dubai", "Singapore")[it])
        }
        click(R.id.card_world_add)
        assertEquals("All available cities are already added!", ShadowToast.getTextOfLatestToast())
        assertEquals(11, cityNames().size)
    }

    @Test
    fun switchesAndFacesReachTheClock() {
        activity.findViewById<SwitchMaterial>(R.id.switch_seconds).isChecked = false
        activity.findViewById<SwitchMaterial>(R.id.switch_sweep).isChecked = false
        assertFalse(clock.isShowSeconds)
        assertFalse(clock.isSmoothSweep)
        activity.findViewById<SwitchMaterial>(R.id.switch_12h).isChecked = false
        // With the 12-hour switch off, the time uses the 24-hour pattern. It is in the default
        // zone because no zone was chosen in this test.
        assertShowsTimeIn(TimeZone.getDefault().id, "HH:mm:ss", text(R.id.tv_digital_time))

        click(R.id.face_neon)
        // The neon face is theme type 6, and the theme widget's label and the face badge change
        // with it.
        assertEquals(6, clock.themeType)
        assertEquals("Neon\nTheme", text(R.id.tv_widget_theme))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.face_neon_badge).visibility)
        click(R.id.btn_widget_theme)
        // The theme widget button then sets the clock back to theme type 1.
        assertEquals(1, clock.themeType)
    }

    @Test
    fun fullscreenShowsTheSameClockUntilTapped() {
        click(R.id.chip_tz_newyork)
        click(R.id.face_luxury)
        click(R.id.btn_widget_fullscreen)
        val overlay = activity.findViewById<View>(R.id.layout_fullscreen_clock_container)
        val big = activity.findViewById<AnalogClockView>(R.id.fullscreen_clock_view)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("America/New_York", big.timeZoneId)
        assertEquals(3, big.themeType)
        // The fullscreen clock copies the zone, the face and the digital time of the main clock.
        assertEquals(text(R.id.tv_digital_time), text(R.id.tv_fullscreen_digital_time))
        overlay.performClick()
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun theThemeWidgetKeepsDarkColoursWhileDarkModeIsOn() {
        activity.findViewById<SwitchMaterial>(R.id.switch_dark).isChecked = true
        click(R.id.btn_widget_theme)
        assertEquals(1, clock.themeType)
        // While dark mode is on, the root keeps its dark background even after the theme widget
        // changes the face.
        assertEquals(Color.parseColor("#090D16"), (activity.findViewById<View>(R.id.analog_clock_root).background as ColorDrawable).color)
    }
}
