/*
 * Checks that the settings screen writes each choice into the stopwatch_prefs file and, on
 * opening, shows either the defaults or what is stored there. prefs is a handle on that file from
 * the test application and is read after the activity acts. The keys active_theme, keep_awake,
 * sound_effects and click_vibration are the same ones the stopwatch test writes before launching
 * the stopwatch.
 */
package com.quanevo

import android.content.Context
import android.widget.CompoundButton
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StopwatchSettingsActivityTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("stopwatch_prefs", Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(StopwatchSettingsActivity::class.java).setup().get()
    private fun StopwatchSettingsActivity.switch(id: Int) = findViewById<CompoundButton>(id)

    @Test
    fun choicesAreWrittenWhereTheStopwatchReadsThem() {
        val settings = launch()
        // Clicking the radio button checks it; this choice is expected to be stored as theme 3.
        settings.findViewById<CompoundButton>(R.id.rb_theme_minimal).performClick()
        // Each switch starts checked when nothing is stored, so a single click turns it off.
        settings.switch(R.id.switch_keep_awake).performClick()
        settings.switch(R.id.switch_sound_effects).performClick()
        settings.switch(R.id.switch_click_vibration).performClick()
        // Every getter default differs from the expected value, so each assertion only passes if
        // the activity actually wrote the key.
        assertEquals(3, prefs.getInt("active_theme", 1))
        assertFalse(prefs.getBoolean("keep_awake", true))
        assertFalse(prefs.getBoolean("sound_effects", true))
        assertFalse(prefs.getBoolean("click_vibration", true))
    }

    @Test
    fun showsTheStopwatchDefaultsThenWhatIsStored() {
        val fresh = launch()
        // With an empty preferences file, the light option and all three switches are checked.
        assertEquals(R.id.rb_theme_light, fresh.findViewById<RadioGroup>(R.id.rg_theme).checkedRadioButtonId)
        assertTrue(fresh.switch(R.id.switch_keep_awake).isChecked)
        assertTrue(fresh.switch(R.id.switch_sound_effects).isChecked)
        assertTrue(fresh.switch(R.id.switch_click_vibration).isChecked)
        // Opening the screen alone must not store the default theme.
        assertFalse(prefs.contains("active_theme")) // showing the defaults writes nothing

        // Theme 2 maps to the neon option; keep_awake and click_vibration stay unset, so only
        // sound effects is expected off.
        prefs.edit().putInt("active_theme", 2).putBoolean("sound_effects", false).commit()
        val stored = launch()
        assertEquals(R.id.rb_theme_neon, stored.findViewById<RadioGroup>(R.id.rg_theme).checkedRadioButtonId)
        assertFalse(stored.switch(R.id.switch_sound_effects).isChecked)
    }
}
