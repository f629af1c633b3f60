/*
 * Runs a BMI calculator screen in which height and weight are stored as SeekBar progress, measured
 * as an offset from a minimum that depends on the unit. Switching units converts the current
 * values, then resets the bar ranges and tick labels. calculateBmi reads both bars and computes
 * BMI in the active unit. displayBmiResult then picks a category and updates the gauge, advice
 * text, ideal weight range, scale pointer and category labels. Moving a bar only changes its
 * label, so BMI is recomputed only at startup, on a unit switch or when Calculate is pressed.
 * isMetric survives recreation through the saved-state Bundle.
 */
package com.quanevo

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.util.Locale

class BmiCalculatorActivity : AppCompatActivity() {

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView

    // Unit selectors
    private lateinit var btnUnitMetric: TextView
    private lateinit var btnUnitImperial: TextView

    // Gender selectors
    private lateinit var cardGenderMale: MaterialCardView
    private lateinit var ivMaleCheck: ImageView
    private lateinit var ivMaleIcon: ImageView
    private lateinit var tvMaleLabel: TextView
    private lateinit var cardGenderFemale: MaterialCardView
    private lateinit var ivFemaleCheck: ImageView
    private lateinit var ivFemaleIcon: ImageView
    private lateinit var tvFemaleLabel: TextView

    // Gauge & Result
    private lateinit var bmiGauge: BmiGaugeView
    private lateinit var tvBmiScore: TextView
    private lateinit var tvBmiCategory: TextView
    private lateinit var ivHealthyStatusShield: ImageView
    private lateinit var tvHealthyStatusTitle: TextView
    private lateinit var tvBmiAdvice: TextView
    private lateinit var tvIdealWeightRange: TextView

    // Scales
    private lateinit var tvHeightLabel: TextView
    private lateinit var btnHeightDec: MaterialButton
    private lateinit var sbHeight: SeekBar
    private lateinit var btnHeightInc: MaterialButton
    private lateinit var layoutHeightTicks: LinearLayout

    private lateinit var tvWeightLabel: TextView
    private lateinit var btnWeightDec: MaterialButton
    private lateinit var sbWeight: SeekBar
    private lateinit var btnWeightInc: MaterialButton
    private lateinit var layoutWeightTicks: LinearLayout

    // Action
    private lateinit var btnCalculate: MaterialButton

    // BMI Category Scale Elements
    private lateinit var cardScaleContainer: MaterialCardView
    private lateinit var scalePointer: View
    private lateinit var tvCatUnderweight: TextView
    private lateinit var tvCatNormal: TextView
    private lateinit var tvCatOverweight: TextView
    private lateinit var tvCatObese: TextView

    // State
    private var isMetric: Boolean = true
    /**
     * In this class it is read only by selectGender's styling, and the BMI math never uses it.
     */
    private var isMale: Boolean = true

    // Scale bounds
    private val heightMinCm = 120
    private val heightMaxCm = 220
    private val heightMinIn = 36  // 3 feet
    private val heightMaxIn = 96  // 8 feet

