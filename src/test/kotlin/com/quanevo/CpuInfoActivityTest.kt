/*
 * Checks that the CPU info screen reports the core count the JVM sees, splits those cores into
 * efficiency and performance rows, updates a load chart, lists features and shares a text report.
 * The expected values come from Runtime at test time, so the assertions hold on any host.
 */
package com.quanevo

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CpuInfoActivityTest {

    private val activity = Robolectric.buildActivity(CpuInfoActivity::class.java).setup().get()
    private val cores = Runtime.getRuntime().availableProcessors()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun children(id: Int) = activity.findViewById<LinearLayout>(id).childCount

    @Test
    fun showsTheChipCoresLoadAndFeatures() {
        assertEquals("$cores", text(R.id.tv_grid_cores))
        // Every core appears in exactly one of the two rows.
        assertEquals(cores, children(R.id.layout_efficiency_cores) + children(R.id.layout_performance_cores))
        // Up to four cores go to the efficiency row: an eight-core host gives 4 and 4, and a
        // two-core host gives 2 and 0.
        assertEquals(minOf(cores, 4), children(R.id.layout_efficiency_cores))
        assertTrue(text(R.id.tv_cpu_soc).isNotEmpty())
        // Advancing the looper clock by 1.5 s lets a delayed load update run, so the chart text is
        // filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // If the pattern fails, the message shows the actual text.
        assertTrue(text(R.id.tv_chart_current), text(R.id.tv_chart_current).matches(Regex("Current: \\d+%")))
        // Both load views are expected to show the same value.
        assertEquals(text(R.id.tv_stat_load), text(R.id.tv_bottom_load))
        assertTrue(children(R.id.layout_features_container) > 0)
    }

    @Test
    fun shareSendsTheProcessorReport() {
        activity.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val report = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("- **CPU Cores**: $cores Cores"))
        // Cores are numbered from zero, so the last one is cores − 1.
        assertTrue(report.contains("- **Core ${cores - 1}**: "))
    }
}
