/*
 * Drives the stopwatch screen under Robolectric by tapping its buttons and moving only the system
 * clock, then reads the time, lap rows, colours and window flags back from the views. Each test
 * launches a fresh activity, and the click, text, laps and splitColor extensions look views up by
 * id on it. Because time moves only through pass, every elapsed value asserted is an exact sum of
 * pass calls. Preferences are committed to the shared file before a launch, so a newly set up
 * activity starts with them in place.
 */
package com.quanevo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StopwatchActivityTest {

    /**
     * Takes the activity through setup so its views exist and listeners are attached before any
     * click.
     */
    private fun launch() = Robolectric.buildActivity(StopwatchActivity::class.java).setup().get()

    /**
     * performClick runs the view's click listener at once on the test thread; its Boolean result
     * is ignored by the callers.
     */
    private fun StopwatchActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun StopwatchActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    // Moves the clock alone: running the looper's frames would add a few ms of their own.
    private fun pass(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /** Lap rows, newest first, as number, split and total. */
    private fun StopwatchActivity.laps(): List<List<String>> {
        // Each child of the lap container is one row; row 0 is expected to hold the newest lap.
        val list = findViewById<ViewGroup>(R.id.layout_laps)
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_lap_number, R.id.tv_lap_split, R.id.tv_lap_total).map { list.getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Reads the colour currently applied to the split text of a row, index 0 being the newest lap.
     */
    private fun StopwatchActivity.splitColor(row: Int) =
        findViewById<ViewGroup>(R.id.layout_laps).getChildAt(row).findViewById<TextView>(R.id.tv_lap_split).currentTextColor

    /**
     * commit writes synchronously, so an activity launched after this call already sees sound and
     * vibration switched off.
     */
    private fun quiet() = RuntimeEnvironment.getApplication().getSharedPreferences("stopwatch_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("sound_effects", false).putBoolean("click_vibration", false).commit()

    @Test
    fun lapsShowSplitsAndTotalsAcrossAPause() {
        // Must come before launch so the activity starts with the quiet settings.
        quiet()
        val sw = launch()
        // One round first: loading the button icons the first time moves Robolectric's clock.
        repeat(2) { sw.click(R.id.btn_start) }
        // Reset takes effect here because the second click of the warm-up paused the watch, so the
        // measured run starts from zero time and no laps.
        sw.click(R.id.btn_reset)
        sw.click(R.id.btn_start)
        pass(5000)
        // Lap 1 at 5000 ms of running time.
        sw.click(R.id.btn_lap)
        pass(2000)
        // Pausing after 5000 + 2000 = 7000 ms of running time.
        sw.click(R.id.btn_start) // pause
        assertEquals("Resume", sw.text(R.id.btn_start))
        pass(60_000) // paused time does not count
        sw.click(R.id.btn_start)
        pass(5500)
        // Lap 2 at 7000 + 5500 = 12500 ms.
        sw.click(R.id.btn_lap)
        pass(3250)
        // Lap 3 at 12500 + 3250 = 15750 ms.
        sw.click(R.id.btn_lap)
        // Runs main-looper work still pending from the last click so the display and lap list are
        // current when read.
        shadowOf(Looper.getMainLooper()).idle()
        // The main display shows whole seconds of 15750 ms, so the .75 is not part of this text.
        assertEquals("00:00:15", sw.text(R.id.tv_stopwatch_time))
        assertEquals("3 Laps", sw.text(R.id.tv_laps_count))
        // Each total is the running time at the tap and each split the gap from the previous
        // total: 5000, 12500 − 5000 = 7500 and 15750 − 12500 = 3250, shown as seconds and
        // hundredths.
        assertEquals(listOf(
            listOf("Lap 3", "+00:03.25", "00:15.75"),
            listOf("Lap 2", "+00:07.50", "00:12.50"),
            listOf("Lap 1", "+00:05.00", "00:05.00")), sw.laps())
        // Row 0 is Lap 3 with the shortest split, 3.25 s; row 1 is Lap 2 with the longest, 7.50 s.
        assertEquals(Color.parseColor("#22C55E"), sw.splitColor(0)) // fastest
        assertEquals(Color.parseColor("#EF4444"), sw.splitColor(1)) // slowest
    }

    @Test
    fun resetClearsTimeAndLapsOnlyWhilePaused() {
        val sw = launch()
        sw.click(R.id.btn_lap) // not running: no lap
        assertEquals("0 Laps", sw.text(R.id.tv_laps_count))
        sw.click(R.id.btn_start)
        pass(1230)
        sw.click(R.id.btn_lap)
        sw.click(R.id.btn_reset) // running: no reset
        assertEquals("1 Laps", sw.text(R.id.tv_laps_count))
        // Pausing first lets the following reset clear the time and laps.
        sw.click(R.id.btn_start)
        sw.click(R.id.btn_reset)
        assertEquals("00:00:00", sw.text(R.id.tv_stopwatch_time))
        assertEquals(".00", sw.text(R.id.tv_stopwatch_ms))
        assertEquals("0 Laps", sw.text(R.id.tv_laps_count))
        // With no laps left the empty-state view is shown again.
        assertEquals(View.VISIBLE, sw.findViewById<View>(R.id.layout_empty_laps).visibility)
        assertEquals("Start", sw.text(R.id.btn_start))
    }

    @Test
    fun settingsOpenAndTheirValuesApply() {
        val sw = launch()
        sw.click(R.id.btn_settings)
        // The started intent's component names the settings screen the button opens.
        assertEquals(StopwatchSettingsActivity::class.java.name, shadowOf(sw).nextStartedActivity.component?.className)
        // Masking the window flags leaves only the keep-screen-on bit, which is set when no
        // keep_awake value is stored.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, sw.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Theme 2 and keep_awake false are stored before a second launch, so the new activity is
        // set up with them.
        RuntimeEnvironment.getApplication().getSharedPreferences("stopwatch_prefs", Context.MODE_PRIVATE).edit()
            .putInt("active_theme", 2).putBoolean("keep_awake", false).commit()
        val dark = launch()
        // The root background is expected to be a plain ColorDrawable holding theme 2's colour.
        assertEquals(Color.parseColor("#090D16"), (dark.findViewById<View>(R.id.stopwatch_root).background as ColorDrawable).color)
        // Zero after masking means the keep-screen-on flag was not added.
        assertEquals(0, dark.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