    /**
     * Weight gives 0..120 progress in kg and 0..290 progress in lbs, one progress step per kg or
     * lb.
     */
    private val weightMinKg = 30
    private val weightMaxKg = 150
    private val weightMinLbs = 60
    private val weightMaxLbs = 350

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bmi_calculator)

        // Defaults to metric on a fresh start, and is read before updateUnitLayouts so the bar
        // ranges match the restored unit.
        isMetric = savedInstanceState?.getBoolean("is_metric", true) ?: true
        // Must run first, because every view field is lateinit and touching one before assignment
        // throws UninitializedPropertyAccessException.
        initViews()
        setupListeners()
        applyThemeColors()

        // Initial Display Setup
        selectGender(true)
        // Sets the bar maxima before calculateBmi reads progress, so the progress is read against
        // the current unit's range.
        updateUnitLayouts()
        // Computes the first result from whatever progress the bars hold at this point.
        calculateBmi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate.
        outState.putBoolean("is_metric", isMetric)
    }

    private fun initViews() {
        appBarLayout = findViewById(R.id.appbar_layout)
        com.quanevo.StatusBarUtil.applyStatusBarPadding(appBarLayout)
        com.quanevo.StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        btnUnitMetric = findViewById(R.id.btn_unit_metric)
        btnUnitImperial = findViewById(R.id.btn_unit_imperial)

        cardGenderMale = findViewById(R.id.card_gender_male)
        ivMaleCheck = findViewById(R.id.iv_male_check)
        ivMaleIcon = findViewById(R.id.iv_male_icon)
        tvMaleLabel = findViewById(R.id.tv_male_label)
        cardGenderFemale = findViewById(R.id.card_gender_female)
        ivFemaleCheck = findViewById(R.id.iv_female_check)
        ivFemaleIcon = findViewById(R.id.iv_female_icon)
        tvFemaleLabel = findViewById(R.id.tv_female_label)

        bmiGauge = findViewById(R.id.bmi_gauge)
        tvBmiScore = findViewById(R.id.tv_bmi_score)
        tvBmiCategory = findViewById(R.id.tv_bmi_category)
        ivHealthyStatusShield = findViewById(R.id.iv_healthy_status_shield)
        tvHealthyStatusTitle = findViewById(R.id.tv_healthy_status_title)
        tvBmiAdvice = findViewById(R.id.tv_bmi_advice)
        tvIdealWeightRange = findViewById(R.id.tv_ideal_weight_range)

        tvHeightLabel = findViewById(R.id.tv_height_label)
        btnHeightDec = findViewById(R.id.btn_height_dec)
        sbHeight = findViewById(R.id.sb_height)
        btnHeightInc = findViewById(R.id.btn_height_inc)
        layoutHeightTicks = findViewById(R.id.layout_height_ticks)

        tvWeightLabel = findViewById(R.id.tv_weight_label)
        btnWeightDec = findViewById(R.id.btn_weight_dec)
        sbWeight = findViewById(R.id.sb_weight)
        btnWeightInc = findViewById(R.id.btn_weight_inc)
        layoutWeightTicks = findViewById(R.id.layout_weight_ticks)

        btnCalculate = findViewById(R.id.btn_calculate)

        cardScaleContainer = findViewById(R.id.card_scale_container)
        scalePointer = findViewById(R.id.scale_pointer)
        tvCatUnderweight = findViewById(R.id.tv_cat_underweight)
        tvCatNormal = findViewById(R.id.tv_cat_normal)
        tvCatOverweight = findViewById(R.id.tv_cat_overweight)
        tvCatObese = findViewById(R.id.tv_cat_obese)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Units Toggle
        btnUnitMetric.setOnClickListener {
            if (!isMetric) {
                isMetric = true
                convertUnitsToMetric()
                updateUnitLayouts()
                calculateBmi()
            }
        }

        btnUnitImperial.setOnClickListener {
            if (isMetric) {
                isMetric = false
                convertUnitsToImperial()
                updateUnitLayouts()
                calculateBmi()
            }
        }

        // Gender Toggle
        cardGenderMale.setOnClickListener { selectGender(true) }
        cardGenderFemale.setOnClickListener { selectGender(false) }

        // Height & Weight SeekBar listener with live text updates
        sbHeight.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only the label follows the bar, and BMI waits for the Calculate button.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateHeightLabel(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        sbWeight.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateWeightLabel(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Increment / Decrement Buttons
        btnHeightDec.setOnClickListener {
            // One tap moves one step, which is 1 cm, 1 in, 1 kg or 1 lb depending on the unit.
            // Setting progress triggers the listener, so the label updates too.
            sbHeight.progress = (sbHeight.progress - 1).coerceAtLeast(0)
        }
        btnHeightInc.setOnClickListener {
            sbHeight.progress = (sbHeight.progress + 1).coerceAtMost(sbHeight.max)
        }
        btnWeightDec.setOnClickListener {
            sbWeight.progress = (sbWeight.progress - 1).coerceAtLeast(0)
        }
        btnWeightInc.setOnClickListener {
            sbWeight.progress = (sbWeight.progress + 1).coerceAtMost(sbWeight.max)
        }

        // Calculate Button
        btnCalculate.setOnClickListener { calculateBmi() }
    }

    /**
     * Each branch styles both cards, so the result does not depend on the earlier selection and
     * calling it twice with the same value is harmless.
     */
    private fun selectGender(male: Boolean) {
        isMale = male
        if (isMale) {
            // Select Male
            cardGenderMale.setCardBackgroundColor(Color.parseColor("#EFF6FF"))
            cardGenderMale.strokeColor = Color.parseColor("#3B82F6")
            ivMaleCheck.visibility = View.VISIBLE
            ivMaleIcon.alpha = 1.0f
            tvMaleLabel.setTextColor(Color.parseColor("#2563EB"))
            tvMaleLabel.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)

            // Deselect Female
            cardGenderFemale.setCardBackgroundColor(Color.WHITE)
            cardGenderFemale.strokeColor = Color.parseColor("#E2E8F0")
            ivFemaleCheck.visibility = View.GONE
            ivFemaleIcon.alpha = 0.5f
            tvFemaleLabel.setTextColor(Color.parseColor("#64748B"))
            tvFemaleLabel.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        } else {
            // Select Female
            cardGenderFemale.setCardBackgroundColor(Color.parseColor("#FDF2F8"))
            cardGenderFemale.strokeColor = Color.parseColor("#EC4899")
            ivFemaleCheck.visibility = View.VISIBLE
            ivFemaleIcon.alpha = 1.0f
            tvFemaleLabel.setTextColor(Color.parseColor("#DB2777"))
            tvFemaleLabel.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)

            // Deselect Male
            cardGenderMale.setCardBackgroundColor(Color.WHITE)
            cardGenderMale.strokeColor = Color.parseColor("#E2E8F0")
            ivMaleCheck.visibility = View.GONE
            ivMaleIcon.alpha = 0.5f
            tvMaleLabel.setTextColor(Color.parseColor("#64748B"))
            tvMaleLabel.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
    }

    /**
     * Styles the active unit tab, sets each bar's max to its range span and rewrites the tick
     * labels under the bars.
     */
    private fun updateUnitLayouts() {
        if (isMetric) {
            // Toggle Buttons
            btnUnitMetric.setBackgroundResource(R.drawable.bg_bmi_tab_selected)
            btnUnitMetric.setTextColor(Color.WHITE)
            btnUnitMetric.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)

            btnUnitImperial.setBackgroundResource(android.R.color.transparent)
            btnUnitImperial.setTextColor(Color.parseColor("#64748B"))
            btnUnitImperial.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

            // Set SeekBar parameters
            sbHeight.max = heightMaxCm - heightMinCm
            sbWeight.max = weightMaxKg - weightMinKg

            // Ticks
            setTicksText(layoutHeightTicks, listOf("120", "140", "160", "180", "200", "220"))
            // The multiplication runs before the integer division, so the ticks read 30, 47, 64,
            // 81, 98, 115, 132 and 150. For example, i = 1 gives 30 + 120 / 7 = 30 + 17.
            setTicksText(layoutWeightTicks, List(8) { i -> (weightMinKg + i * (weightMaxKg - weightMinKg) / 7).toString() })
        } else {
            // Toggle Buttons
            btnUnitImperial.setBackgroundResource(R.drawable.bg_bmi_tab_selected)
            btnUnitImperial.setTextColor(Color.WHITE)
            btnUnitImperial.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)

            btnUnitMetric.setBackgroundResource(android.R.color.transparent)
            btnUnitMetric.setTextColor(Color.parseColor("#64748B"))
            btnUnitMetric.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

            // Set SeekBar parameters
            sbHeight.max = heightMaxIn - heightMinIn
            sbWeight.max = weightMaxLbs - weightMinLbs

            // Ticks
            setTicksText(layoutHeightTicks, listOf("3 ft", "4 ft", "5 ft", "6 ft", "7 ft", "8 ft"))
            // These are fixed 40 lb steps from 60 to 340, while the bar itself reaches 350.
            setTicksText(layoutWeightTicks, listOf("60", "100", "140", "180", "220", "260", "300", "340"))
        }
    }

    /**
     * Matches values to children by index. A non-TextView child still uses up its index, children
     * past the end of the list keep their old text and extra values are ignored.
     */
    private fun setTicksText(container: LinearLayout, values: List<String>) {
        val count = container.childCount
        for (i in 0 until count) {
            val child = container.getChildAt(i)
            if (child is TextView && i < values.size) {
                child.text = values[i]
            }
        }
    }

    /**
     * Builds the imperial label with integer division and remainder. For example, progress 33
     * gives 36 + 33 = 69 in, shown as "5 ft 9 in".
     */
    private fun updateHeightLabel(progress: Int) {
        if (isMetric) {
            val heightCm = heightMinCm + progress
            tvHeightLabel.text = "$heightCm cm"
        } else {
            val heightIn = heightMinIn + progress
            val ft = heightIn / 12
            val inches = heightIn % 12
            tvHeightLabel.text = "$ft ft $inches in"
        }
    }

    private fun updateWeightLabel(progress: Int) {
        if (isMetric) {
            val weightKg = weightMinKg + progress
            tvWeightLabel.text = "$weightKg kg"
        } else {
            val weightLbs = weightMinLbs + progress
            tvWeightLabel.text = "$weightLbs lbs"
        }
    }

    /**
     * Each bar's max is set before its progress, so the new progress is not clamped by the old
     * unit's max; metric progress can reach 100, but the imperial max is only 60. toInt()
     * truncates, so 69 in * 2.54 = 175.26 becomes 175 cm (progress 55), and 160 lbs becomes 72.57,
     * then 72 kg (progress 42). Results outside the range are clamped, so 36 in becomes 91 cm,
     * which becomes 120 cm.
     */
    private fun convertUnitsToMetric() {
        // Current Imperial values in progress
        val prevHeightInches = heightMinIn + sbHeight.progress
        val newHeightCm = (prevHeightInches * 2.54).toInt()
        sbHeight.max = heightMaxCm - heightMinCm
        sbHeight.progress = (newHeightCm - heightMinCm).coerceIn(0, sbHeight.max)

        val prevWeightLbs = weightMinLbs + sbWeight.progress
        val newWeightKg = (prevWeightLbs * 0.45359237).toInt()
        sbWeight.max = weightMaxKg - weightMinKg
        sbWeight.progress = (newWeightKg - weightMinKg).coerceIn(0, sbWeight.max)
    }

    /**
     * Truncates in the same way: 175 cm / 2.54 = 68.9 becomes 68 in (progress 32), and 72 kg
     * becomes 158.7, then 158 lbs (progress 98). A round trip from 69 in therefore ends at 68 in.
     */
    private fun convertUnitsToImperial() {
        // Current Metric values in progress
        val prevHeightCm = heightMinCm + sbHeight.progress
        val newHeightInches = (prevHeightCm / 2.54).toInt()
        sbHeight.max = heightMaxIn - heightMinIn
        sbHeight.progress = (newHeightInches - heightMinIn).coerceIn(0, sbHeight.max)

        val prevWeightKg = weightMinKg + sbWeight.progress
        val newWeightLbs = (prevWeightKg / 0.45359237).toInt()
        sbWeight.max = weightMaxLbs - weightMinLbs
        sbWeight.progress = (newWeightLbs - weightMinLbs).coerceIn(0, sbWeight.max)
    }

    /**
     * Every minimum is positive and progress is never negative, so the height checks always pass
     * and the 22.5 default is replaced. Metric example: 175 cm and 70 kg give 70 / 1.75² = 22.86.
     * Imperial example: 69 in and 160 lbs give 703 * 160 / 4761 = 23.63.
     */
    private fun calculateBmi() {
        var bmi = 22.5
        var heightMeters = 0.0

        if (isMetric) {
            val heightCm = heightMinCm + sbHeight.progress
            val weightKg = (weightMinKg + sbWeight.progress).toDouble()
            heightMeters = heightCm / 100.0
            if (heightMeters > 0) {
                bmi = weightKg / (heightMeters * heightMeters)
            }
        } else {
            val heightIn = (heightMinIn + sbHeight.progress).toDouble()
            val weightLbs = (weightMinLbs + sbWeight.progress).toDouble()
            if (heightIn > 0) {
                // BMI = 703 * weight(lbs) / (height(in))^2
                bmi = (703.0 * weightLbs) / (heightIn * heightIn)
            }
            // The height is converted to meters for imperial too, because the ideal range is
            // computed in kg and converted back to lbs afterwards.
            heightMeters = heightIn * 2.54 / 100.0 // Meters for ideal calculations
        }

        displayBmiResult(bmi, heightMeters)
    }

    /**
     * Locale.US keeps a dot as the decimal separator on every device.
     */
    private fun displayBmiResult(bmi: Double, heightM: Double) {
        val bmiFormatted = String.format(Locale.US, "%.1f", bmi)
        tvBmiScore.text = bmiFormatted

        // The bands are below 18.5, from 18.5 up to but not including 25, from 25 up to but not
        // including 30, and everything else. The checks use the unrounded value, so 24.96 is shown
        // as "25.0" but still counts as Normal. The else branch also catches NaN. The four values
        // are unpacked by position through the data class component functions.
        val (categoryName, color, adviceText, isHealthy) = when {
            bmi < 18.5 -> Quadruple("Underweight", "#3B82F6", "You are in the underweight range. Consider eating a calorie-rich diet.", false)
            bmi >= 18.5 && bmi < 25.0 -> Quadruple("Normal", "#10B981", "You have a normal body weight. Great job! Keep it up.", true)
            bmi >= 25.0 && bmi < 30.0 -> Quadruple("Overweight", "#F59E0B", "You are in the overweight range. Consider regular workouts and a balanced diet.", false)
            else -> Quadruple("Obese", "#EF4444", "You are in the obese category. It is recommended to consult a doctor.", false)
        }

        // Gauge & UI Text Update
        bmiGauge.setBmi(bmi.toFloat(), color)
        tvBmiCategory.text = categoryName
        tvBmiCategory.setTextColor(Color.parseColor(color))
        tvBmiAdvice.text = adviceText

        // Healthy Status Result Update
        if (isHealthy) {
            ivHealthyStatusShield.setImageResource(R.drawable.ic_bmi_shield)
            ivHealthyStatusShield.imageTintList = ColorStateList.valueOf(Color.parseColor("#10B981"))
            tvHealthyStatusTitle.text = "Healthy!"
            tvHealthyStatusTitle.setTextColor(Color.parseColor("#10B981"))
        } else {
            ivHealthyStatusShield.setImageResource(R.drawable.ic_bmi_shield)
            ivHealthyStatusShield.imageTintList = ColorStateList.valueOf(Color.parseColor(color))
            tvHealthyStatusTitle.text = "$categoryName!"
            tvHealthyStatusTitle.setTextColor(Color.parseColor(color))
        }

        // Ideal Weight Range Calculation
        val minIdealKg = heightM * heightM * 18.5
        val maxIdealKg = heightM * heightM * 24.9

        if (isMetric) {
            tvIdealWeightRange.text = String.format(Locale.US, "%.1f - %.1f kg", minIdealKg, maxIdealKg)
        } else {
            // For 69 in (1.7526 m) the range is 56.82–76.48 kg, which is shown as "125.3 - 168.6
            // lbs".
            val minIdealLbs = minIdealKg / 0.45359237
            val maxIdealLbs = maxIdealKg / 0.45359237
            tvIdealWeightRange.text = String.format(Locale.US, "%.1f - %.1f lbs", minIdealLbs, maxIdealLbs)
        }

        // Update Scale Pointer & Text Colors
        updateCategoryPointer(bmi)
        // The label is chosen by the category string, so the names here must match the ones in
        // highlightCategoryText.
        highlightCategoryText(categoryName)
    }

    /**
     * post defers the width reads until the view's queue runs, by which time the first call from
     * onCreate normally has measured widths. Reading the widths synchronously before layout would
     * give 0.
     */
    private fun updateCategoryPointer(bmi: Double) {
        // We position the pointer relative to the scale container width
        // Scale Range: BMI 15.0 (0% scale) to BMI 40.0 (100% scale)
        scalePointer.post {
            val containerWidth = cardScaleContainer.width
            val pointerWidth = scalePointer.width

            val minBmi = 15.0
            val maxBmi = 40.0

            // BMI below 15 pins the pointer to the left edge, and BMI above 40 pins it to the
            // right edge.
            val scaleRatio = ((bmi - minBmi) / (maxBmi - minBmi)).coerceIn(0.0, 1.0)
            // Subtracting the pointer width keeps the whole pointer inside the card. For example,
            // BMI 22.9 gives a ratio of 0.316, and in a 1000 px card with a 20 px pointer the
            // pointer sits at 0.316 * 980 ≈ 310 px.
            val targetX = scaleRatio * (containerWidth - pointerWidth)

            scalePointer.translationX = targetX.toFloat()
        }
    }

    /**
     * All labels are reset first so the previous highlight never lingers. A category string that
     * matches no branch leaves all four labels grey.
     */
    private fun highlightCategoryText(category: String) {
        // Reset all labels
        tvCatUnderweight.setTextColor(Color.parseColor("#94A3B8"))
        tvCatUnderweight.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        tvCatNormal.setTextColor(Color.parseColor("#94A3B8"))
        tvCatNormal.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        tvCatOverweight.setTextColor(Color.parseColor("#94A3B8"))
        tvCatOverweight.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        tvCatObese.setTextColor(Color.parseColor("#94A3B8"))
        tvCatObese.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        // Select category label
        when (category) {
            "Underweight" -> {
                tvCatUnderweight.setTextColor(Color.parseColor("#3B82F6"))
                tvCatUnderweight.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)
            }
            "Normal" -> {
                tvCatNormal.setTextColor(Color.parseColor("#10B981"))
                tvCatNormal.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)
            }
            "Overweight" -> {
                tvCatOverweight.setTextColor(Color.parseColor("#F59E0B"))
                tvCatOverweight.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)
            }
            "Obese" -> {
                tvCatObese.setTextColor(Color.parseColor("#EF4444"))
                tvCatObese.typeface = Typeface.create("sans-serif-bold", Typeface.BOLD)
            }
        }
    }

    /**
     * Makes the status bar transparent and clears the light-status-bar appearance, so the icons
     * are drawn light over the header.
     */
    private fun applyThemeColors() {
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing 0 as the appearance with this mask clears only the light-status-bar bit, on
            // API 30 and above.
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // The same bit is also cleared through the legacy flag, which runs on every API level
        // because it is outside the version check.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    // Helper data structure to hold calculation results
    private data class Quadruple<T1, T2, T3, T4>(
        val first: T1,
        val second: T2,
        val third: T3,
        val fourth: T4
    )
}
