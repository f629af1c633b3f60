/*
 * Checks InterestCalculatorActivity's live results: each edit of principal, rate, period, mode or
 * frequency updates the result card with no calculate step. Results are read as text and compared
 * with values worked out alongside. The tests cover simple and compound interest, copy, share,
 * reset, conversion between years and months, and input that hides the card.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InterestCalculatorActivityTest {

    private val activity = Robolectric.buildActivity(InterestCalculatorActivity::class.java).setup().get()

    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun resultShown() = activity.findViewById<View>(R.id.card_result).visibility == View.VISIBLE

    private fun enter(principal: String, rate: String, period: String) {
        type(R.id.et_principal, principal)
        type(R.id.et_rate, rate)
        type(R.id.et_period, period)
    }

    @Test
    fun simpleAndCompoundInterest() {
        enter("1000", "5", "2")
        // Simple interest: 1000 × 5% × 2 = 100.
        assertEquals("Total Balance: $1100.00", text(R.id.tv_total_balance))
        assertEquals("Interest Earned: $100.00", text(R.id.tv_total_interest))
        tap(R.id.btn_mode_compound)
        activity.findViewById<Spinner>(R.id.spinner_compound_frequency).setSelection(3) // Monthly
        type(R.id.et_period, "1")
        // Monthly compounding for one year: 1000 × (1 + 0.05/12)^12 = 1051.16.
        assertEquals("Total Balance: $1051.16", text(R.id.tv_total_balance))
        assertEquals("$51.16", text(R.id.tv_breakdown_interest))
    }

    @Test
    fun copyShareAndReset() {
        enter("1000", "5", "2")
        tap(R.id.btn_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the two result lines joined by a newline.
        assertEquals("Total Balance: $1100.00\nInterest Earned: $100.00", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Result copied", ShadowToast.getTextOfLatestToast())
        tap(R.id.btn_share)
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(
            "Trip / Interest Summary (Simple Interest):\nTotal Balance: $1100.00\nInterest Earned: $100.00\n" +
                "Principal: 1000\nRate: 5% per year\nPeriod: 2 Years",
            shared.getStringExtra(Intent.EXTRA_TEXT)
        )
        tap(R.id.btn_reset)
        assertEquals("1000.00", text(R.id.et_principal))
        assertEquals(false, resultShown())
    }

    @Test
    fun monthsAreConvertedAndCountAsTwelfthsOfAYear() {
        enter("1000", "5", "1.5")
        tap(R.id.btn_period_months)
        // Switching to months converts 1.5 years to 18. Interest is unchanged at 1000 × 5% × 18/12
        // = 75.
        assertEquals("18", text(R.id.et_period))
        assertEquals("Interest Earned: $75.00", text(R.id.tv_total_interest))
        tap(R.id.btn_period_years)
        // Switching back gives 18 / 12 = 1.5 years.
        assertEquals("1.5", text(R.id.et_period))
    }

    @Test
    fun anEmptyOrNegativeFieldHidesTheResult() {
        enter("1000", "", "2")
        // An empty rate leaves no result to show.
        assertEquals(false, resultShown())
        enter("-5", "5", "2")
        // A negative principal also keeps the card hidden.
        assertEquals(false, resultShown())
    }
}
