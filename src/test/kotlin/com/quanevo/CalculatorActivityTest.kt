/*
 * Presses the calculator's buttons in order and checks the expression line, the live preview line
 * and any toast. After equals, the result replaces the expression so later presses can build on
 * it, and the preview echoes the finished expression followed by "=". The tests cover operator
 * precedence, percent, a replaced operator, scientific functions, error messages and a result
 * shown in exponent form.
 */
package com.quanevo

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    private val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    /**
     * Clicks run synchronously in the order given, so each sequence of ids is one typed
     * expression.
     */
    private fun press(vararg ids: Int) = ids.forEach { activity.findViewById<View>(it).performClick() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun equalsShowsTheResultInPlaceOfTheExpression() {
        press(R.id.btn_7, R.id.btn_multiply, R.id.btn_6)
        // The preview is computed while typing, before equals is pressed.
        assertEquals("42", text(R.id.tv_result_preview))
        press(R.id.btn_equals)
        assertEquals("42", text(R.id.tv_expression))
        assertEquals("7 × 6 =", text(R.id.tv_result_preview))
    }

    @Test
    fun theScientificPanelOpensAndItsFunctionsCount() {
        press(R.id.btn_toggle_scientific)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_scientific).visibility)
        // √9 + 2³ = 3 + 8 = 11; the scientific buttons are pressed only after the panel is
        // visible.
        press(R.id.btn_sqrt, R.id.btn_9, R.id.btn_add, R.id.btn_2, R.id.btn_pow, R.id.btn_3, R.id.btn_equals)
        assertEquals("11", text(R.id.tv_expression))
    }

    @Test
    fun precedencePercentAndAReplacedOperator() {
        // 2 + 3 × 4: the + typed after × replaces it, then × again.
        press(R.id.btn_2, R.id.btn_add, R.id.btn_3, R.id.btn_add, R.id.btn_multiply, R.id.btn_4)
        assertEquals("2 + 3 × 4", text(R.id.tv_expression))
        press(R.id.btn_equals)
        assertEquals("14", text(R.id.tv_expression))
        press(R.id.btn_clear, R.id.btn_5, R.id.btn_0, R.id.btn_add, R.id.btn_1, R.id.btn_0, R.id.btn_percent, R.id.btn_equals)
        // Percent turns the 10 into 0.1 here, so 50 + 0.1 = 50.1, not 50 plus ten percent of 50.
        assertEquals("50.1", text(R.id.tv_expression))
    }

    @Test
    fun errorsShowTheirMessage() {
        press(R.id.btn_8, R.id.btn_divide, R.id.btn_0, R.id.btn_equals)
        assertEquals("Invalid Expression", ShadowToast.getTextOfLatestToast())
        // A failed evaluation leaves the typed expression in place.
        assertEquals("8 ÷ 0", text(R.id.tv_expression))
        press(R.id.btn_clear, R.id.btn_log, R.id.btn_subtract, R.id.btn_1, R.id.btn_equals)
        // log of −1 parses but has no real value, so its message differs from the one for division
        // by zero above.
        assertEquals("Math Error", ShadowToast.getTextOfLatestToast())
        // An empty expression gives nothing to evaluate.
        press(R.id.btn_clear, R.id.btn_equals)
        assertEquals("", text(R.id.tv_expression))
        assertEquals("0", text(R.id.tv_result_preview))
    }

    @Test
    fun aDigitNextToPiMultiplies() {
        press(R.id.btn_toggle_scientific, R.id.btn_2, R.id.btn_pi, R.id.btn_equals)
        // 2 × π = 6.2831853…, shown rounded to eight decimals.
        assertEquals("6.28318531", text(R.id.tv_expression))
    }

    @Test
    fun aResultShownWithAnExponentCanBeCalculatedOn() {
        press(R.id.btn_1, R.id.btn_divide, R.id.btn_1, R.id.btn_0, R.id.btn_0, R.id.btn_0, R.id.btn_0, R.id.btn_0, R.id.btn_equals)
        // 1 / 100000 is shown in exponent form with six decimals in the mantissa.
        assertEquals("1.000000e-05", text(R.id.tv_expression))
        press(R.id.btn_multiply, R.id.btn_1, R.id.btn_0, R.id.btn_equals)
        // The exponent text is read back as 1e-5, so 1e-5 × 10 = 0.0001, shown in plain form.
        assertEquals("0.0001", text(R.id.tv_expression))
    }
}
