/*
 * Exercises the calendar screen: month navigation, the weather header, picking a day, the task
 * planner and the date-difference calculator. Dates are set through the real DatePickerDialog that
 * each date button opens, and results are read from text views. Expected month titles are built
 * with java.util.Calendar and Locale.US, so they follow the clock of the machine running the
 * tests. The planner assertions rely on the three tasks the screen starts with.
 */
package com.quanevo

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import web.WebStandIns
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CalendarActivityTest {

    private val activity = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * The four result views in the order days, weeks, months, years, matching the lists the tests
     * compare.
     */
    private val results = listOf(R.id.tv_res_days_val, R.id.tv_res_weeks_val, R.id.tv_res_months_val, R.id.tv_res_years_val)
    /**
     * Locale.US keeps the month name in English whatever the default locale is.
     */
    private fun monthOf(cal: Calendar) = SimpleDateFormat("MMMM yyyy", Locale.US).format(cal.time)

    private fun taskTexts(): List<String> {
        val list = activity.findViewById<ViewGroup>(R.id.layout_tasks)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_task_text).text.toString() }
    }

    /**
     * The month argument is zero-based, as the Calendar constants are.
     */
    private fun pickDate(button: Int, year: Int, month: Int, day: Int) {
        click(button)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper so any work posted by the dialog's OK button has run before the
        // caller reads results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun monthGridMovesAndReturnsToToday() {
        val month = Calendar.getInstance()
        assertEquals(monthOf(month), text(R.id.tv_calendar_month_year))
        click(R.id.btn_next_month)
        // Pinning the expected month to its first day keeps the month arithmetic independent of
        // today's day of the month.
        month.set(Calendar.DAY_OF_MONTH, 1)
        month.add(Calendar.MONTH, 1)
        assertEquals(monthOf(month), text(R.id.tv_calendar_month_year))
        repeat(3) { click(R.id.btn_prev_month) }
        month.add(Calendar.MONTH, -3)
        assertEquals(monthOf(month), text(R.id.tv_calendar_month_year))
        // The today button returns to the current month from three months back.
        click(R.id.btn_calendar_today)
        assertEquals(monthOf(Calendar.getInstance()), text(R.id.tv_calendar_month_year))
        // With no weather service the header keeps its fallback.
        assertEquals("32°C", text(R.id.tv_weather_temp))
        assertEquals("Dhaka, BD", text(R.id.tv_header_location))
    }

    @Test
    fun theHeaderShowsTheWeatherWhereTheConnectionIs() {
        WebStandIns.start()
        try {
            val calendar = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
            fun shown(id: Int) = calendar.findViewById<TextView>(id).text.toString()
            // The location arrives after start-up, so the test waits for it before reading the
            // temperature and description.
            waitUntil { shown(R.id.tv_header_location) == "Sylhet, BD" }
            assertEquals("27°C", shown(R.id.tv_weather_temp))
            assertEquals("Rainy", shown(R.id.tv_weather_desc))
        } finally {
            WebStandIns.stop()
        }
    }

    @Test
    fun pickingADayShowsItsZodiacSigns() {
        // Clicks forward until the title reads March, which takes at most eleven clicks from any
        // month.
        while (!text(R.id.tv_calendar_month_year).startsWith("March")) click(R.id.btn_next_month)
        val grid = activity.findViewById<GridView>(R.id.grid_calendar_days)
        // The grid can include days from neighbouring months, so both the month and the day are
        // matched.
        val cell = (0 until grid.count).first {
            val day = grid.adapter.getItem(it) as Calendar
            day.get(Calendar.MONTH) == Calendar.MARCH && day.get(Calendar.DAY_OF_MONTH) == 25
        }
        grid.performItemClick(null, cell, cell.toLong())
        // The year is read from the clicked cell, because the March reached may fall in next year.
        val year = (grid.adapter.getItem(cell) as Calendar).get(Calendar.YEAR)
        assertEquals("March 25, $year", text(R.id.tv_header_date))
        // March 25 falls in the Aries span.
        assertEquals("Zodiac: Aries", text(R.id.tv_zodiac_info))
        // 2020 was a Rat year.
        val animals = listOf("Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Sheep", "Monkey", "Rooster", "Dog", "Pig")
        // mod keeps the index in 0..11 for years before 2020 as well; 2019 gives −1 mod 12 = 11,
        // Pig. March always falls after the lunar new year, so the Gregorian year picks the
        // animal.
        assertEquals("Chinese Year: ${animals[(year - 2020).mod(12)]}", text(R.id.tv_chinese_year_info))
    }

    @Test
    fun plannerAddsTicksAndFiltersTasks() {
        // The surrounding spaces are expected to be trimmed from the stored text.
        activity.findViewById<EditText>(R.id.et_task_input).setText("  Buy milk ")
        click(R.id.btn_add_task)
        assertEquals("4 Tasks Today", text(R.id.tv_tasks_header_count))
        assertEquals("Buy milk", taskTexts().last())

        // Ticking the third row's checkbox brings the counts to two completed and two pending.
        activity.findViewById<ViewGroup>(R.id.layout_tasks).getChildAt(2).findViewById<View>(R.id.img_task_status_checkbox).performClick()
        assertEquals("2 Completed • 2 Pending", text(R.id.tv_tasks_header_details))
        click(R.id.btn_filter_completed)
        // Filtered lists keep the order of the full list.
        assertEquals(listOf("UI Design for Smart Toolkit", "Workout"), taskTexts())
        click(R.id.btn_filter_pending)
        assertEquals(listOf("Update App Screens", "Buy milk"), taskTexts())

        activity.findViewById<EditText>(R.id.et_task_input).setText("   ")
        // Input that is only whitespace is rejected after trimming, so the count stays at four.
        click(R.id.btn_add_task)
        assertEquals("Please enter a task", ShadowToast.getTextOfLatestToast())
        assertEquals("4 Tasks Today", text(R.id.tv_tasks_header_count))
    }

    @Test
    fun dateDifferenceCountsBothWaysAndClears() {
        pickDate(R.id.btn_select_start_date, 2024, Calendar.JANUARY, 15)
        pickDate(R.id.btn_select_end_date, 2025, Calendar.MARCH, 1)
        // 2024 is a leap year: Jan 15 2024 to Jan 15 2025 is 366 days, and 45 more to Mar 1 gives
        // 411; 411 / 7 is 58 whole weeks. Feb 15 2025 is 13 months on and Mar 15 is not yet
        // reached, so the result is 13 months and 1 year.
        assertEquals(listOf("411", "58", "13", "1"), results.map { text(it) })
        click(R.id.btn_swap_dates)
        assertEquals("Mar 1, 2025", text(R.id.tv_start_date_value))
        assertEquals("Jan 15, 2024", text(R.id.tv_end_date_value))
        // Swapping reverses the dates but the counts stay the same, so the difference does not
        // depend on their order.
        assertEquals(listOf("411", "58", "13", "1"), results.map { text(it) })
        click(R.id.btn_calc_clear)
        assertEquals("Select Date", text(R.id.tv_end_date_value))
        // Clearing resets the end date label and all four counts.
        assertEquals(listOf("0", "0", "0", "0"), results.map { text(it) })
    }

    @Test
    fun aDayAcrossNewYearIsNoWholeMonthOrYear() {
        pickDate(R.id.btn_select_start_date, 2024, Calendar.DECEMBER, 31)
        pickDate(R.id.btn_select_end_date, 2025, Calendar.JANUARY, 1)
        // Only one day passes, so although both the month and the year fields change, no whole
        // week, month or year has elapsed.
        assertEquals(listOf("1", "0", "0", "0"), results.map { text(it) })
    }
}
