/*
 * Drives the age calculator screen through its own views, the way a user would. The date dialog is
 * filled in through its three number pickers, the calculate button is tapped, and the result texts
 * are read back. JUnit builds a new instance for each test, so each test gets a freshly set-up
 * activity. calculate() fixes the birth date at 15 January 2000 and the target date at 20 March
 * 2024, and every expected value below depends on those two dates.
 */
package com.quanevo

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AgeCalculatorActivityTest {

    /**
     * setup() takes the activity through create, start and resume before any view is looked up.
     */
    private val activity = Robolectric.buildActivity(AgeCalculatorActivity::class.java).setup().get()

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Opens the date dialog from the given button and sets the date in it. */
    private fun pick(button: Int, year: Int, month: Int, day: Int) {
        tap(button)
        // The dialog that the tap just opened is the latest one, so its pickers are the ones set
        // here.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<NumberPicker>(R.id.picker_year).value = year
        dialog.findViewById<NumberPicker>(R.id.picker_month).value = month
        dialog.findViewById<NumberPicker>(R.id.picker_day).value = day
        dialog.findViewById<View>(R.id.btn_dialog_set).performClick()
    }

    private fun calculate() {
        // The month pickers count from zero, so 0 is January and 2 is March, as the labels checked
        // at 50 and 51 show.
        pick(R.id.btn_select_dob, 2000, 0, 15)
        pick(R.id.btn_select_today, 2024, 2, 20)
        tap(R.id.btn_calculate)
    }

    @Test
    fun theAgeAndTotalsAreCountedToTheTargetDate() {
        calculate()
        assertEquals("January 15, 2000", text(R.id.btn_select_dob))
        assertEquals("March 20, 2024", text(R.id.btn_select_today))
        assertEquals("24 Years", text(R.id.tv_years_result))
        assertEquals("2 Months and 5 Days", text(R.id.tv_months_days_result))
        // From 20 March 2024 it is 9 months to 20 December and 26 more days to 15 January 2025,
        // which is a Wednesday.
        assertEquals("Next birthday in 9 Months, 26 Days (Wednesday)", text(R.id.tv_next_birthday_countdown))
        assertEquals("290", text(R.id.tv_stat_months))
        // The 8,831 days are 24 years of 365 days, plus the 6 leap days from 2000 to 2020, plus
        // the 65 days from 15 January to 20 March 2024, a span that includes 29 February. 24 × 12
        // + 2 gives the 290 months, and 8,831 × 86,400 gives the seconds.
        assertEquals("8,831", text(R.id.tv_stat_days))
        assertEquals("762,998,400", text(R.id.tv_stat_seconds))
    }

    @Test
    fun theResultCardIsSharedAsAPng() {
        clearFileProviderCache()
        calculate()
        // Runs pending main-looper work first, because the saved PNG must have the card's laid-out
        // width and height.
        shadowOf(Looper.getMainLooper()).idle()
        tap(R.id.btn_share_result)
        // The share goes out through a chooser, so the real send intent sits inside EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", shared.type)
        assertEquals(
            Uri.parse("content://com.quanevo.fileprovider/shared_images/age_result.png"),
            shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        )
        val png = BitmapFactory.decodeFile(File(activity.cacheDir, "shared_images/age_result.png").path)
        val card = activity.findViewById<View>(R.id.card_result_summary)
        assertTrue(card.width > 0)
        assertEquals(card.width, png.width)
        assertEquals(card.height, png.height)
    }

    @Test
    fun aMissingOrLaterBirthDateIsRefused() {
        // Calculating before any date is picked must stop at the missing birth date.
        tap(R.id.btn_calculate)
        assertEquals("Please select your Date of Birth", ShadowToast.getTextOfLatestToast())
        pick(R.id.btn_select_dob, 2030, 0, 1)
        pick(R.id.btn_select_today, 2024, 0, 1)
        tap(R.id.btn_calculate)
        assertEquals("Date of Birth cannot be after Target Date", ShadowToast.getTextOfLatestToast())
        // A refused calculation leaves the result card hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_result_summary).visibility)
    }
}
