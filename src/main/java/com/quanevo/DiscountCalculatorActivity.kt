/*
 * Runs a discount calculator screen. It reads a price, a main discount percent, an optional extra
 * discount and an optional tax rate, and rebuilds the result card after almost every input change.
 * initViews must run before setupListeners, which wires the text watchers, the seek bar, the chips
 * and the switches so each one calls performCalculation. The discount field and the seek bar
 * mirror each other, guarded by the shared isSyncing flag. applyThemeColors stores activeThemeId,
 * which performCalculation reads to colour the result card, and copy and share read back the text
 * the last calculation left on screen.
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
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.graphics.toColorInt

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.Locale

class DiscountCalculatorActivity : AppCompatActivity() {
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnReset: ImageButton
    private lateinit var etOriginalPrice: EditText
    private lateinit var btnClearPrice: ImageButton
    private lateinit var etDiscount: EditText
    private lateinit var sbDiscount: SeekBar
    private lateinit var btnChip10: MaterialButton
    private lateinit var btnChip15: MaterialButton
    private lateinit var btnChip20: MaterialButton
    private lateinit var btnChip30: MaterialButton
    private lateinit var btnChip50: MaterialButton
    private lateinit var switchAdditional: SwitchMaterial
    private lateinit var etAdditionalDiscount: EditText
    private lateinit var switchTax: SwitchMaterial
    private lateinit var etTax: EditText
    private lateinit var btnCalculate: MaterialButton
    private lateinit var cardResult: CardView
    private lateinit var tvFinalPrice: TextView
    private lateinit var tvSavings: TextView
    private lateinit var tvBreakdownOriginal: TextView
    private lateinit var tvBreakdownDiscount: TextView
    private lateinit var tvBreakdownTax: TextView
    private lateinit var layoutBreakdownTax: View
    private lateinit var btnCopy: MaterialButton
    private lateinit var btnShare: MaterialButton

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var cardInput: CardView
    private lateinit var cardAdditional: CardView

    /**
     * Set while one discount control writes to the other, so the second control's listener returns
     * at once instead of writing back and looping.
     */
    private var isSyncing = false

    /**
     * Views are looked up first, then listeners are attached and the theme is applied. The theme
     * step already calls performCalculation once, and the call after it runs again. With an empty
     * price field both calls just hide the result card.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discount_calculator)

        initViews()
        setupListeners()
        applyThemeColors(1)
        performCalculation()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnReset = findViewById(R.id.btn_reset)
        etOriginalPrice = findViewById(R.id.et_original_price)
        btnClearPrice = findViewById(R.id.btn_clear_price)
        etDiscount = findViewById(R.id.et_discount)
        sbDiscount = findViewById(R.id.sb_discount)
        btnChip10 = findViewById(R.id.btn_chip_10)
        btnChip15 = findViewById(R.id.btn_chip_15)
        btnChip20 = findViewById(R.id.btn_chip_20)
        btnChip30 = findViewById(R.id.btn_chip_30)
        btnChip50 = findViewById(R.id.btn_chip_50)
        switchAdditional = findViewById(R.id.switch_additional)
        etAdditionalDiscount = findViewById(R.id.et_additional_discount)
        switchTax = findViewById(R.id.switch_tax)
        etTax = findViewById(R.id.et_tax)
        btnCalculate = findViewById(R.id.btn_calculate)
        cardResult = findViewById(R.id.card_result)
        tvFinalPrice = findViewById(R.id.tv_final_price)
        tvSavings = findViewById(R.id.tv_savings)
        tvBreakdownOriginal = findViewById(R.id.tv_breakdown_original)
        tvBreakdownDiscount = findViewById(R.id.tv_breakdown_discount)
        tvBreakdownTax = findViewById(R.id.tv_breakdown_tax)
        layoutBreakdownTax = findViewById(R.id.layout_breakdown_tax)
        btnCopy = findViewById(R.id.btn_copy)
        btnShare = findViewById(R.id.btn_share)

        rootLayout = findViewById(R.id.discount_calculator_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        val finalAppBarLayout = appBarLayout
        StatusBarUtil.applyStatusBarPadding(finalAppBarLayout)
        StatusBarUtil.applyHeaderBackground(finalAppBarLayout)
        cardInput = findViewById(R.id.card_input)
        cardAdditional = findViewById(R.id.card_additional)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnReset.setOnClickListener {
            resetFields()
        }

        // Clear Price Action
        btnClearPrice.setOnClickListener {
            etOriginalPrice.text.clear()
        }

        etOriginalPrice.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button is shown only while the price field holds text.
                btnClearPrice.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                performCalculation()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Discount field & SeekBar sync
        etDiscount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isSyncing) return
                // A decimal such as "12.5" gives null, so the bar does not move, yet
                // performCalculation still uses 12.5. "150" moves the bar to 100, but
                // performCalculation rejects 150 and hides the card.
                val valInt = s.toString().toIntOrNull()
                if (valInt != null) {
                    val clampedVal = valInt.coerceIn(0, 100)
                    // Setting progress fires onProgressChanged, and the flag makes that callback
                    // return at once.
                    isSyncing = true
                    sbDiscount.progress = clampedVal
                    isSyncing = false
                }
                performCalculation()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        sbDiscount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Also fires for progress set from code, since fromUser is not checked, so chips and
            // reset pass through here too.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (isSyncing) return
                // The flag stops the discount watcher from reacting to this setText.
                // performCalculation then runs once, from here.
                isSyncing = true
                etDiscount.setText(progress.toString())
                isSyncing = false
                performCalculation()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Quick Chips
        val handleChipClick: (Int) -> Unit = { percent ->
            sbDiscount.progress = percent
            etDiscount.setText(percent.toString())
            performCalculation()
        }
        // Setting progress already fires the seek bar listener, which writes the text and
        // recalculates. The explicit setText then fires the discount watcher, so one chip press
        // recalculates several times with the same inputs.
        btnChip10.setOnClickListener { handleChipClick(10) }
        btnChip15.setOnClickListener { handleChipClick(15) }
        btnChip20.setOnClickListener { handleChipClick(20) }
        btnChip30.setOnClickListener { handleChipClick(30) }
        btnChip50.setOnClickListener { handleChipClick(50) }

        // Additional Discount Toggle
        switchAdditional.setOnCheckedChangeListener { _, isChecked ->
            etAdditionalDiscount.visibility = if (isChecked) View.VISIBLE else View.GONE
            // Hiding the field does not clear it; performCalculation only skips reading it while
            // the switch is off.
            performCalculation()
        }

        etAdditionalDiscount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performCalculation()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Tax Toggle
        switchTax.setOnCheckedChangeListener { _, isChecked ->
            etTax.visibility = if (isChecked) View.VISIBLE else View.GONE
            performCalculation()
        }

        etTax.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performCalculation()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Watchers already recalculate on each edit, so this gives the same result as the last
        // change.
        btnCalculate.setOnClickListener {
            performCalculation()
        }

        // Copy
        btnCopy.setOnClickListener {
            // Copies whatever the result views last showed, even if the card is hidden now,
            // because reset and invalid input hide the card without clearing the text.
            val finalPriceText = tvFinalPrice.text
            val savingsText = tvSavings.text
            val copyBuffer = "$finalPriceText\n$savingsText"
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("Discount Calculation", copyBuffer)
            clipboard.setPrimaryClip(clipData)
            Toast.makeText(this, getString(R.string.discount_copied), Toast.LENGTH_SHORT).show()
        }

    // Share
        btnShare.setOnClickListener {
        val finalPriceStr = tvFinalPrice.text
        val savingsStr = tvSavings.text
        val origStr = tvBreakdownOriginal.text
        val discStr = tvBreakdownDiscount.text
        // The tax line is left blank when the tax row is hidden, but its label is still sent.
        val taxStr = if (layoutBreakdownTax.visibility == View.VISIBLE) tvBreakdownTax.text else ""
        val shareText = "$finalPriceStr\n$savingsStr\nOriginal Price: $origStr\nTotal Discount: $discStr\nTax Amount: $taxStr"
        
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        sendIntent.type = "text/plain"
        // Wraps the plain-text intent in a chooser, so the user picks the receiving app each time.
        startActivity(Intent.createChooser(sendIntent, "Share discount result"))
    }
}

/**
 * Restores the defaults: empty price, 20% discount, extra discount 10 (off) and tax 8.0 (off).
 * Clearing the price first makes every recalculation fired by the later setters hide the card, and
 * the card is hidden again at the end.
 */
