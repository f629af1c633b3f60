/*
 * Fills in both names and birthdates on the love-test screen, presses calculate and checks that
 * the scanning card appears. Once the main looper has run 2.4 seconds, it checks the results card
 * with the score, rating, sign pairs, four sub-scores and the share intent. A second test walks
 * the validation order: names are checked before dates, and try again returns to an empty input
 * card.
 */
package com.quanevo

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoveTestActivityTest {

    private val activity = Robolectric.buildActivity(LoveTestActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun calculate() = activity.findViewById<View>(R.id.btn_calculate).performClick()

    /**
     * Opens the date dialog by clicking the field, sets the date on the latest shown
     * DatePickerDialog and confirms it. Idling the main looper lets the confirmation reach the
     * field before the caller asserts. The month is zero-based, as in DatePickerDialog, so 5 means
     * June.
     */
    private fun pickDate(field: Int, year: Int, month: Int, day: Int) {
        activity.findViewById<View>(field).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun twoNamesAndBirthdatesGiveTheScoreRatingAndSubScores() {
        activity.findViewById<EditText>(R.id.et_your_name).setText(" Ann ")
        activity.findViewById<EditText>(R.id.et_partner_name).setText("Bob")
        // 15 June 1995 gives Gemini and the Pig year, and the partner's 30 November 1998 gives
        // Sagittarius and Tiger.
        pickDate(R.id.tv_your_dob, 1995, 5, 15)
        assertEquals("Zodiac: Gemini ♊ | Chinese: Pig 🐷", text(R.id.tv_your_zodiac_computed))
        pickDate(R.id.tv_partner_dob, 1998, 10, 30)

        calculate()
        assertTrue(visible(R.id.card_scanning))
        // Advancing the main looper by 2400 ms of simulated time is enough for the scanning card
        // to give way to the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertTrue(visible(R.id.card_results) && !visible(R.id.card_scanning))
        assertEquals("76%", text(R.id.tv_score_percentage))
        assertEquals("Deep Affection 💞", text(R.id.tv_love_status))
        assertEquals("Western Zodiac: Gemini ♊ + Sagittarius ♐", text(R.id.tv_match_zodiac))
        assertEquals("Chinese Animal: Pig 🐷 + Tiger 🐯", text(R.id.tv_match_chinese))
        assertEquals(listOf("69%", "99%", "72%", "67%"), listOf(R.id.tv_romantic_val, R.id.tv_trust_val, R.id.tv_comm_val, R.id.tv_stability_val).map { text(it) })

        activity.findViewById<View>(R.id.btn_share).performClick()
        // The share button starts a chooser, so the text intent is read from the EXTRA_INTENT it
        // wraps. The name entered as " Ann " appears trimmed as "Ann".
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Ann and Bob share a cosmic compatibility index of 76%!"))
    }

    @Test
    fun namesAndDatesAreBothNeededAndTryAgainClearsTheTest() {
        calculate()
        assertEquals("Please enter both names first!", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.et_your_name).setText("Ann")
        activity.findViewById<EditText>(R.id.et_partner_name).setText("Bob")
        pickDate(R.id.tv_your_dob, 1995, 5, 15)
        calculate()
        assertEquals("Please select birthdates for both partners!", ShadowToast.getTextOfLatestToast())
        assertTrue(visible(R.id.card_inputs) && !visible(R.id.card_scanning))

        pickDate(R.id.tv_partner_dob, 1998, 10, 30)
        calculate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        activity.findViewById<View>(R.id.btn_try_again).performClick()
        assertTrue(visible(R.id.card_inputs) && !visible(R.id.card_results))
        assertEquals("", text(R.id.et_your_name))
        calculate()
        assertEquals("Please enter both names first!", ShadowToast.getTextOfLatestToast())
    }
}
