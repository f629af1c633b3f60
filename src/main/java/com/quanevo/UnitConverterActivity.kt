/*
 * An Android screen that converts a typed number between units of six measurement categories.
 * onCreate builds the views, a row of category chips and the listeners, then loads the Length
 * units. Picking a chip updates selectedCategory, rebuilds the chips and refills both spinners.
 * Editing the input, changing a spinner or swapping the units all lead to performConversion, which
 * passes the spinner labels to convert. selectedCategory decides which conversion table is used,
 * so it has to stay in step with what the spinners show.
 */
package com.quanevo

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.content.res.ColorStateList
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView
import java.text.DecimalFormat

class UnitConverterActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var layoutCategoryChips: LinearLayout
    private lateinit var spinnerFrom: Spinner
    private lateinit var spinnerTo: Spinner
    private lateinit var etInputVal: EditText
    private lateinit var tvResultVal: TextView
    private lateinit var btnSwapUnits: View

    /**
     * Chips appear in this order. Each string must match the when branches in loadCategoryUnits
     * and convert exactly, or those branches fall back to Length units or to returning the input
     * unchanged.
     */
    private val categories = listOf("Length", "Weight", "Temperature", "Area", "Volume", "Time")
    private var selectedCategory = "Length"

    // Unit names offered for each category
    private val lengthUnits = listOf("Meter (m)", "Kilometer (km)", "Centimeter (cm)", "Millimeter (mm)", "Mile (mi)", "Yard (yd)", "Foot (ft)", "Inch (in)")
    /**
     * These labels are both what the spinners show and the keys of the per-category multiplier
     * maps. A label that does not match its map key exactly is silently treated as the base unit
     * (factor 1.0).
     */
    private val weightUnits = listOf("Gram (g)", "Kilogram (kg)", "Milligram (mg)", "Pound (lb)", "Ounce (oz)")
    private val tempUnits = listOf("Celsius (°C)", "Fahrenheit (°F)", "Kelvin (K)")
    private val areaUnits = listOf("Square Meter (m²)", "Square Kilometer (km²)", "Square Mile (mi²)", "Acre (ac)", "Hectare (ha)", "Square Foot (ft²)")
    private val volumeUnits = listOf("Litre (L)", "Millilitre (mL)", "Gallon (gal)", "Cup (cup)", "Fluid Ounce (fl oz)")
    private val timeUnits = listOf("Second (s)", "Minute (min)", "Hour (h)", "Day (d)", "Week (w)")

    /**
     * Shows up to six fraction digits and drops trailing zeros, so 1000.0 shows as "1000" and 1 m
     * in miles (0.000621371…) shows as "0.000621".
     */
    private val decimalFormat = DecimalFormat("0.######")

    /**
     * initViews must run before setupCategoryChips and setupListeners, because they use lateinit
     * views that would throw if read first. Listeners are attached before the first
     * loadCategoryUnits, so its setText also goes through the TextWatcher.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Immersive Edge-to-Edge
        makeImmersive()
        
        setContentView(R.layout.activity_unit_converter)

        initViews()
        setupCategoryChips()
        setupListeners()
        
        // Initial unit population
        loadCategoryUnits(selectedCategory)
    }

    /**
     * Lets the layout draw behind the status bar and turns off dark status-bar icons. It uses the
     * legacy flags and, on API 30+, also clears APPEARANCE_LIGHT_STATUS_BARS through the insets
     * controller. The transparent status bar colour lets the content show through.
     */
    private fun makeImmersive() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        window.decorView.systemUiVisibility = flags

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        layoutCategoryChips = findViewById(R.id.layout_category_chips)
        spinnerFrom = findViewById(R.id.spinner_from)
        spinnerTo = findViewById(R.id.spinner_to)
        etInputVal = findViewById(R.id.et_input_val)
        tvResultVal = findViewById(R.id.tv_result_val)
        btnSwapUnits = findViewById(R.id.btn_swap_units)
    }

    /**
     * Rebuilds the whole chip row from scratch on each call. removeAllViews stops repeated calls
     * from piling up duplicate chips.
     */
    private fun setupCategoryChips() {
        layoutCategoryChips.removeAllViews()
        
        for (category in categories) {
            val chipCard = MaterialCardView(this)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(38)
            )
            params.setMargins(0, 0, dpToPx(8), 0)
            chipCard.layoutParams = params
            chipCard.cardElevation = dpToPx(1).toFloat()
            chipCard.strokeWidth = dpToPx(1)
            // A radius of half the 38dp height gives fully rounded ends.
            chipCard.radius = dpToPx(19).toFloat() // Real pill capsule
            chipCard.isClickable = true
            chipCard.isFocusable = true

            val tvChip = TextView(this)
            tvChip.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            tvChip.setPadding(dpToPx(16), 0, dpToPx(16), 0)
            tvChip.gravity = android.view.Gravity.CENTER
            tvChip.text = category
            tvChip.textSize = 13f
            tvChip.setTypeface(null, android.graphics.Typeface.BOLD)
            tvChip.includeFontPadding = false
            chipCard.addView(tvChip)

            // The selected chip takes its look from the drawable, so the card colour is made
            // transparent and the stroke removed. Unselected chips get a white fill and a grey
            // outline.
            if (category == selectedCategory) {
                chipCard.setBackgroundResource(R.drawable.category_selected_bg)
                chipCard.setCardBackgroundColor(Color.TRANSPARENT)
                chipCard.strokeWidth = 0
                tvChip.setTextColor(Color.parseColor("#4F46E5"))
            } else {
                chipCard.setBackgroundResource(0)
                chipCard.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE))
                chipCard.setStrokeColor(Color.parseColor("#E2E8F0"))
                tvChip.setTextColor(Color.parseColor("#64748B"))
            }

            // Tapping the chip that is already selected does nothing. Otherwise the state is set
            // before the rebuild, so the new row styles the right chip.
            chipCard.setOnClickListener {
                if (selectedCategory != category) {
                    selectedCategory = category
                    setupCategoryChips() // Refresh selected chips visuals
                    loadCategoryUnits(category)
                }
            }

            layoutCategoryChips.addView(chipCard)
        }
    }

    /**
     * Unknown categories fall back to the length list.
     */
    private fun loadCategoryUnits(category: String) {
        val units = when (category) {
            "Length" -> lengthUnits
            "Weight" -> weightUnits
            "Temperature" -> tempUnits
            "Area" -> areaUnits
            "Volume" -> volumeUnits
            "Time" -> timeUnits
            else -> lengthUnits
        }

        // One adapter is shared by both spinners, so a position in one always refers to the same
        // label in the other. The swap button relies on this.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, units)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerFrom.adapter = adapter
        spinnerTo.adapter = adapter

        // Setup defaults
        if (units.size > 1) {
            spinnerFrom.setSelection(0)
            spinnerTo.setSelection(1)
        }
        
        // Replaces whatever the user typed each time the category changes. The TextWatcher already
        // converts on this change, and the direct call below converts again.
        etInputVal.setText("1")
        performConversion()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Swaps the two selected positions and converts right away instead of waiting for the
        // spinners' selection callbacks.
        btnSwapUnits.setOnClickListener {
            val fromPos = spinnerFrom.selectedItemPosition
            val toPos = spinnerTo.selectedItemPosition
            spinnerFrom.setSelection(toPos)
            spinnerTo.setSelection(fromPos)
            performConversion()
        }

        etInputVal.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Recomputes on every keystroke, so partial input such as "-" or "." must be handled
            // in performConversion.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performConversion()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        val selectListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                performConversion()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerFrom.onItemSelectedListener = selectListener
        spinnerTo.onItemSelectedListener = selectListener
    }

    /**
     * Empty text, a lone "." or a lone "-" shows the fixed text "0.00" without using
     * decimalFormat. Any other text that does not parse, such as "1-", becomes 0.0 and is still
     * converted, so Celsius to Fahrenheit shows "32".
     */
    private fun performConversion() {
        val inputStr = etInputVal.text.toString().trim()
        if (inputStr.isEmpty() || inputStr == "." || inputStr == "-") {
            tvResultVal.text = "0.00"
            return
        }

        val inputVal = inputStr.toDoubleOrNull() ?: 0.0
        // With no selection both labels become "". They are then equal, so convert returns the
        // input unchanged.
        val fromUnit = spinnerFrom.selectedItem?.toString() ?: ""
        val toUnit = spinnerTo.selectedItem?.toString() ?: ""

        val result = convert(selectedCategory, fromUnit, toUnit, inputVal)
        tvResultVal.text = decimalFormat.format(result)
    }

    /**
     * Identical labels return the value untouched. Otherwise the table is chosen by
     * selectedCategory, not by the labels, and an unknown category also returns the value as is.
     */
    private fun convert(category: String, from: String, to: String, value: Double): Double {
        if (from == to) return value
        
        return when (category) {
            "Length" -> convertLength(from, to, value)
            "Weight" -> convertWeight(from, to, value)
            "Temperature" -> convertTemperature(from, to, value)
            "Area" -> convertArea(from, to, value)
            "Volume" -> convertVolume(from, to, value)
            "Time" -> convertTime(from, to, value)
            else -> value
        }
    }

    private fun convertLength(from: String, to: String, value: Double): Double {
        // Base unit: meter (m)
        val multipliers = mapOf(
            "Meter (m)" to 1.0,
            "Kilometer (km)" to 1000.0,
            "Centimeter (cm)" to 0.01,
            "Millimeter (mm)" to 0.001,
            "Mile (mi)" to 1609.344,
            "Yard (yd)" to 0.9144,
            "Foot (ft)" to 0.3048,
            "Inch (in)" to 0.0254
        )
        // Converts as value × factor(from) ÷ factor(to). For example, 5 mi gives 5 × 1609.344 =
        // 8046.72 m, and 8046.72 ÷ 1000 = 8.04672 km.
        val fromMeter = value * (multipliers[from] ?: 1.0)
        return fromMeter / (multipliers[to] ?: 1.0)
    }

    private fun convertWeight(from: String, to: String, value: Double): Double {
        // Base unit: gram (g)
        val multipliers = mapOf(
            "Gram (g)" to 1.0,
            "Kilogram (kg)" to 1000.0,
            "Milligram (mg)" to 0.001,
            "Pound (lb)" to 453.59237,
            "Ounce (oz)" to 28.349523125
        )
        // For example, 2 lb gives 907.18474 g, which divided by 1000 is 0.90718474 kg and shows as
        // "0.907185".
        val fromGram = value * (multipliers[from] ?: 1.0)
        return fromGram / (multipliers[to] ?: 1.0)
    }

    /**
     * Converts through Celsius because the scales have different zero points, so a single
     * multiplier cannot work. Unrecognised labels are treated as Celsius. For example, 212 °F
     * gives (212 − 32) × 5 ÷ 9 = 100 °C, which is 373.15 K.
     */
    private fun convertTemperature(from: String, to: String, value: Double): Double {
        // Step 1: Convert to Base Celsius
        var celsius = when (from) {
            "Fahrenheit (°F)" -> (value - 32.0) * 5.0 / 9.0
            "Kelvin (K)" -> value - 273.15
            else -> value
        }
        // Step 2: Convert from Base Celsius to Target
        return when (to) {
            "Fahrenheit (°F)" -> (celsius * 9.0 / 5.0) + 32.0
            "Kelvin (K)" -> celsius + 273.15
            else -> celsius
        }
    }

    private fun convertArea(from: String, to: String, value: Double): Double {
        // Base unit: Square Meter (m²)
        val multipliers = mapOf(
            "Square Meter (m²)" to 1.0,
            "Square Kilometer (km²)" to 1000000.0,
            "Square Mile (mi²)" to 2589988.110336,
            "Acre (ac)" to 4046.8564224,
            "Hectare (ha)" to 10000.0,
            "Square Foot (ft²)" to 0.09290304
        )
        // For example, 1 ac gives 4046.8564224 m², which divided by 10000 is 0.40468564224 ha and
        // shows as "0.404686".
        val fromSq = value * (multipliers[from] ?: 1.0)
        return fromSq / (multipliers[to] ?: 1.0)
    }

    private fun convertVolume(from: String, to: String, value: Double): Double {
        // Base unit: Litre (L)
        val multipliers = mapOf(
            "Litre (L)" to 1.0,
            "Millilitre (mL)" to 0.001,
            "Gallon (gal)" to 3.785411784,
            "Cup (cup)" to 0.2365882365,
            "Fluid Ounce (fl oz)" to 0.0295735296
        )
        // For example, 1 gal gives 3.785411784 L, which divided by 0.2365882365 is 16 cups and
        // shows as "16".
        val fromL = value * (multipliers[from] ?: 1.0)
        return fromL / (multipliers[to] ?: 1.0)
    }

    private fun convertTime(from: String, to: String, value: Double): Double {
        // Base unit: Second (s)
        val multipliers = mapOf(
            "Second (s)" to 1.0,
            "Minute (min)" to 60.0,
            "Hour (h)" to 3600.0,
            "Day (d)" to 86400.0,
            "Week (w)" to 604800.0
        )
        // For example, 90 min gives 5400 s, which divided by 3600 is 1.5 h.
        val fromSec = value * (multipliers[from] ?: 1.0)
        return fromSec / (multipliers[to] ?: 1.0)
    }

    /**
     * Rounds toward zero, so at density 2.75 a 38dp chip is 104.5, which becomes 104 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
