/*
 * Checks whether a year from 1 to 999,999 is a leap year, then shows the verdict, the closest
 * earlier leap year and up to five later ones. onCreate binds views, wires listeners, seeds the
 * field with the current calendar year and checks it. Input reaches checkYear three ways: the text
 * watcher on each parsable in-range edit, the stepper buttons through adjustYear, and the check
 * button through performCheck. Only performCheck reports bad input with a toast. checkYear alone
 * writes the result and info cards, and applyThemeColors restyles the buttons and the status bar
 * by theme number.
 */
package com.quanevo

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import java.util.Calendar

class LeapYearActivity : AppCompatActivity() {

    /**
     * All view fields are lateinit and filled by initViews, so initViews must run before
     * setupListeners, checkYear or applyThemeColors touch them.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnDecrement: MaterialButton
    private lateinit var btnIncrement: MaterialButton
    private lateinit var etYear: EditText
    private lateinit var btnCheck: MaterialButton
    private lateinit var cardResult: CardView
    private lateinit var tvResultTitle: TextView
    private lateinit var tvResultDesc: TextView
    private lateinit var cardInfo: CardView
    private lateinit var tvPrevLeap: TextView
    private lateinit var tvNextLeaps: TextView
    private lateinit var cardInput: CardView
    private lateinit var cardExplanation: CardView
    
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout

    /**
     * Holds the theme number last passed to applyThemeColors; it starts at 1, the theme onCreate
     * applies.
     */
    private var activeThemeId: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leap_year)

        // Views must be bound before listeners attach to them, and the watcher is attached before
        // the setText below, so seeding the field also runs checkYear through the watcher.
        initViews()
        setupListeners()

        // Initialize with current year
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        etYear.setText(currentYear.toString())
        checkYear(currentYear)

        applyThemeColors(1)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnDecrement = findViewById(R.id.btn_decrement)
        btnIncrement = findViewById(R.id.btn_increment)
        etYear = findViewById(R.id.et_year)
        btnCheck = findViewById(R.id.btn_check)
        cardResult = findViewById(R.id.card_result)
        tvResultTitle = findViewById(R.id.tv_result_title)
        tvResultDesc = findViewById(R.id.tv_result_desc)
        cardInfo = findViewById(R.id.card_info)
        tvPrevLeap = findViewById(R.id.tv_prev_leap)
        tvNextLeaps = findViewById(R.id.tv_next_leaps)
        
        rootLayout = findViewById(R.id.leap_year_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        
        // appBarLayout must already be assigned before it is handed to StatusBarUtil.
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        
        cardInput = findViewById(R.id.card_input)
        cardExplanation = findViewById(R.id.card_explanation)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnDecrement.setOnClickListener {
            adjustYear(-1)
        }

        btnIncrement.setOnClickListener {
            adjustYear(1)
        }

        btnCheck.setOnClickListener {
            performCheck()
        }

        etYear.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Checks live but quietly. Blank text, non-numbers and text too large for Int throw or
            // are skipped, and values outside 1..999999 such as 0 or -5 are ignored, so the last
            // result stays shown until a valid year appears. Programmatic setText calls pass
            // through here too.
            override fun afterTextChanged(s: Editable?) {
                val yearStr = s.toString().trim()
                if (yearStr.isNotEmpty()) {
                    try {
                        val year = yearStr.toInt()
                        if (year in 1..999999) {
                            checkYear(year)
                        }
                    } catch (e: NumberFormatException) {
                        // Keep clean while typing
                    }
                }
            }
        })
    }

    /**
     * Falls back to a fixed year when the field is blank or unparsable, then clamps, so minus on 1
     * stays 1 and plus on 999999 stays 999999. The selection call puts the cursor after the new
     * digits.
     */
    private fun adjustYear(amount: Int) {
        val currentStr = etYear.text.toString().trim()
        val currentYear = if (currentStr.isEmpty()) 2026 else currentStr.toIntOrNull() ?: 2026
        val nextYear = (currentYear + amount).coerceIn(1, 999999)
        etYear.setText(nextYear.toString())
        etYear.setSelection(etYear.text.length)
        checkYear(nextYear)
    }

    /**
     * The only path that explains rejected input: one toast for empty text, another for
     * non-numbers, Int overflow or values outside 1..999,999.
     */
    private fun performCheck() {
        val yearStr = etYear.text.toString().trim()
        if (yearStr.isEmpty()) {
            Toast.makeText(this, "Please enter a year", Toast.LENGTH_SHORT).show()
            return
        }
        val year = yearStr.toIntOrNull()
        if (year == null || year < 1 || year > 999999) {
            Toast.makeText(this, "Please enter a valid year between 1 and 999,999", Toast.LENGTH_SHORT).show()
            return
        }
        checkYear(year)
    }

    /**
     * Gregorian rule: divisible by 4 but not by 100, unless divisible by 400. For example, 2024 is
     * true, 1900 is false (divisible by 100 but not 400), and 2000 is true.
     */
    private fun isLeapYear(year: Int): Boolean {
        return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
    }

    /**
     * Expects a year already in 1..999999, since callers check the range. Both cards are rewritten
     * on every call, so the screen reflects the last year checked.
     */
    private fun checkYear(year: Int) {
        val isLeap = isLeapYear(year)

        // Show dynamic cards
        cardResult.visibility = View.VISIBLE
        cardInfo.visibility = View.VISIBLE

        if (isLeap) {
            tvResultTitle.text = "$year IS a Leap Year!"
            tvResultDesc.text = "It consists of 366 days, adding an extra leap day (February 29)."
            cardResult.setCardBackgroundColor(Color.parseColor("#4CAF50"))
        } else {
            tvResultTitle.text = "$year is NOT a Leap Year"
            tvResultDesc.text = "It is a common year consisting of 365 days."
            cardResult.setCardBackgroundColor(Color.parseColor("#64748B"))
        }

        // Previous leap year check
        var prevYear = year - 1
        var foundPrev = false
        while (prevYear >= 1) {
            if (isLeapYear(prevYear)) {
                tvPrevLeap.text = prevYear.toString()
                foundPrev = true
                break
            }
            prevYear--
        }
        if (!foundPrev) {
            tvPrevLeap.text = "N/A"
        }

        // Next 5 leap years
        val nextLeaps = mutableListOf<Int>()
        var nextYr = year + 1
        while (nextLeaps.size < 5 && nextYr <= 999999) {
            if (isLeapYear(nextYr)) {
                nextLeaps.add(nextYr)
            }
            nextYr++
        }
        tvNextLeaps.text = nextLeaps.joinToString(", ")
    }

    /**
     * The three known themes differ only in the check button tint, and every other setting is
     * identical. Any other id only updates activeThemeId.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        when (themeId) {
            1 -> {
                val classicColor = Color.parseColor("#2196F3")
                btnCheck.backgroundTintList = ColorStateList.valueOf(classicColor)
                btnIncrement.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                btnDecrement.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
                tvToolbarTitle.setTextColor(Color.WHITE)
                btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
                // On API 30+ the insets controller clears the light-status-bar appearance, giving
                // light icons over the transparent bar, and the legacy flag is cleared as well for
                // older releases.
                window.statusBarColor = Color.TRANSPARENT
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            2 -> {
                val cozyColor = Color.parseColor("#4CAF50")
                btnCheck.backgroundTintList = ColorStateList.valueOf(cozyColor)
                btnIncrement.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                btnDecrement.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
                tvToolbarTitle.setTextColor(Color.WHITE)
                btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
                window.statusBarColor = Color.TRANSPARENT
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            3 -> {
                val neuralColor = Color.parseColor("#64748B")
                btnCheck.backgroundTintList = ColorStateList.valueOf(neuralColor)
                btnIncrement.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                btnDecrement.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
                tvToolbarTitle.setTextColor(Color.WHITE)
                btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
                window.statusBarColor = Color.TRANSPARENT
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }
}
