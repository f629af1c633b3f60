/*
 * Launches WorldClockActivity under Robolectric and reads its RecyclerView rows after forcing a
 * layout. The tests check each row's city, country, offset, time and date, that times are
 * rewritten every second, and that the city list is kept in SharedPreferences. A second launch in
 * the same test shows what was saved. The starting list holds Dhaka, London, New York and Tokyo,
 * with Dhaka as the first row.
 */
package com.quanevo

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorldClockActivityTest {

    private fun launch() = Robolectric.buildActivity(WorldClockActivity::class.java).setup().get()

    private fun rows(activity: WorldClockActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_world_clocks)
        // Without a measure and layout the list has no child views to read; the 4000-pixel height
        // is tall enough for every row to be bound at once.
        list.measure(0, 0)
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eachRowShowsItsCityTimeInItsZone() {
        val tokyo = rows(launch()).first { it.text(R.id.tv_city_name) == "Tokyo" }
        assertEquals("Japan", tokyo.text(R.id.tv_country_name))
        // Tokyo keeps no daylight saving time, so this offset holds on any day the test runs.
        assertEquals("GMT+09:00", tokyo.text(R.id.tv_timezone_offset))
        assertShowsTimeIn("Asia/Tokyo", "hh:mm:ss a", tokyo.text(R.id.tv_city_time))
        assertShowsTimeIn("Asia/Tokyo", "EEEE, MMM d", tokyo.text(R.id.tv_city_date))
    }

    @Test
    fun rowsAreRewrittenEachSecond() {
        val activity = launch()
        val time = rows(activity)[0].findViewById<TextView>(R.id.tv_city_time)
        // Overwriting the text and then advancing the main looper by one second shows that the
        // activity rewrites the row on its own timer, not just when it first binds it.
        time.text = "stale"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertShowsTimeIn("Asia/Dhaka", "hh:mm:ss a", rows(activity)[0].text(R.id.tv_city_time))
    }

    @Test
    fun addedAndRemovedCitiesAreKept() {
        val activity = launch()
        activity.findViewById<View>(R.id.btn_add_city).performClick()
        pickInLatestDialog("Cairo, Egypt")
        activity.findViewById<View>(R.id.btn_remove_city).performClick()
        pickInLatestDialog("London, United Kingdom")
        val names = listOf("Dhaka", "New York", "Tokyo", "Cairo")
        assertEquals(names, rows(activity).map { it.text(R.id.tv_city_name) })
        // A fresh launch must show the same order, so the add and remove are stored, not only held
        // in the running activity.
        assertEquals(names, rows(launch()).map { it.text(R.id.tv_city_name) })
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("world_clock_prefs", Context.MODE_PRIVATE)
        // Stored as zone ids joined by commas, in the order the rows show.
        assertEquals("Asia/Dhaka,America/New_York,Asia/Tokyo,Africa/Cairo", prefs.getString("city_zone_ids", null))
    }

    @Test
    fun anEmptyListHasNothingToRemove() {
        val activity = launch()
        repeat(4) {
            activity.findViewById<View>(R.id.btn_remove_city).performClick()
            pickInLatestDialog(listOf("Dhaka, Bangladesh", "London, United Kingdom", "New York, United States", "Tokyo, Japan")[it])
        }
        // With all four cities removed, the button only shows a toast, and the next launch still
        // has no rows, so the empty list is what gets saved.
        activity.findViewById<View>(R.id.btn_remove_city).performClick()
        assertEquals("No cities to remove", ShadowToast.getTextOfLatestToast())
        assertEquals(0, rows(launch()).size)
    }
}
