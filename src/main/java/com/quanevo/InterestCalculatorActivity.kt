/*
 * Runs an Android screen that computes simple or compound interest from a principal, an annual
 * percentage rate and a period, and shows the balance and interest on a result card. Two flags,
 * isSimpleMode and isPeriodYears, together with the compounding spinner, decide how
 * performCalculation reads the three text fields. Text edits, spinner picks, step buttons, unit
 * and mode toggles and the Calculate button all end in performCalculation, which hides the card on
 * empty, unparseable or negative input. The copy and share actions reuse the already formatted
 * result texts, so they reflect the last successful calculation.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import java.util.Locale

class InterestCalculatorActivity : AppCompatActivity() {

    /**
     * Chooses the formula in performCalculation and the wording of the shared summary; changed by
     * the mode buttons and reset to true by resetFields.
     */
    private var isSimpleMode = true
    /**
     * Tells performCalculation whether the period text is in years or months; the unit buttons
     * also rescale the field's text when this flips.
     */
    private var isPeriodYears = true

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnReset: ImageButton

    private lateinit var btnModeSimple: MaterialButton
    private lateinit var btnModeCompound: MaterialButton

    private lateinit var etPrincipal: EditText
    private lateinit var btnClearPrincipal: ImageButton
    private lateinit var btnPrincipalDec: MaterialButton
    private lateinit var btnPrincipalInc: MaterialButton

    private lateinit var etRate: EditText
    private lateinit var btnRateDec: MaterialButton
    private lateinit var btnRateInc: MaterialButton

    private lateinit var etPeriod: EditText
    private lateinit var btnPeriodDec: MaterialButton
    private lateinit var btnPeriodInc: MaterialButton
    private lateinit var btnPeriodYears: MaterialButton
    private lateinit var btnPeriodMonths: MaterialButton

    private lateinit var layoutCompound: LinearLayout
    private lateinit var spinnerCompoundFrequency: Spinner

    private lateinit var btnCalculate: MaterialButton

    private lateinit var cardResult: CardView
    private lateinit var tvTotalBalance: TextView
    private lateinit var tvTotalInterest: TextView

    private lateinit var tvBreakdownPrincipal: TextView
    private lateinit var tvBreakdownInterest: TextView

    private lateinit var btnCopy: MaterialButton
    private lateinit var btnShare: MaterialButton

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var cardInput: androidx.cardview.widget.CardView
    /**
     * Picks the accent colour in every when block below; ids other than 1, 2 and 3 fall back to
     * blue.
     */
    private var activeThemeId = 1 // Default blue theme

    /**
     * These labels feed the spinner, and performCalculation maps the selected label back to a
     * period count by matching the same strings, so both places must change together.
     */
    private val compoundFrequencies = listOf("Annually", "Semi-Annually", "Quarterly", "Monthly", "Daily")

    /**
     * Views must be bound before listeners or styling touch them, and listeners are attached
     * before applyThemeColors so the text changes and calculations that follow run with the
     * watchers in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interest_calculator)

        initViews()
        setupSpinner()
        setupListeners()
        
        // applyThemeColors already refreshes both toggle layouts and recalculates, so the calls
        // that follow repeat that work with the same state.
        applyThemeColors(1) // Default Blue Theme (#2196F3)
        updateModeLayouts()
        updatePeriodUnitLayouts()

        performCalculation()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnReset = findViewById(R.id.btn_reset)

        btnModeSimple = findViewById(R.id.btn_mode_simple)
        btnModeCompound = findViewById(R.id.btn_mode_compound)

        etPrincipal = findViewById(R.id.et_principal)
        btnClearPrincipal = findViewById(R.id.btn_clear_principal)
        btnPrincipalDec = findViewById(R.id.btn_principal_dec)
        btnPrincipalInc = findViewById(R.id.btn_principal_inc)

        etRate = findViewById(R.id.et_rate)
        btnRateDec = findViewById(R.id.btn_rate_dec)
        btnRateInc = findViewById(R.id.btn_rate_inc)

        etPeriod = findViewById(R.id.et_period)
        btnPeriodDec = findViewById(R.id.btn_period_dec)
        btnPeriodInc = findViewById(R.id.btn_period_inc)
        btnPeriodYears = findViewById(R.id.btn_period_years)
        btnPeriodMonths = findViewById(R.id.btn_period_months)

        layoutCompound = findViewById(R.id.layout_compound)
        spinnerCompoundFrequency = findViewById(R.id.spinner_compound_frequency)

        btnCalculate = findViewById(R.id.btn_calculate)

        cardResult = findViewById(R.id.card_result)
        tvTotalBalance = findViewById(R.id.tv_total_balance)
        tvTotalInterest = findViewById(R.id.tv_total_interest)

        tvBreakdownPrincipal = findViewById(R.id.tv_breakdown_principal)
        tvBreakdownInterest = findViewById(R.id.tv_breakdown_interest)

        btnCopy = findViewById(R.id.btn_copy)
        btnShare = findViewById(R.id.btn_share)

        rootLayout = findViewById(R.id.interest_calculator_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        cardInput = findViewById(R.id.card_input)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    /**
     * The adapter is backed by compoundFrequencies, so each item's toString is one of the labels
     * that performCalculation matches to get n.
     */
    private fun setupSpinner() {
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, compoundFrequencies)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCompoundFrequency.adapter = spinnerAdapter
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnReset.setOnClickListener {
            resetFields()
        }

        // Mode switch
        btnModeSimple.setOnClickListener {
            // Pressing the already active mode does nothing, which avoids a redundant restyle and
            // recalculation.
            if (!isSimpleMode) {
                isSimpleMode = true
                updateModeLayouts()
            }
        }

        btnModeCompound.setOnClickListener {
            if (isSimpleMode) {
                isSimpleMode = false
                updateModeLayouts()
            }
        }

        // Period duration units (Years/Months)
        btnPeriodYears.setOnClickListener {
            // updatePeriodUnitLayouts calculates once with the old text under the new unit;
            // setText below then fires the watcher, which recalculates with the converted value.
            if (!isPeriodYears) {
                isPeriodYears = true
                updatePeriodUnitLayouts()
                
                // Convert current value display automatically
                val currentVal = etPeriod.text.toString().toDoubleOrNull() ?: 12.0
                // Months become years to one decimal: 18 gives "1.5", 20 gives "1.7", so odd month
                // counts lose precision; empty or unparseable text is treated as 12 months and
                // shows "1.0".
                val yearsVal = currentVal / 12.0
                val format = String.format(Locale.US, "%.1f", yearsVal)
                etPeriod.setText(format)
            }
        }

        btnPeriodMonths.setOnClickListener {
            if (isPeriodYears) {
                isPeriodYears = false
                updatePeriodUnitLayouts()
                
                // Convert current value display automatically
                val currentVal = etPeriod.text.toString().toDoubleOrNull() ?: 1.0
                // Years become whole months: 1.5 gives "18"; empty or unparseable text is treated
                // as 1 year and shows "12".
                val monthsVal = currentVal * 12.0
                val format = String.format(Locale.US, "%.0f", monthsVal)
                etPeriod.setText(format)
            }
        }

        // Clear principal
        btnClearPrincipal.setOnClickListener {
            etPrincipal.text.clear()
        }

        // Edit field text changes for real-time updates
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The one watcher is shared by all three fields, so the clear button follows the
                // principal field even when the rate or period changes.
                btnClearPrincipal.visibility = if (etPrincipal.text.isEmpty()) View.GONE else View.VISIBLE
                performCalculation()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        etPrincipal.addTextChangedListener(watcher)
        etRate.addTextChangedListener(watcher)
        etPeriod.addTextChangedListener(watcher)

        spinnerCompoundFrequency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                performCalculation()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Increment/Decrement listeners
        btnPrincipalDec.setOnClickListener { adjustEditText(etPrincipal, -100.0, 1.0, 10000000.0) }
        btnPrincipalInc.setOnClickListener { adjustEditText(etPrincipal, 100.0, 1.0, 10000000.0) }

        btnRateDec.setOnClickListener { adjustEditText(etRate, -0.5, 0.1, 100.0) }
        btnRateInc.setOnClickListener { adjustEditText(etRate, 0.5, 0.1, 100.0) }

        btnPeriodDec.setOnClickListener { adjustEditText(etPeriod, -1.0, 1.0, 1000.0) }
        btnPeriodInc.setOnClickListener { adjustEditText(etPeriod, 1.0, 1.0, 1000.0) }

        // Calculate
        btnCalculate.setOnClickListener {
            performCalculation()
        }

        // Copy results
        btnCopy.setOnClickListener {
            // The copied text is whatever the result views last showed, including their labels and
            // dollar sign.
            val text1 = tvTotalBalance.text.toString()
            val text2 = tvTotalInterest.text.toString()
            val copyText = "$text1\n$text2"

            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Interest Calculation", copyText)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, getString(R.string.interest_copied), Toast.LENGTH_SHORT).show()
        }

        // Share results
        btnShare.setOnClickListener {
            val modeName = if (isSimpleMode) "Simple Interest" else "Compound Interest"
            val periodUnit = if (isPeriodYears) "Years" else "Months"
            val balanceText = tvTotalBalance.text.toString()
            val interestText = tvTotalInterest.text.toString()
            val principal = etPrincipal.text.toString()
            val rate = etRate.text.toString()
            val period = etPeriod.text.toString()
            
            // Principal, rate and period are taken as raw field text, not the parsed numbers, so
            // they appear exactly as typed.
            val shareText = "Trip / Interest Summary ($modeName):\n" +
                    "$balanceText\n" +
                    "$interestText\n" +
                    "Principal: " + principal + "\n" +
                    "Rate: " + rate + "% per year\n" +
                    "Period: " + period + " " + periodUnit

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, "Share interest result"))
        }
    }

    // Helper to adjust value inside an EditText
    private fun adjustEditText(editText: EditText, changeAmount: Double, minLimit: Double, maxLimit: Double) {
        val textStr = editText.text.toString().trim()
        // Empty or unparseable text starts from minLimit, so pressing principal plus on an empty
        // field gives 1 + 100 = 101.
        val currentVal = textStr.toDoubleOrNull() ?: minLimit
        var newVal = currentVal + changeAmount

        // limits bounds
        if (newVal < minLimit) newVal = minLimit
        // A clamp catches steps past either end: rate 0.1 minus 0.5 gives -0.4, which becomes 0.1.
        if (newVal > maxLimit) newVal = maxLimit

        // Display cleanly
        if (newVal == newVal.toLong().toDouble()) {
            editText.setText(newVal.toLong().toString())
        } else {
            editText.setText(String.format(Locale.US, "%.2f", newVal))
        }
    }

    /**
     * Restores simple mode, years, the default field values and the first spinner item.
     */
    private fun resetFields() {
        isSimpleMode = true
        isPeriodYears = true
        
        // Both layout updates recalculate on the old field text before the defaults are written;
        // each setText below recalculates again.
        updateModeLayouts()
        updatePeriodUnitLayouts()

        etPrincipal.setText("1000.00")
        etRate.setText("5.0")
        etPeriod.setText("1")
        spinnerCompoundFrequency.setSelection(0)
        
        // The card is hidden after the setText calls have shown it again, so after a reset it
        // stays hidden until the next edit, spinner pick or Calculate press.
        cardResult.visibility = View.GONE
        Toast.makeText(this, "Fields reset to default", Toast.LENGTH_SHORT).show()
    }

    /**
     * Styles the active mode button filled in the theme colour and the other outlined, shows the
     * frequency row only in compound mode, then recalculates.
     */
    private fun updateModeLayouts() {
        val activeColor = when (activeThemeId) {
            1 -> android.graphics.Color.parseColor("#2196F3") // Blue
            2 -> android.graphics.Color.parseColor("#4CAF50") // Green
            3 -> android.graphics.Color.parseColor("#64748B") // Slate
            else -> android.graphics.Color.parseColor("#2196F3")
        }

        if (isSimpleMode) {
            btnModeSimple.setBackgroundColor(activeColor)
            btnModeSimple.setTextColor(android.graphics.Color.WHITE)
            // strokeWidth is in pixels, so the inactive button gets a one pixel outline and the
            // active one none.
            btnModeSimple.strokeWidth = 0

            btnModeCompound.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnModeCompound.setTextColor(android.graphics.Color.parseColor("#64748B")) // Text secondary
            btnModeCompound.strokeWidth = 1
            btnModeCompound.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))

            layoutCompound.visibility = View.GONE
        } else {
            btnModeCompound.setBackgroundColor(activeColor)
            btnModeCompound.setTextColor(android.graphics.Color.WHITE)
            btnModeCompound.strokeWidth = 0

            btnModeSimple.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnModeSimple.setTextColor(android.graphics.Color.parseColor("#64748B")) // Text secondary
            btnModeSimple.strokeWidth = 1
            btnModeSimple.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))

            layoutCompound.visibility = View.VISIBLE
        }
        performCalculation()
    }

    /**
     * Same filled and outlined styling for the Years and Months buttons; the period text itself is
     * rescaled by the button listeners, not here.
     */
    private fun updatePeriodUnitLayouts() {
        val activeColor = when (activeThemeId) {
            1 -> android.graphics.Color.parseColor("#2196F3") // Blue
            2 -> android.graphics.Color.parseColor("#4CAF50") // Green
            3 -> android.graphics.Color.parseColor("#64748B") // Slate
            else -> android.graphics.Color.parseColor("#2196F3")
        }

        if (isPeriodYears) {
            btnPeriodYears.setBackgroundColor(activeColor)
            btnPeriodYears.setTextColor(android.graphics.Color.WHITE)
            btnPeriodYears.strokeWidth = 0

            btnPeriodMonths.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnPeriodMonths.setTextColor(android.graphics.Color.parseColor("#64748B"))
            btnPeriodMonths.strokeWidth = 1
            btnPeriodMonths.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        } else {
            btnPeriodMonths.setBackgroundColor(activeColor)
            btnPeriodMonths.setTextColor(android.graphics.Color.WHITE)
            btnPeriodMonths.strokeWidth = 0

            btnPeriodYears.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            btnPeriodYears.setTextColor(android.graphics.Color.parseColor("#64748B"))
            btnPeriodYears.strokeWidth = 1
            btnPeriodYears.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        }
        performCalculation()
    }

    /**
     * Reads the three fields, converts the period to years and the rate to a fraction, applies the
     * formula chosen by isSimpleMode, and writes the results to the four result views.
     */
    private fun performCalculation() {
        val pStr = etPrincipal.text.toString().trim()
        val rStr = etRate.text.toString().trim()
        val tStr = etPeriod.text.toString().trim()

        // Blank fields hide the card instead of showing stale numbers.
        if (pStr.isEmpty() || rStr.isEmpty() || tStr.isEmpty()) {
            cardResult.visibility = View.GONE
            return
        }

        val p = pStr.toDoubleOrNull()
        val rPercent = rStr.toDoubleOrNull()
        val tPeriod = tStr.toDoubleOrNull()

        // Zero passes these checks, so a zero rate or period shows a balance equal to the
        // principal and zero interest.
        if (p == null || p < 0.0 || rPercent == null || rPercent < 0.0 || tPeriod == null || tPeriod < 0.0) {
            cardResult.visibility = View.GONE
            return
        }

        // Convert time period to years
        val tYears = if (isPeriodYears) tPeriod else tPeriod / 12.0
        val r = rPercent / 100.0

        var interest = 0.0
        var totalBalance = 0.0

        if (isSimpleMode) {
            // Simple Interest Formula: I = P * r * t
            interest = p * r * tYears
            totalBalance = p + interest
        } else {
            // Compound Interest Formula: A = P(1 + r/n)^(nt)
            // n = compounding periods per year
            val frequencySelection = spinnerCompoundFrequency.selectedItem?.toString() ?: "Annually"
            val n = when (frequencySelection) {
                "Annually" -> 1
                "Semi-Annually" -> 2
                "Quarterly" -> 4
                "Monthly" -> 12
                "Daily" -> 365
                else -> 1
            }

            // Monthly at 5% for 1 year: 1000 × (1 + 0.05 / 12)^12 ≈ 1051.16, so the interest is
            // about 51.16; n * tYears is computed as a Double, so fractional periods work.
            totalBalance = p * Math.pow(1.0 + r / n, n * tYears)
            interest = totalBalance - p
        }

        // Cap decimals to 2 places
        val currencySymbol = "$"
        // Locale.US keeps a period as the decimal separator whatever the device locale, giving
        // text such as "Total Balance: $1050.00".
        tvTotalBalance.text = String.format(Locale.US, "Total Balance: %s%.2f", currencySymbol, totalBalance)
        tvTotalInterest.text = String.format(Locale.US, "Interest Earned: %s%.2f", currencySymbol, interest)

        tvBreakdownPrincipal.text = String.format(Locale.US, "%s%.2f", currencySymbol, p)
        tvBreakdownInterest.text = String.format(Locale.US, "%s%.2f", currencySymbol, interest)

        // Calculate theme colors
        val activeColor = when (activeThemeId) {
            1 -> android.graphics.Color.parseColor("#2196F3") // Blue
            2 -> android.graphics.Color.parseColor("#4CAF50") // Green
            3 -> android.graphics.Color.parseColor("#64748B") // Slate
            else -> android.graphics.Color.parseColor("#2196F3")
        }

        // The card colour is set on every calculation, so it follows activeThemeId after a theme
        // change.
        cardResult.setCardBackgroundColor(activeColor)

        cardResult.visibility = View.VISIBLE
    }

    /**
     * Stores the theme id and restyles the toggles, the Calculate button, the step button outlines
     * and the header, then recalculates so the result card picks up the colour.
     */
    private fun applyThemeColors(themeId: Int) {
        // Must be set before the layout updates below, because they read activeThemeId for their
        // fill colour.
        this.activeThemeId = themeId
        updateModeLayouts()
        updatePeriodUnitLayouts()
        val primaryColor = when (themeId) {
            1 -> android.graphics.Color.parseColor("#2196F3") // Blue
            2 -> android.graphics.Color.parseColor("#4CAF50") // Green
            3 -> android.graphics.Color.parseColor("#64748B") // Slate
            else -> android.graphics.Color.parseColor("#2196F3")
        }

        btnCalculate.backgroundTintList = android.content.res.ColorStateList.valueOf(primaryColor)
        btnPrincipalDec.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        btnPrincipalInc.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        btnRateDec.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        btnRateInc.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        btnPeriodDec.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))
        btnPeriodInc.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#CBD5E1"))

        // Apply header styling
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(android.graphics.Color.WHITE)
        btnBack.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)
        // The reset icon is tinted dark while the back icon and title are white.
        btnReset.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#1E293B"))

        // Transparent status bar with light icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // On API 30 and newer, a zero value under the APPEARANCE_LIGHT_STATUS_BARS mask clears
        // that flag, so status bar icons are drawn light.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // The legacy flag is cleared as well on every API level, so older versions also get light
        // icons over the transparent bar.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Refresh result card background colors
        performCalculation()
    }
}
