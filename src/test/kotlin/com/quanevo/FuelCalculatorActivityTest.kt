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
class FuelCalculatorActivityTest {

    private val activity = Robolectric.buildActivity(FuelCalculatorActivity::class.java).setup().get()

    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun trip() {
        type(R.id.et_distance, "250")
        type(R.id.et_efficiency, "8")
        type(R.id.et_price, "1.5")
        activity.findViewById<CompoundButton>(R.id.switch_split).isChecked = true
        type(R.id.et_passengers, "3")
    }

    @Test
    fun aTripGivesTheFuelTheCostAndTheShareEach() {
        trip()
        assertEquals("Total Cost: $30.00", text(R.id.tv_total_cost))
        assertEquals("Fuel Needed: 20.00 L", text(R.id.tv_total_fuel))
        assertEquals("Cost per Passenger: $10.00", text(R.id.tv_split_cost))
    }

    @Test
    fun copyShareAndReset() {
        trip()
        tap(R.id.btn_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(
            "Total Cost: $30.00\nFuel Needed: 20.00 L\nCost per Passenger: $10.00",
            clipboard.primaryClip!!.getItemAt(0).text
        )
        tap(R.id.btn_share)
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(
            "Trip Summary:\nTotal Cost: $30.00\nFuel Needed: 20.00 L\nCost per Passenger: $10.00\nDistance Covered: 250 km",
            shared.getStringExtra(Intent.EXTRA_TEXT)
        )
        tap(R.id.btn_reset)
        assertEquals("100.0", text(R.id.et_distance))
        assertEquals(false, shown(R.id.card_result))
        assertEquals("Fields reset to default", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imperialConvertsTheFieldsAndWorksInGallons() {
        tap(R.id.btn_unit_imperial)
        assertEquals("Distance (miles)", text(R.id.tv_label_distance))
        assertEquals("62.1", text(R.id.et_distance))
        assertEquals("29.4", text(R.id.et_efficiency))
        assertEquals("5.68", text(R.id.et_price))
        assertEquals("Fuel Needed: 2.11 gal", text(R.id.tv_total_fuel))
        assertEquals("Total Cost: $12.00", text(R.id.tv_total_cost))
    }

    @Test
    fun emptyOrZeroFieldsHideTheResult() {
        trip()
        type(R.id.et_passengers, "0")
        assertEquals(false, shown(R.id.tv_split_cost))
        type(R.id.et_efficiency, "0")
        assertEquals(false, shown(R.id.card_result))
        type(R.id.et_distance, "")
        assertEquals(false, shown(R.id.card_result))
        // The step buttons start an empty field from its minimum.
        tap(R.id.btn_distance_inc)
        assertEquals("11", text(R.id.et_distance))
    }

    @Test
    fun imperialStaysImperialAfterARotation() {
        val controller = Robolectric.buildActivity(FuelCalculatorActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btn_unit_imperial).performClick()
        val rotated = controller.recreate().get()
        assertEquals("Distance (miles)", rotated.findViewById<TextView>(R.id.tv_label_distance).text.toString())
        assertEquals("Fuel Needed: 2.11 gal", rotated.findViewById<TextView>(R.id.tv_total_fuel).text.toString())
    }
}
