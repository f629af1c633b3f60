/*
 * Drives the leap-year screen through its year field and check button under Robolectric. It then
 * reads back the verdict, the previous leap year and the next five leap years from their text
 * views. An empty field is expected to raise a toast instead.
 */
package com.quanevo

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LeapYearActivityTest {

    private val activity = Robolectric.buildActivity(LeapYearActivity::class.java).setup().get()

    private fun check(year: String) {
        activity.findViewById<EditText>(R.id.et_year).setText(year)
        activity.findViewById<android.view.View>(R.id.btn_check).performClick()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun checkingAYearShowsTheVerdictAndTheLeapYearsAround() {
        check("2024")
        assertEquals("2024 IS a Leap Year!", text(R.id.tv_result_title))
        assertEquals("2020", text(R.id.tv_prev_leap))
        assertEquals("2028, 2032, 2036, 2040, 2044", text(R.id.tv_next_leaps))
    }

    @Test
    fun centuriesAreLeapOnlyWhenDivisibleBy400() {
        // 1900 divides by 4 and by 100 but not by 400, so it is not leap. The leap years around it
        // are still found by stepping in fours, giving 1896 before it and 1904 to 1920 after it.
        check("1900")
        assertEquals("1900 is NOT a Leap Year", text(R.id.tv_result_title))
        assertEquals("1896", text(R.id.tv_prev_leap))
        assertEquals("1904, 1908, 1912, 1916, 1920", text(R.id.tv_next_leaps))
        check("2000")
        assertEquals("2000 IS a Leap Year!", text(R.id.tv_result_title))
    }

    @Test
    fun anEmptyFieldAsksForAYear() {
        check("")
        assertEquals("Please enter a year", ShadowToast.getTextOfLatestToast())
    }
}
