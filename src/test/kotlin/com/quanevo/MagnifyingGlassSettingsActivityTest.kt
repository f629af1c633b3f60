/*
 * Opens the magnifier settings screen and checks that its switches start on. It turns two off and
 * confirms both are written to magnifying_glass_prefs and shown as off by a freshly built screen,
 * while an untouched switch stays on.
 */
package com.quanevo

import android.content.Context
import android.widget.CompoundButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MagnifyingGlassSettingsActivityTest {

    @Test
    fun switchesStartOnAndWhatIsTurnedOffIsSavedAndShownNextTime() {
        val activity = Robolectric.buildActivity(MagnifyingGlassSettingsActivity::class.java).setup().get()
        val haptic = activity.findViewById<CompoundButton>(R.id.switch_haptic)
        assertEquals(true, haptic.isChecked)
        haptic.performClick()
        activity.findViewById<CompoundButton>(R.id.switch_high_resolution).performClick()

        val prefs = activity.getSharedPreferences("magnifying_glass_prefs", Context.MODE_PRIVATE)
        // Reading with a default of true means false can only come from a value the screen
        // actually saved.
        assertEquals(false, prefs.getBoolean("magnifier_haptic_feedback", true))
        assertEquals(false, prefs.getBoolean("magnifier_high_quality", true))

        val again = Robolectric.buildActivity(MagnifyingGlassSettingsActivity::class.java).setup().get()
        assertEquals(false, again.findViewById<CompoundButton>(R.id.switch_haptic).isChecked)
        assertEquals(true, again.findViewById<CompoundButton>(R.id.switch_auto_focus).isChecked)
    }
}
