/*
 * Checks the Bangla calendar screen and the BanglaCalendarHelper conversions behind it. The tests
 * cover today's header, the highlighted cell in the month grid, dates with known Bangla days, and
 * month paging across the year boundary. cells() measures and lays out the grid itself so it has
 * child views to read. It drops padding cells, whose Bangla day is empty, and keeps only the cell
 * whose container has a background when highlighted is true.
 */
package com.quanevo

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BanglaCalendarActivityTest {

    private val activity = Robolectric.buildActivity(BanglaCalendarActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The grid's cells as (Bangla day, Gregorian day), padding cells left out; or only the highlighted one. */
    private fun cells(highlighted: Boolean = false): List<Pair<String, String>> {
        val grid = activity.findViewById<RecyclerView>(R.id.rv_calendar_grid)
        // Without this explicit measure and layout the grid would have no child views in a test.
        grid.measure(0, 0)
        grid.layout(0, 0, 720, 2000)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .filter { !highlighted || it.findViewById<android.view.View>(R.id.layout_cell_container).background != null }
            .map { it.findViewById<TextView>(R.id.tv_cell_bangla_day).text.toString() to it.findViewById<TextView>(R.id.tv_cell_gregorian_day).text.toString() }
            .filter { it.first.isNotEmpty() }
    }

    /**
     * Months are zero-based Calendar constants, and the time of day stays at the current time.
     */
    private fun date(year: Int, month: Int, day: Int) = BanglaCalendarHelper.getBanglaDate(Calendar.getInstance().apply { set(year, month, day) })

    @Test
    fun todaysBanglaDateAgreesWithTheMonthGrid() {
        val today = Calendar.getInstance()
        val bn = date(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        // toBanglaNumber turns Western digits into Bangla ones, so 1432 becomes "১৪৩২", as checked
        // at 404.
        val number = BanglaCalendarHelper::toBanglaNumber
        assertEquals("${number(bn.day)}ই ${bn.month}, ${number(bn.year)} বঙ্গাব্দ", text(R.id.tv_today_bangla))
        assertEquals("${bn.month} ${number(bn.year)}", text(R.id.tv_current_month_year))
        // The grid marks today's cell with the same Bangla day.
        assertEquals(listOf(number(bn.day) to today.get(Calendar.DAY_OF_MONTH).toString()), cells(highlighted = true))
    }

    @Test
    fun knownDaysConvert() {
        val pohelaBoishakh = date(2025, Calendar.APRIL, 14)
        // 14 April 2025 opens the year 1432 as day 1 of month index 0, in the summer season.
        assertEquals(listOf(1, "বৈশাখ", 1432, 0, "গ্রীষ্ম"), pohelaBoishakh.run { listOf(day, month, year, monthIndex, season) })
        val ekushe = date(2025, Calendar.FEBRUARY, 21)
        // The Bangla year changes only in April, so 21 February 2025 still falls in 1431. It is
        // day 8, which puts Falgun's first day on 14 February.
        assertEquals(listOf(8, "ফাল্গুন", 1431), ekushe.run { listOf(day, month, year) })
        val victoryDay = date(2025, Calendar.DECEMBER, 16)
        assertEquals(listOf(1, "পৌষ", 1432, "শীত"), victoryDay.run { listOf(day, month, year, season) })
        // 13 April 2026 is the last day of Chaitra 1432, the day before the next new year.
        assertEquals(listOf(30, "চৈত্র", 1432), date(2026, Calendar.APRIL, 13).run { listOf(day, month, year) })
        // Falgun has 30 days when its February has 29.
        assertEquals(listOf(30, "ফাল্গুন"), date(2024, Calendar.MARCH, 14).run { listOf(day, month) })
        // February 2023 has 28 days, so Falgun runs from 14 February to 14 March (29 days) and 15
        // March is Chaitra 1.
        assertEquals(listOf(1, "চৈত্র"), date(2023, Calendar.MARCH, 15).run { listOf(day, month) })
        assertEquals("১৪৩২", BanglaCalendarHelper.toBanglaNumber(1432))
    }

    @Test
    fun monthsWrapIntoTheNextYear() {
        val start = text(R.id.tv_current_month_year)
        // Twelve steps forward reach the same month a year later, so only the year in the header
        // changes.
        repeat(12) { activity.findViewById<android.view.View>(R.id.btn_next_month).performClick() }
        val year = BanglaCalendarHelper.getBanglaDate(Calendar.getInstance()).year
        assertEquals(start.replace(BanglaCalendarHelper.toBanglaNumber(year), BanglaCalendarHelper.toBanglaNumber(year + 1)), text(R.id.tv_current_month_year))
        // Steps back until the header shows Boishakh.
        while (!text(R.id.tv_current_month_year).startsWith("বৈশাখ")) activity.findViewById<android.view.View>(R.id.btn_prev_month).performClick()
        // Boishakh starts on 14 April and has 31 days.
        assertEquals(31, cells().size)
        // Boishakh's first real cell is Bangla 1 on Gregorian 14.
        assertEquals("১" to "14", cells().first())
    }
}
