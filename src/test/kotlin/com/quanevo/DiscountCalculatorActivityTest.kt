package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiscountCalculatorActivityTest {

    private val activity = Robolectric.buildActivity(DiscountCalculatorActivity::class.java).setup().get()

    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun resultShown() = activity.findViewById<View>(R.id.card_result).visibility == View.VISIBLE

    @Test
    fun twentyPercentOffShowsTheFinalPriceAndSavings() {
        type(R.id.et_original_price, "1500")
        tap(R.id.btn_chip_20)
        assertEquals("Final Price: $1200.00", text(R.id.tv_final_price))
        assertEquals("You save: $300.00", text(R.id.tv_savings))
        assertEquals("$1500.00", text(R.id.tv_breakdown_original))
        assertEquals("-$300.00", text(R.id.tv_breakdown_discount))
        assertEquals(true, resultShown())
    }

    @Test
    fun copyShareAndReset() {
        type(R.id.et_original_price, "1500")
        tap(R.id.btn_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Final Price: $1200.00\nYou save: $300.00", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Result copied", ShadowToast.getTextOfLatestToast())

        tap(R.id.btn_share)
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(
            "Final Price: $1200.00\nYou save: $300.00\nOriginal Price: $1500.00\nTotal Discount: -$300.00\nTax Amount: ",
            shared.getStringExtra(Intent.EXTRA_TEXT)
        )

        tap(R.id.btn_reset)
        assertEquals("", text(R.id.et_original_price))
        assertEquals("20", text(R.id.et_discount))
        assertEquals(false, resultShown())
        assertEquals("Fields reset to default", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun additionalDiscountCompoundsAndTaxIsAddedAfter() {
        type(R.id.et_original_price, "100")
        activity.findViewById<CompoundButton>(R.id.switch_additional).isChecked = true
        activity.findViewById<CompoundButton>(R.id.switch_tax).isChecked = true
        assertEquals("Final Price: $77.76", text(R.id.tv_final_price))
        assertEquals("You save: $28.00", text(R.id.tv_savings))
        assertEquals("+$5.76 (8.0%)", text(R.id.tv_breakdown_tax))
    }

    @Test
    fun anEmptyPriceOrADiscountOver100HidesTheResult() {
        type(R.id.et_original_price, "")
        assertEquals(false, resultShown())
        type(R.id.et_original_price, "1500")
        assertEquals(true, resultShown())
        type(R.id.et_discount, "150")
        assertEquals(false, resultShown())
    }

    @Test
    fun anAdditionalDiscountOver100HidesTheResult() {
        type(R.id.et_original_price, "100")
        activity.findViewById<CompoundButton>(R.id.switch_additional).isChecked = true
        type(R.id.et_additional_discount, "150")
        assertEquals(false, resultShown())
    }
}
