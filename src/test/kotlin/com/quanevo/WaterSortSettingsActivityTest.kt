/*
 * Follows a round trip from the game to its settings screen and back. The settings activity is
 * built from the intent the game started. Each change is written at once to the preferences file
 * the game reads, and the game applies it when resumed. Resetting progress asks for confirmation
 * in a dialog before setting the level back to 1 and the high score to 0.
 */
package com.quanevo

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WaterSortSettingsActivityTest {

    @Test
    fun settingsAreSavedForTheGameAndResetStartsAgainAtLevelOne() {
        val game = Robolectric.buildActivity(WaterSortActivity::class.java).setup()
        game.get().findViewById<View>(R.id.btn_settings).performClick()
        // Robolectric does not launch started activities, so the intent the game started is taken
        // from its shadow and used to build the settings screen.
        val settingsController = Robolectric.buildActivity(WaterSortSettingsActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup()
        val settings = settingsController.get()
        val prefs = settings.getSharedPreferences("water_sort_prefs", Context.MODE_PRIVATE)

        // Each toggle is saved on its own, with no save button. The defaults passed to the getters
        // are sound on and theme 1, and pastel is stored as 2.
        settings.findViewById<View>(R.id.switch_sound).performClick()
        settings.findViewById<View>(R.id.rb_theme_pastel).performClick()
        assertFalse(prefs.getBoolean("water_sort_sound", true))
        assertEquals(2, prefs.getInt("water_sort_theme", 1))

        // Reset opens a dialog; confirming it and idling lets the stats show level 1 and a high
        // score of 0.
        settings.findViewById<View>(R.id.btn_reset_progress).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Level 1", settings.findViewById<TextView>(R.id.tv_stats_level).text.toString())
        assertEquals("0", settings.findViewById<TextView>(R.id.tv_stats_highscore).text.toString())

        // Back in the game, the new settings and level apply.
        game.pause().resume()
        // Pausing and resuming makes the game pick up the changes: level 1, "Muted", and theme 2
        // passed to its view.
        assertEquals("Level 1", game.get().findViewById<TextView>(R.id.tv_card_level_title).text.toString())
        assertEquals("Muted", game.get().findViewById<TextView>(R.id.tv_sound_label).text.toString())
        assertEquals(2, game.get().findViewById<WaterSortView>(R.id.water_sort_view).themeId)
    }
}