private fun resetFields() {
    etOriginalPrice.text.clear()
    // This fires the seek bar listener, which writes "20" itself; the setText below then fires the
    // discount watcher as well.
    sbDiscount.progress = 20
    etDiscount.setText("20")
    // The switch listener fires only if the state actually changes, so the field visibility is
    // also set directly on the next lines.
    switchAdditional.isChecked = false
    etAdditionalDiscount.setText("10")
    etAdditionalDiscount.visibility = View.GONE
    switchTax.isChecked = false
    etTax.setText("8.0")
    etTax.visibility = View.GONE
    cardResult.visibility = View.GONE
    Toast.makeText(this, "Fields reset to default", Toast.LENGTH_SHORT).show()
}

/**
 * Checks each input in turn and hides the result card on the first invalid one, so stale results
 * never stay visible. Only after every check passes does it fill the texts and show the card.
 */
private fun performCalculation() {
    val priceStr = etOriginalPrice.text.toString().trim()
    if (priceStr.isEmpty()) {
        cardResult.visibility = View.GONE
        return
    }

    // Zero is accepted and yields $0.00 everywhere; negative and non-numeric prices hide the card.
    val priceVal = priceStr.toDoubleOrNull()
    if (priceVal == null || priceVal < 0) {
        cardResult.visibility = View.GONE
        return
    }

    val discountStr = etDiscount.text.toString().trim()
    // An empty or non-numeric discount counts as 0%, which leaves the price undiscounted rather
    // than hiding the card.
    val discountRate = discountStr.toDoubleOrNull() ?: 0.0

    if (discountRate < 0 || discountRate > 100) {
        cardResult.visibility = View.GONE
        return
    }

    // Apply regular discount
    var currentPrice = priceVal * (1.0 - discountRate / 100.0)

    // Apply Additional Discount
    var additionalRate = 0.0
    // With the switch off the rate stays 0, and the multiplication below leaves the price
    // unchanged.
    if (switchAdditional.isChecked) {
        additionalRate = etAdditionalDiscount.text.toString().toDoubleOrNull() ?: 0.0
    }
    if (additionalRate < 0 || additionalRate > 100) {
        cardResult.visibility = View.GONE
        return
    }
    // The discounts compound: 20% then 10% leaves 0.8 × 0.9 = 0.72 of the price, a 28% cut rather
    // than 30%.
    currentPrice *= (1.0 - additionalRate / 100.0)

    // Apply Tax
    var taxAmount = 0.0
    var taxRate = 0.0
    if (switchTax.isChecked) {
        // The tax rate has no range check and is charged on the already discounted price;
        // unparsable text counts as 0.
        taxRate = etTax.text.toString().toDoubleOrNull() ?: 0.0
        taxAmount = currentPrice * (taxRate / 100.0)
        currentPrice += taxAmount
    }

    val finalPrice = currentPrice
    // Savings are recomputed from the rates and leave tax out. For a price of 100, 20% and 10%:
    // 100 − 72 = 28, while with 8% tax the final price is 72 + 5.76 = 77.76.
    val totalSavings = priceVal - (priceVal * (1.0 - discountRate / 100.0) * (1.0 - additionalRate / 100.0))

    // Update UI values
    tvFinalPrice.text = String.format(Locale.US, "Final Price: $%.2f", finalPrice)
    tvSavings.text = String.format(Locale.US, "You save: $%.2f", totalSavings)

    // Update Breakdown
    tvBreakdownOriginal.text = String.format(Locale.US, "$%.2f", priceVal)
    // The breakdown shows the combined discount of both rates, the same figure as the savings
    // line.
    val discountPriceAmount = totalSavings
    tvBreakdownDiscount.text = String.format(Locale.US, "-$%.2f", discountPriceAmount)

    if (switchTax.isChecked) {
        layoutBreakdownTax.visibility = View.VISIBLE
        // For the example above this reads "+$5.76 (8.0%)".
        tvBreakdownTax.text = String.format(Locale.US, "+$%.2f (%.1f%%)", taxAmount, taxRate)
    } else {
        layoutBreakdownTax.visibility = View.GONE
    }

    // Update dynamic theme accent in result style
    val accent = when (activeThemeId) {
        // Uses the same id-to-colour mapping as applyThemeColors; id 1 or any unknown id gives
        // blue.
        2 -> "#4CAF50".toColorInt()
        3 -> "#64748B".toColorInt()
        else -> "#2196F3".toColorInt()
    }
    cardResult.setCardBackgroundColor(accent)

    cardResult.visibility = View.VISIBLE
}

    /**
     * Starts at 1, which gives the blue accent. applyThemeColors replaces it, and
     * performCalculation reads it to colour the result card.
     */
    private var activeThemeId: Int = 1

    /**
     * Stores the theme id and tints the calculate button and seek bar with its accent. The header
     * keeps a fixed drawable with white title and back icon whatever the id. It then recalculates
     * so the result card takes the new accent.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        val accent = when (themeId) {
            2 -> "#4CAF50".toColorInt()
            3 -> "#64748B".toColorInt()
            else -> "#2196F3".toColorInt()
        }

        val buttonTint = ColorStateList.valueOf(accent)
        btnCalculate.backgroundTintList = buttonTint
        sbDiscount.thumbTintList = buttonTint
        sbDiscount.progressTintList = buttonTint

        // Apply the shared header background to AppBarLayout
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        // The reset icon keeps a dark tint while the other header icons are white.
        btnReset.imageTintList = ColorStateList.valueOf("#1E293B".toColorInt())
        
        // Force status bar icons to be white
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The mask names the light-status-bar flag and the value 0 clears it, giving light
            // icons on a dark bar.
            window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        // Clears the older light-status-bar flag too; this runs on every version, including those
        // that took the branch above.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Recalculates so a visible result card is repainted with the new accent.
        performCalculation()
    }
}
