/*
 * Drives a trip fuel-cost screen in which distance, efficiency and price fields, plus an optional
 * passenger count, feed performCalculation. That method fills and shows a result card, or hides it
 * when any input is blank, unparseable or not positive. The isMetric flag is the shared state that
 * decides both the labels drawn by updateUnitLayouts and the formula performCalculation uses, and
 * it is kept across recreation through the saved-state bundle. The unit buttons convert the field
 * values in place when the flag flips. One text watcher, the spin buttons, the split switch and
 * reset all end in performCalculation, while copy and share read back the text already in the
 * result views.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.Locale

/**
 * Every view field is lateinit and set only by initViews, so initViews must run before
 * setupListeners, applyThemeColors or any calculation; reading a field earlier throws
 * UninitializedPropertyAccessException.
 */
class FuelCalculatorActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnReset: ImageButton

    private lateinit var btnUnitMetric: MaterialButton
    private lateinit var btnUnitImperial: MaterialButton

    private lateinit var tvLabelDistance: TextView
    private lateinit var etDistance: EditText
    private lateinit var btnClearDistance: ImageButton
    private lateinit var btnDistanceDec: MaterialButton
    private lateinit var btnDistanceInc: MaterialButton

    private lateinit var tvLabelEfficiency: TextView
    private lateinit var etEfficiency: EditText
    private lateinit var btnEfficiencyDec: MaterialButton
    private lateinit var btnEfficiencyInc: MaterialButton

    private lateinit var tvLabelPrice: TextView
    private lateinit var etPrice: EditText
    private lateinit var btnPriceDec: MaterialButton
    private lateinit var btnPriceInc: MaterialButton

    private lateinit var switchSplit: SwitchMaterial
    private lateinit var layoutSplitDetails: LinearLayout
    private lateinit var etPassengers: EditText
    private lateinit var btnPassengersDec: MaterialButton
    private lateinit var btnPassengersInc: MaterialButton

    private lateinit var btnCalculate: MaterialButton

    private lateinit var cardResult: CardView
    private lateinit var tvTotalCost: TextView
    private lateinit var tvTotalFuel: TextView
    private lateinit var tvSplitCost: TextView

    private lateinit var btnCopy: MaterialButton
    private lateinit var btnShare: MaterialButton

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var cardInput: CardView
    private lateinit var cardSplit: CardView

    // States
    private var isMetric: Boolean = true

    // Colors: 1 = blue, 2 = green, 3 = gray
    private var activeThemeId: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuel_calculator)

        // On first launch the bundle is null, so the screen starts metric; after recreation the
        // saved flag brings back the unit that was active before.
        isMetric = savedInstanceState?.getBoolean("is_metric", true) ?: true
        initViews()
        setupListeners()
        // applyThemeColors already runs updateUnitLayouts and performCalculation, so the two calls
        // after it repeat that work with the same state.
        applyThemeColors(1)
        updateUnitLayouts()
        performCalculation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the unit flag is saved; the theme id is not, and onCreate always reapplies theme 1.
        outState.putBoolean("is_metric", isMetric)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnReset = findViewById(R.id.btn_reset)

        btnUnitMetric = findViewById(R.id.btn_unit_metric)
        btnUnitImperial = findViewById(R.id.btn_unit_imperial)

        tvLabelDistance = findViewById(R.id.tv_label_distance)
        etDistance = findViewById(R.id.et_distance)
        btnClearDistance = findViewById(R.id.btn_clear_distance)
        btnDistanceDec = findViewById(R.id.btn_distance_dec)
        btnDistanceInc = findViewById(R.id.btn_distance_inc)

        tvLabelEfficiency = findViewById(R.id.tv_label_efficiency)
        etEfficiency = findViewById(R.id.et_efficiency)
        btnEfficiencyDec = findViewById(R.id.btn_efficiency_dec)
        btnEfficiencyInc = findViewById(R.id.btn_efficiency_inc)

        tvLabelPrice = findViewById(R.id.tv_label_price)
        etPrice = findViewById(R.id.et_price)
        btnPriceDec = findViewById(R.id.btn_price_dec)
        btnPriceInc = findViewById(R.id.btn_price_inc)

        switchSplit = findViewById(R.id.switch_split)
        layoutSplitDetails = findViewById(R.id.layout_split_details)
        etPassengers = findViewById(R.id.et_passengers)
        btnPassengersDec = findViewById(R.id.btn_passengers_dec)
        btnPassengersInc = findViewById(R.id.btn_passengers_inc)

        btnCalculate = findViewById(R.id.btn_calculate)

        cardResult = findViewById(R.id.card_result)
        tvTotalCost = findViewById(R.id.tv_total_cost)
        tvTotalFuel = findViewById(R.id.tv_total_fuel)
        tvSplitCost = findViewById(R.id.tv_split_cost)

        btnCopy = findViewById(R.id.btn_copy)
        btnShare = findViewById(R.id.btn_share)

        rootLayout = findViewById(R.id.fuel_calculator_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        cardInput = findViewById(R.id.card_input)
        cardSplit = findViewById(R.id.card_split)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnReset.setOnClickListener {
            resetFields()
        }

        btnUnitMetric.setOnClickListener {
            // The guard stops a tap on the already-active unit from converting the numbers a
            // second time. The flag and labels change before the fields are rewritten, and each
            // setText fires the shared watcher, so the result is recomputed after every field;
            // only the last recompute, after the price, sees all three values in the new unit.
            if (!isMetric) {
                isMetric = true
                updateUnitLayouts()
                // Convert the current imperial values to metric
                val miles = etDistance.text.toString().toDoubleOrNull() ?: 60.0
                val kilometers = miles / 0.621371
                etDistance.setText(String.format(Locale.US, "%.1f", kilometers))

                val mpg = etEfficiency.text.toString().toDoubleOrNull() ?: 25.0
                // The same constant serves both directions because the two efficiency measures are
                // reciprocal: 25 MPG gives 235.215 / 25 = 9.41, shown as 9.4. A zero or negative
                // MPG falls back to 8.0 rather than being divided by.
                val lp100km = if (mpg > 0) 235.215 / mpg else 8.0
                etEfficiency.setText(String.format(Locale.US, "%.1f", lp100km))

                val priceGal = etPrice.text.toString().toDoubleOrNull() ?: 3.50
                // 3.50 per gallon gives 3.50 / 3.78541 = 0.9246, shown as 0.92. Every field is
                // rounded when written, so toggling units back and forth can drift the values
                // slightly.
                val priceLiter = priceGal / 3.78541
                etPrice.setText(String.format(Locale.US, "%.2f", priceLiter))
            }
        }

        btnUnitImperial.setOnClickListener {
            if (isMetric) {
                isMetric = false
                updateUnitLayouts()
                // With empty fields the metric defaults convert to 62.1 miles, 235.215 / 8 = 29.4
                // MPG and 1.50 × 3.78541 = 5.68 per gallon.
                val kilometers = etDistance.text.toString().toDoubleOrNull() ?: 100.0
                val miles = kilometers * 0.621371
                etDistance.setText(String.format(Locale.US, "%.1f", miles))

                val lp100km = etEfficiency.text.toString().toDoubleOrNull() ?: 8.0
                val mpg = if (lp100km > 0) 235.215 / lp100km else 25.0
                etEfficiency.setText(String.format(Locale.US, "%.1f", mpg))

                val priceLiter = etPrice.text.toString().toDoubleOrNull() ?: 1.50
                val priceGal = priceLiter * 3.78541
                etPrice.setText(String.format(Locale.US, "%.2f", priceGal))
            }
        }

        btnClearDistance.setOnClickListener {
            etDistance.text.clear()
        }

        // One watcher is shared by all four inputs and cannot tell which one changed, so it always
        // rechecks the distance field for the clear button and recomputes the whole result on
        // every keystroke.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnClearDistance.visibility = if (etDistance.length() == 0) View.GONE else View.VISIBLE
                performCalculation()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        etDistance.addTextChangedListener(textWatcher)
        etEfficiency.addTextChangedListener(textWatcher)
        etPrice.addTextChangedListener(textWatcher)
        etPassengers.addTextChangedListener(textWatcher)

        // Distance spinners
        btnDistanceDec.setOnClickListener { adjustEditText(etDistance, -10.0, 1.0, 10000.0) }
        btnDistanceInc.setOnClickListener { adjustEditText(etDistance, 10.0, 1.0, 10000.0) }

        // Efficiency spinners
        btnEfficiencyDec.setOnClickListener { adjustEditText(etEfficiency, -0.5, 0.5, 100.0) }
        btnEfficiencyInc.setOnClickListener { adjustEditText(etEfficiency, 0.5, 0.5, 100.0) }

        // Price spinners
        btnPriceDec.setOnClickListener { adjustEditText(etPrice, -0.05, 0.01, 100.0) }
        btnPriceInc.setOnClickListener { adjustEditText(etPrice, 0.05, 0.01, 100.0) }

        // Passenger spinners
        btnPassengersDec.setOnClickListener { adjustEditText(etPassengers, -1.0, 1.0, 100.0) }
        btnPassengersInc.setOnClickListener { adjustEditText(etPassengers, 1.0, 1.0, 100.0) }

        // Shows or hides both the passenger row and the per-passenger line, then recalculates so
        // the split value is filled in as soon as the switch turns on.
        switchSplit.setOnCheckedChangeListener { _, isChecked ->
            layoutSplitDetails.visibility = if (isChecked) View.VISIBLE else View.GONE
            tvSplitCost.visibility = if (isChecked) View.VISIBLE else View.GONE
            performCalculation()
        }

        btnCalculate.setOnClickListener {
            performCalculation()
        }

        btnCopy.setOnClickListener {
            // Copy and share use the text last written to the result views, not a fresh
            // calculation; the split line is added only while the switch is on.
            val resultText = if (switchSplit.isChecked) {
                "${tvTotalCost.text}\n${tvTotalFuel.text}\n${tvSplitCost.text}"
            } else {
                "${tvTotalCost.text}\n${tvTotalFuel.text}"
            }
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Fuel Calculation", resultText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.fuel_copied), Toast.LENGTH_SHORT).show()
        }

        btnShare.setOnClickListener {
            val resultText = if (switchSplit.isChecked) {
                "${tvTotalCost.text}\n${tvTotalFuel.text}\n${tvSplitCost.text}"
            } else {
                "${tvTotalCost.text}\n${tvTotalFuel.text}"
            }
            val unitLabel = if (isMetric) "km" else "mi"
            // The distance is appended as the raw field text with a label chosen from isMetric, so
            // it is not reformatted like the result lines.
            val shareMsg = "Trip Summary:\n$resultText\nDistance Covered: ${etDistance.text} $unitLabel"
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, shareMsg)
                type = "text/plain"
            }
            startActivity(Intent.createChooser(sendIntent, "Share fuel result"))
        }
    }

    /**
     * An empty or unparseable field starts from minVal, the step is added and the sum clamped to
     * minVal..maxVal. Whole results are written without decimals and others with two; an empty
     * distance plus 10 gives 11, efficiency 8.0 minus 0.5 gives 7.50, and passengers 1 minus 1
     * stays 1. Writing the text fires the shared watcher, which recalculates.
     */
    private fun adjustEditText(editText: EditText, amount: Double, minVal: Double, maxVal: Double) {
        val currentStr = editText.text.toString().trim()
        val currentVal = currentStr.toDoubleOrNull() ?: minVal
        val newVal = (currentVal + amount).coerceIn(minVal, maxVal)
        // Round-tripping through Long tests whether the value has no fractional part.
        if (newVal == newVal.toLong().toDouble()) {
            editText.setText(newVal.toLong().toString())
        } else {
            editText.setText(String.format(Locale.US, "%.2f", newVal))
        }
    }

    private fun resetFields() {
        // Reset always returns to metric with metric defaults and does not convert the current
        // numbers; the theme id is left unchanged.
        isMetric = true
        updateUnitLayouts()
        etDistance.setText("100.0")
        etEfficiency.setText("8.0")
        etPrice.setText("1.50")
        // The switch listener fires only if the switch was on, so the explicit hide of the details
        // row below also covers the case where it was already off.
        switchSplit.isChecked = false
        etPassengers.setText("2")
        layoutSplitDetails.visibility = View.GONE
        // This runs after the setText calls, whose watcher calls already showed the card for the
        // defaults, so the result stays hidden until the next edit, spin or Calculate tap.
        cardResult.visibility = View.GONE
        Toast.makeText(this, "Fields reset to default", Toast.LENGTH_SHORT).show()
    }

    private fun updateUnitLayouts() {
        // The same theme-to-color mapping appears in performCalculation and applyThemeColors and
        // must be changed in all three places; any id outside 1 to 3 gets the same color as 1.
        val activeColor = when (activeThemeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }

        // The active unit button is filled with the theme color and has no outline, while the
        // other is transparent with a 1 px outline, so exactly one button looks selected.
        if (isMetric) {
            btnUnitMetric.setBackgroundColor(activeColor)
            btnUnitMetric.setTextColor(Color.WHITE)
            btnUnitMetric.strokeWidth = 0

            btnUnitImperial.setBackgroundColor(Color.TRANSPARENT)
            btnUnitImperial.setTextColor(Color.parseColor("#64748B"))
            btnUnitImperial.strokeWidth = 1
            btnUnitImperial.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))

            tvLabelDistance.text = "Distance (km)"
            tvLabelEfficiency.text = "Fuel Efficiency (L/100km)"
            tvLabelPrice.text = "Fuel Price ($/L)"
        } else {
            btnUnitImperial.setBackgroundColor(activeColor)
            btnUnitImperial.setTextColor(Color.WHITE)
            btnUnitImperial.strokeWidth = 0

            btnUnitMetric.setBackgroundColor(Color.TRANSPARENT)
            btnUnitMetric.setTextColor(Color.parseColor("#64748B"))
            btnUnitMetric.strokeWidth = 1
            btnUnitMetric.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))

            tvLabelDistance.text = "Distance (miles)"
            tvLabelEfficiency.text = "Fuel Efficiency (MPG)"
            tvLabelPrice.text = "Fuel Price ($/gallon)"
        }
        // The unit flag decides the formula, so the result is recomputed here; from the unit
        // buttons this runs before the fields are converted and still sees the old numbers.
        performCalculation()
    }

    private fun performCalculation() {
        val distStr = etDistance.text.toString().trim()
        val effStr = etEfficiency.text.toString().trim()
        val priceStr = etPrice.text.toString().trim()

        if (distStr.isEmpty() || effStr.isEmpty() || priceStr.isEmpty()) {
            cardResult.visibility = View.GONE
            return
        }

        val distance = distStr.toDoubleOrNull()
        val efficiency = effStr.toDoubleOrNull()
        val price = priceStr.toDoubleOrNull()

        // Unparseable, zero or negative values also hide the card, which keeps a zero efficiency
        // out of the imperial division below.
        if (distance == null || distance <= 0 || efficiency == null || efficiency <= 0 || price == null || price <= 0) {
            cardResult.visibility = View.GONE
            return
        }

        val volumeUnit = if (isMetric) "L" else "gal"
        // The currency symbol is the same in both unit systems; only the volume unit changes.
        val currencySymbol = "$"

        val fuelNeeded: Double
        val totalCost: Double

        // Worked example: 100 km at 8.0 L/100km and 1.50 per liter needs 8.00 L costing $12.00,
        // and the imperial equivalent, 62.1 mi at 29.4 MPG and 5.68 per gallon, needs 2.11 gal
        // costing about $12.00.
        if (isMetric) {
            // Distance in km, efficiency in L/100km
            // fuel = distance / 100 * efficiency
            fuelNeeded = (distance / 100.0) * efficiency
            totalCost = fuelNeeded * price
        } else {
            // Distance in miles, efficiency in MPG
            // fuel = distance / efficiency
            fuelNeeded = distance / efficiency
            totalCost = fuelNeeded * price
        }

        tvTotalCost.text = String.format(Locale.US, "Total Cost: %s%.2f", currencySymbol, totalCost)
        tvTotalFuel.text = String.format(Locale.US, "Fuel Needed: %.2f %s", fuelNeeded, volumeUnit)

        if (switchSplit.isChecked) {
            val passengersStr = etPassengers.text.toString().trim()
            // An unparseable count is treated as one passenger, so the split equals the total, and
            // zero or negative hides the split line instead of dividing. The count is a Double, so
            // a fractional entry is divided as typed; 12.00 over 2 gives 6.00.
            val passengers = passengersStr.toDoubleOrNull() ?: 1.0
            if (passengers > 0) {
                val costPerPerson = totalCost / passengers
                tvSplitCost.text = String.format(Locale.US, "Cost per Passenger: %s%.2f", currencySymbol, costPerPerson)
                tvSplitCost.visibility = View.VISIBLE
            } else {
                tvSplitCost.visibility = View.GONE
            }
        } else {
            tvSplitCost.visibility = View.GONE
        }

        // Match the result card color to the active theme
        val themeAccentColor = when (activeThemeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }
        // The card color is set on every successful calculation, so it follows activeThemeId
        // without a separate refresh.
        cardResult.setCardBackgroundColor(themeAccentColor)
        cardResult.visibility = View.VISIBLE
    }

    // Applying color themes
    private fun applyThemeColors(themeId: Int) {
        // The id must be stored before updateUnitLayouts runs, since that method reads it to color
        // the selected unit button.
        activeThemeId = themeId
        updateUnitLayouts()

        val accent = when (themeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }

        btnCalculate.backgroundTintList = ColorStateList.valueOf(accent)

        btnDistanceDec.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnDistanceInc.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnEfficiencyDec.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnEfficiencyInc.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnPriceDec.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnPriceInc.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnPassengersDec.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
        btnPassengersInc.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))

        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        btnReset.imageTintList = ColorStateList.valueOf(Color.parseColor("#1E293B"))

        // The status bar is made transparent and its light-icon appearance is cleared so the icons
        // draw light over the header. The insets controller does this on Android 11 and later, and
        // the deprecated flag is cleared on every version by masking out only that bit.
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Recalculating last lets the result card take on the new accent color.
        performCalculation()
    }
}
