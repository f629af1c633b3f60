/*
 * Drives the BMI screen through its two seek bars, its step and unit buttons and the calculate
 * button, then reads back the labels it fills in. Each test builds a fresh resumed activity, so
 * slider positions and units start from the layout's defaults. The readings imply that progress
 * zero is 120 cm and 30 kg, with one unit per step.
 */
package com.quanevo

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BmiCalculatorActivityTest {

    private val activity = Robolectric.buildActivity(BmiCalculatorActivity::class.java).setup().get()

    /**
     * Setting progress from code still notifies the bar's change listener, with fromUser set to
     * false.
     */
    private fun slide(id: Int, progress: Int) { activity.findViewById<SeekBar>(id).progress = progress }

    private fun tap(id: Int, times: Int = 1) = repeat(times) { activity.findViewById<View>(id).performClick() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun heightAndWeightGiveTheBmiCategoryAndIdealRange() {
        slide(R.id.sb_height, 50)
        slide(R.id.sb_weight, 35)
        tap(R.id.btn_calculate)
        assertEquals("170 cm", text(R.id.tv_height_label))
        assertEquals("65 kg", text(R.id.tv_weight_label))
        // 65 / 1.70² = 65 / 2.89 ≈ 22.49, shown as 22.5; the ideal range is 18.5 × 2.89 ≈ 53.47
        // and 24.9 × 2.89 ≈ 71.96.
        assertEquals("22.5", text(R.id.tv_bmi_score))
        assertEquals("Normal", text(R.id.tv_bmi_category))
        assertEquals("Healthy!", text(R.id.tv_healthy_status_title))
        assertEquals("53.5 - 72.0 kg", text(R.id.tv_ideal_weight_range))
    }

    @Test
    fun switchingUnitsConvertsTheReadings() {
        slide(R.id.sb_height, 50)
        slide(R.id.sb_weight, 35)
        // No calculate tap comes before the score check below, so the sliders or the unit switch
        // must refresh the score.
        tap(R.id.btn_unit_imperial)
        assertEquals("5 ft 6 in", text(R.id.tv_height_label))
        assertEquals("143 lbs", text(R.id.tv_weight_label))
        // 170 cm is 66.9 in, cut to 66, and 65 kg is 143.3 lbs, cut to 143; 703 × 143 / 66² ≈
        // 23.08, and 18.5 and 24.9 times 66² / 703 give about 114.63 and 154.29.
        assertEquals("23.1", text(R.id.tv_bmi_score))
        assertEquals("114.6 - 154.3 lbs", text(R.id.tv_ideal_weight_range))
        // Back to metric truncates: 66 in is 167 cm, 143 lbs is 64 kg.
        tap(R.id.btn_unit_metric)
        assertEquals("167 cm", text(R.id.tv_height_label))
        assertEquals("64 kg", text(R.id.tv_weight_label))
    }

    @Test
    fun theStepButtonsStopAtTheEndsOfTheScales() {
        slide(R.id.sb_height, 1)
        // Progress 1 is 121 cm, so three decrements would reach 118 but stop at 120; the 200
        // increments likewise stop at 150 kg.
        tap(R.id.btn_height_dec, 3)
        tap(R.id.btn_weight_inc, 200)
        tap(R.id.btn_calculate)
        assertEquals("120 cm", text(R.id.tv_height_label))
        assertEquals("150 kg", text(R.id.tv_weight_label))
        // 150 / 1.2² ≈ 104.17.
        assertEquals("104.2", text(R.id.tv_bmi_score))
        assertEquals("Obese!", text(R.id.tv_healthy_status_title))
        slide(R.id.sb_height, 100)
        tap(R.id.btn_weight_dec, 200)
        tap(R.id.btn_calculate)
        // Progress 100 gives 220 cm, and the weight floor is 30 kg: 30 / 2.2² ≈ 6.2.
        assertEquals("6.2", text(R.id.tv_bmi_score))
        assertEquals("Underweight", text(R.id.tv_bmi_category))
    }
}
