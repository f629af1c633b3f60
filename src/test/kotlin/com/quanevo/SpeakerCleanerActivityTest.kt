/*
 * Runs SpeakerCleanerActivity and SpeakerSettingsActivity against the shadow AudioManager and
 * SharedPreferences, and checks what SpeakerHistoryManager records. tick lets one-second steps of
 * main-looper time pass, each after a short real sleep. waitUntil repeats tick until a condition
 * holds, so the tests do not hinge on the exact run length. One test lets a Normal run finish, one
 * stops runs early to check volume restoring and the three-second rule, and one saves settings on
 * one screen and expects a new cleaner to follow them.
 */
package com.quanevo

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeakerCleanerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun start(): SpeakerCleanerActivity = Robolectric.buildActivity(SpeakerCleanerActivity::class.java).setup().get()

    /** Lets the run's one-second ticks pass. */
    private fun tick(seconds: Int) = repeat(seconds) {
        // The short real sleep gives time to any work not driven by the main looper before the
        // next simulated second.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun SpeakerCleanerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aFinishedRunIsSavedToHistory() {
        val activity = start()
        activity.findViewById<View>(R.id.btn_clean_toggle).performClick()
        assertEquals("Cleaning speaker...", activity.text(R.id.tv_cleaning_label))
        // A Normal run gets up to a minute of polling to reach its end and write its one history
        // item.
        waitUntil(60_000) {
            tick(1)
            SpeakerHistoryManager.getHistory(app).isNotEmpty()
        }
        val item = SpeakerHistoryManager.getHistory(app).single()
        assertEquals("Normal", item.modeName)
        // A finished Normal run is recorded with the 100 to 200 Hz range.
        assertEquals("100 Hz - 200 Hz", item.frequencyRange)
        assertEquals("Progress: 100%", activity.text(R.id.tv_progress_percent))
        assertEquals("Speaker cleaned successfully!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aStoppedRunRestoresTheVolumeAndIsKeptOnlyAfterThreeSeconds() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val activity = start()
        val toggle = activity.findViewById<View>(R.id.btn_clean_toggle)
        toggle.performClick()
        // Starting raises the music stream to its maximum volume.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        toggle.performClick()
        // Stopping puts back the volume that was set before the start.
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A run stopped right away is too short to be kept.
        assertTrue(SpeakerHistoryManager.getHistory(app).isEmpty())

        activity.findViewById<View>(R.id.btn_mode_strong).performClick()
        // Choosing Strong sets a 45-second run.
        assertEquals("Remaining Time: 45s", activity.text(R.id.tv_remaining_time))
        toggle.performClick()
        waitUntil {
            tick(1)
            // elapsedSeconds is read directly from the activity so the test can stop just after
            // the three-second mark.
            activity.elapsedSeconds >= 3
        }
        toggle.performClick()
        val item = SpeakerHistoryManager.getHistory(app).single()
        // A run stopped after at least three seconds is saved with (Partial) after the mode name
        // and with Strong's 200 to 250 Hz range. The frequency view shows 225 Hz, midway in that
        // range.
        assertEquals("Strong (Partial)", item.modeName)
        assertEquals("200 Hz - 250 Hz", item.frequencyRange)
        assertEquals("225 Hz", activity.text(R.id.tv_frequency))
    }

    @Test
    fun settingsAreSavedAndReadByTheCleaner() {
        val settings = Robolectric.buildActivity(SpeakerSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.sw_auto_volume).performClick()
        settings.findViewById<View>(R.id.rb_square).performClick()
        val prefs = app.getSharedPreferences("speaker_cleaner_settings", Context.MODE_PRIVATE)
        // Turning the switch off stores false, and the square button stores wave_type 1.
        assertEquals(false, prefs.getBoolean("auto_max_volume", true))
        assertEquals(1, prefs.getInt("wave_type", 0))

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val cleaner = start()
        cleaner.findViewById<View>(R.id.btn_clean_toggle).performClick()
        // With auto max volume off, starting leaves the volume at 5, which shows the cleaner reads
        // the saved setting.
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        cleaner.findViewById<View>(R.id.btn_clean_toggle).performClick()

        settings.findViewById<View>(R.id.btn_reset_settings).performClick()
        // The fallbacks passed to getBoolean and getInt are the opposite of the expected values,
        // so the reset must really write true and 0 rather than just removing the keys.
        assertEquals(true, prefs.getBoolean("auto_max_volume", false))
        assertEquals(0, prefs.getInt("wave_type", 1))
        assertEquals(R.id.rb_sine, settings.findViewById<android.widget.RadioGroup>(R.id.rg_wave_type).checkedRadioButtonId)
    }
}
