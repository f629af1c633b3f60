/*
 * Checks the unit converter by typing into its input field and reading the result text, which
 * updates as the text changes with no button press. Spinners hold the from and to units, category
 * chips reload both spinners, and the swap button exchanges them. Results are compared as
 * formatted strings, so decimal places are part of each assertion.
 */
package com.quanevo

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitConverterActivityTest {

    private val activity = Robolectric.buildActivity(UnitConverterActivity::class.java).setup().get()

    private fun type(value: String) = activity.findViewById<EditText>(R.id.et_input_val).setText(value)

    private fun spinner(id: Int) = activity.findViewById<Spinner>(id)

    private fun result() = activity.findViewById<TextView>(R.id.tv_result_val).text.toString()

    /**
     * Each chip is a ViewGroup whose first child is its label; first throws NoSuchElementException
     * if no chip has that name.
     */
    private fun tapChip(name: String) {
        val chips = activity.findViewById<LinearLayout>(R.id.layout_category_chips)
        (0 until chips.childCount).map { chips.getChildAt(it) as ViewGroup }
            .first { (it.getChildAt(0) as TextView).text == name }.performClick()
    }

    @Test
    fun convertsBetweenTheChosenUnitsAndSwaps() {
        type("2000")
        assertEquals("Meter (m)", spinner(R.id.spinner_from).selectedItem)
        // The default source unit is Meter, and a whole result such as 2 is shown without
        // decimals.
        assertEquals("2", result())
        spinner(R.id.spinner_to).setSelection(4) // Mile (mi)
        type("2000")
        // The value is typed again after the target unit changes; 2000 m in miles shows six
        // decimals.
        assertEquals("1.242742", result())
        activity.findViewById<View>(R.id.btn_swap_units).performClick()
        assertEquals("Mile (mi)", spinner(R.id.spinner_from).selectedItem)
        // After the swap the input stays 2000 but now means miles: 2000 × 1609.344 = 3218688 m.
        assertEquals("3218688", result())
    }

    @Test
    fun aCategoryChipLoadsItsUnitsAndTemperaturesUseOffsets() {
        tapChip("Temperature")
        assertEquals("Celsius (°C)", spinner(R.id.spinner_from).selectedItem)
        assertEquals("Fahrenheit (°F)", spinner(R.id.spinner_to).selectedItem)
        // 33.8 is what 1 °C gives, and 100 gives 100 × 1.8 + 32 = 212, so an offset is applied as
        // well as a factor.
        assertEquals("33.8", result())
        type("100")
        assertEquals("212", result())
    }

    @Test
    fun anEmptyOrUnfinishedValueShowsZero() {
        // An empty input and a lone minus sign cannot be parsed, and both show "0.00" with two
        // decimals.
        type("")
        assertEquals("0.00", result())
        type("-")
        assertEquals("0.00", result())
    }
}
