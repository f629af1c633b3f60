/*
 * Feeds chosen figures into the shadow ActivityManager's MemoryInfo and checks what
 * RamInfoActivity shows, shares and does when optimizing. setMemory replaces the whole MemoryInfo,
 * so each call sets total, available, the low-memory flag and a fixed 256 MB threshold together.
 * The tests change memory after start, advance the main looper 1.5 seconds with tick, and expect
 * the screen to have refreshed with the new figures by then.
 */
package com.quanevo

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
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
class RamInfoActivityTest {

    /**
     * One gibibyte in bytes. The screen prints these with two decimals, so 4 * gb reads 4.00 GB.
     */
    private val gb = 1024L * 1024L * 1024L
    private val am = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    private fun setMemory(total: Long, avail: Long, low: Boolean = false) {
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = total; availMem = avail; lowMemory = low; threshold = 256L * 1024 * 1024
        })
    }

    private fun start(): RamInfoActivity = Robolectric.buildActivity(RamInfoActivity::class.java).setup().get()
    private fun RamInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    @Test
    fun showsTheMemoryFiguresOfTheSystem() {
        // A total of 4 GB with 1 GB available means 3 GB used, so 3/4 gives 75% and the available
        // share of 1/4 gives 25%.
        setMemory(4 * gb, gb)
        val activity = start()
        assertEquals("75%", activity.text(R.id.tv_ram_percent))
        assertEquals(75, activity.findViewById<RamProgressView>(R.id.pb_ram).progress)
        assertEquals("Normal Usage", activity.text(R.id.tv_ram_state))
        assertEquals("4.00 GB", activity.text(R.id.tv_ram_total))
        assertEquals("3.00 GB", activity.text(R.id.tv_ram_used))
        assertEquals("1.00 GB", activity.text(R.id.tv_ram_available))
        assertEquals("25%", activity.text(R.id.tv_basic_avail_pct))
        assertEquals("No", activity.text(R.id.tv_basic_low_state))
    }

    @Test
    fun theStateFollowsPressureAndTheLowMemoryFlag() {
        // Half used reads Optimal State. Next, a 10 GB total with 2 GB available is 80% used and
        // reads High Pressure.
        setMemory(4 * gb, 2 * gb)
        val activity = start()
        assertEquals("Optimal State", activity.text(R.id.tv_ram_state))
        setMemory(10 * gb, 2 * gb)
        tick()
        assertEquals("High Pressure", activity.text(R.id.tv_ram_state))
        // Only 25% is used here, yet the low-memory flag alone switches the state to Under High
        // Pressure.
        setMemory(4 * gb, 3 * gb, low = true)
        tick()
        assertEquals("Under High Pressure", activity.text(R.id.tv_ram_state))
        assertEquals("Yes", activity.text(R.id.tv_col_low_state))
        // With a zero total the percentage shows 0%.
        setMemory(0, 0)
        tick()
        assertEquals("0%", activity.text(R.id.tv_ram_percent))
    }

    @Test
    fun optimizeShowsProgressThenWhatWasRecovered() {
        setMemory(4 * gb, gb)
        val activity = start()
        activity.findViewById<View>(R.id.btn_optimize).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_optimize_overlay).visibility)
        // 1.8 seconds of main-looper time covers the optimize run, after which the overlay is
        // hidden and a toast reports a whole number of MB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_optimize_overlay).visibility)
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.matches(Regex("Success: \\+\\d+ MB System RAM Recovered!")))
    }

    @Test
    fun shareSendsTheMemoryReport() {
        setMemory(4 * gb, gb, low = true)
        val activity = start()
        activity.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The report sits in the Intent wrapped by the chooser under EXTRA_INTENT, as text with
        // bold Markdown labels.
        val report = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("- **Used System RAM**: 3.00 GB"))
        assertTrue(report.contains("- **Low Memory Warning**: YES"))
        // The threshold of 256 * 1024 * 1024 bytes prints as 256.0 MB, with one decimal, unlike
        // the two-decimal GB figures.
        assertTrue(report.contains("- **Low Memory Threshold**: 256.0 MB"))
    }

    @Test
    fun theSummaryLineWarnsUnderPressure() {
        setMemory(10 * gb, 2 * gb)
        // 80% used is enough for the summary line to switch to the pressure warning.
        assertEquals("Your device's RAM is under pressure.", start().text(R.id.tv_ram_used_total))
    }
}
