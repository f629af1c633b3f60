/*
 * Generates random passwords from the character classes the user ticks, using one SecureRandom,
 * and shows each result with an entropy-based strength label and coloured dot. onCreate binds the
 * views, wires the listeners, applies the blue theme and then generates once. After that, every
 * slider move or checkbox click regenerates at once. generatePassword reads the slider and
 * checkboxes, builds the pool, guarantees one character per chosen class, fills the rest,
 * shuffles, then rates and tints. With no class chosen, the display holds a warning string
 * instead, and copy and share compare against that exact string to skip it.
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
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox

import java.security.SecureRandom

class PasswordGeneratorActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView

    private lateinit var cardResult: CardView
    private lateinit var tvPasswordDisplay: TextView
    private lateinit var viewStrengthDot: View
    private lateinit var tvStrengthValue: TextView

    private lateinit var btnGenerate: MaterialButton
    private lateinit var btnCopy: MaterialButton
    private lateinit var btnShare: MaterialButton

    private lateinit var cardSettings: CardView
    private lateinit var tvPasswordLengthLabel: TextView
    private lateinit var sbPasswordLength: SeekBar

    private lateinit var cbUppercase: MaterialCheckBox
    private lateinit var cbLowercase: MaterialCheckBox
    private lateinit var cbNumbers: MaterialCheckBox
    private lateinit var cbSymbols: MaterialCheckBox

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout

    /**
     * One generator serves the mandatory picks, the filler picks and the shuffle, so every random
     * choice in a password comes from SecureRandom.
     */
    private val random = SecureRandom()
    private val uppercaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val lowercaseChars = "abcdefghijklmnopqrstuvwxyz"
    private val numberChars = "0123456789"
    /**
     * The dollar sign is escaped so Kotlin does not read it as a string template. Together with
     * the other three sets the full pool is 26 + 26 + 10 + 26 = 88 characters.
     */
    private val symbolChars = "!@#\$%^&*()-_=+[]{}|;:,.<>?"

    /**
     * Records the last id passed to applyThemeColors.
     */
    private var activeThemeId = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_generator)

        initViews()
        setupListeners()
        // Must run after initViews, because it tints the lateinit card, slider, checkboxes and
        // toolbar views.
        applyThemeColors(1)
        // Runs after the listeners and views exist, so the screen opens with a password rather
        // than the layout's placeholder text.
        generatePassword() // Initial generate
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        cardResult = findViewById(R.id.card_result)
        tvPasswordDisplay = findViewById(R.id.tv_password_display)
        viewStrengthDot = findViewById(R.id.view_strength_dot)
        tvStrengthValue = findViewById(R.id.tv_strength_value)

        btnGenerate = findViewById(R.id.btn_generate)
        btnCopy = findViewById(R.id.btn_copy)
        btnShare = findViewById(R.id.btn_share)

        cardSettings = findViewById(R.id.card_settings)
        tvPasswordLengthLabel = findViewById(R.id.tv_password_length_label)
        sbPasswordLength = findViewById(R.id.sb_password_length)

        cbUppercase = findViewById(R.id.cb_uppercase)
        cbLowercase = findViewById(R.id.cb_lowercase)
        cbNumbers = findViewById(R.id.cb_numbers)
        cbSymbols = findViewById(R.id.cb_symbols)

        rootLayout = findViewById(R.id.password_generator_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        // Apply status bar padding standard
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        sbPasswordLength.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Must match the offset in generatePassword. Progress 0 gives length 4 and
                // progress 12 gives 16.
                val actualLength = progress + 4 // Base offset is 4
                tvPasswordLengthLabel.text = getString(R.string.password_length, actualLength)
                // fromUser is ignored, so each step while dragging, and any programmatic progress
                // change, produces a fresh password.
                generatePassword()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // A checkbox toggles its checked state before its click listener runs, so generatePassword
        // reads the new state.
        val checkListener: (View) -> Unit = {
            generatePassword()
        }

        cbUppercase.setOnClickListener(checkListener)
        cbLowercase.setOnClickListener(checkListener)
        cbNumbers.setOnClickListener(checkListener)
        cbSymbols.setOnClickListener(checkListener)

        btnGenerate.setOnClickListener {
            generatePassword()
        }

        btnCopy.setOnClickListener {
            val pass = tvPasswordDisplay.text.toString()
            // Skips copying when the display shows the no-options warning. This works only while
            // the text equals that string resource exactly.
            if (pass.isNotEmpty() && pass != getString(R.string.password_select_options_warning)) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Generated Password", pass)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(R.string.password_copied), Toast.LENGTH_SHORT).show()
            }
        }

        btnShare.setOnClickListener {
            val pass = tvPasswordDisplay.text.toString()
            if (pass.isNotEmpty() && pass != getString(R.string.password_select_options_warning)) {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, pass)
                    type = "text/plain"
                }
                // Wrapping the send intent in a chooser shows the app picker on every share, not a
                // remembered default.
                val shareIntent = Intent.createChooser(sendIntent, "Share Password")
                startActivity(shareIntent)
            }
        }
    }

    private fun generatePassword() {
        // Same offset as the slider listener, so the length shown on the label and the length
        // generated stay equal.
        val length = sbPasswordLength.progress + 4
        val includeUpper = cbUppercase.isChecked
        val includeLower = cbLowercase.isChecked
        val includeNumbers = cbNumbers.isChecked
        val includeSymbols = cbSymbols.isChecked

        val charPool = StringBuilder()
        // Receives one random character from each selected class, so every chosen class appears at
        // least once.
        val mandatoryChars = mutableListOf<Char>()

        // Ends equal to the pool length and feeds the entropy estimate. For example, lowercase
        // plus numbers gives 26 + 10 = 36.
        var poolSize = 0
        if (includeUpper) {
            charPool.append(uppercaseChars)
            mandatoryChars.add(uppercaseChars[random.nextInt(uppercaseChars.length)])
            poolSize += uppercaseChars.length
        }
        if (includeLower) {
            charPool.append(lowercaseChars)
            mandatoryChars.add(lowercaseChars[random.nextInt(lowercaseChars.length)])
            poolSize += lowercaseChars.length
        }
        if (includeNumbers) {
            charPool.append(numberChars)
            mandatoryChars.add(numberChars[random.nextInt(numberChars.length)])
            poolSize += numberChars.length
        }
        if (includeSymbols) {
            charPool.append(symbolChars)
            mandatoryChars.add(symbolChars[random.nextInt(symbolChars.length)])
            poolSize += symbolChars.length
        }

        // With no class selected the pool is empty, and random.nextInt(0) would throw. Returning
        // here shows the red warning and an N/A strength instead.
        if (charPool.isEmpty()) {
            tvPasswordDisplay.text = getString(R.string.password_select_options_warning)
            tvPasswordDisplay.textSize = warningTextSize()
            tvPasswordDisplay.setTextColor(Color.parseColor("#EF4444"))
            tvStrengthValue.text = "Strength: N/A"
            viewStrengthDot.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            return
        }

        // Build character pool
        val pool = charPool.toString()
        val generated = mutableListOf<Char>()

        // Add mandatory chars to guarantee selected character classes
        generated.addAll(mandatoryChars)

        // Fill the remaining length with random characters from the pool
        val remainingLength = length - generated.size
        // There are at most four mandatory characters and the minimum length is 4, so this count
        // is never negative. With length 4 and all classes ticked it is 0 and the loop is skipped.
        for (i in 0 until remainingLength) {
            val index = random.nextInt(pool.length)
            generated.add(pool[index])
        }

        // Shuffle so the mandatory characters are not at fixed positions
        generated.shuffle(random)
        // The chars are joined with no separator, so the password length equals the slider length.
        val password = generated.joinToString("")

        tvPasswordDisplay.text = password
        // Restores the size and colour that the warning branch may have changed on an earlier
        // call.
        tvPasswordDisplay.textSize = passwordTextSize()
        tvPasswordDisplay.setTextColor(Color.WHITE)

        // Calculate and update strength
        val strength = calculateStrength(password, poolSize)
        updateStrengthUI(strength)
    }

    /**
     * TextView.setTextSize(float) interprets these values as sp.
     */
    private fun passwordTextSize(): Float = 22f
    private fun warningTextSize(): Float = 15f

    /**
     * Estimates entropy as length × log2(poolSize), treating every character as a uniform pick
     * from the whole pool. For example, 16 characters from 88 give about 16 × 6.46 ≈ 103 (Very
     * Strong), 12 lowercase give about 56.4 (Strong), and 8 digits give about 26.6 (Weak).
     */
    private fun calculateStrength(password: String, poolSize: Int): String {
        if (password.isEmpty()) return "Weak"
        // Entropy = length * log2(poolSize)
        val entropy = password.length.toDouble() * (kotlin.math.ln(poolSize.toDouble()) / kotlin.math.ln(2.0))

        return when {
            entropy < 35.0 -> "Weak"
            entropy < 55.0 -> "Medium"
            entropy < 75.0 -> "Strong"
            else -> "Very Strong"
        }
    }

    private fun updateStrengthUI(strength: String) {
        tvStrengthValue.text = getString(R.string.strength_label, strength)

        // Matches the literal labels returned by calculateStrength, so renaming one there drops it
        // to the gray fallback.
        val color = when (strength) {
            "Weak" -> ContextCompat.getColor(this, R.color.strength_weak)
            "Medium" -> ContextCompat.getColor(this, R.color.strength_medium)
            "Strong" -> ContextCompat.getColor(this, R.color.strength_strong)
            "Very Strong" -> ContextCompat.getColor(this, R.color.strength_very_strong)
            else -> Color.GRAY
        }

        viewStrengthDot.backgroundTintList = ColorStateList.valueOf(color)
    }

    /**
     * Ids other than 1–3 fall back to the blue accent.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        val accentColor = when (themeId) {
            1 -> Color.parseColor("#2196F3") // Blue
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Gray
            else -> Color.parseColor("#2196F3")
        }

        // The result card takes the accent colour, and the password text is set to white in
        // generatePassword so it stays readable on it.
        cardResult.setCardBackgroundColor(accentColor)

        // Sliders and Checkboxes tint
        sbPasswordLength.thumbTintList = ColorStateList.valueOf(accentColor)
        sbPasswordLength.progressTintList = ColorStateList.valueOf(accentColor)

        // The first matching state wins: checked boxes use the accent, and the negated attribute
        // makes unchecked boxes slate gray.
        val states = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked)
            ),
            intArrayOf(
                accentColor,
                Color.parseColor("#94A3B8")
            )
        )
        cbUppercase.buttonTintList = states
        cbLowercase.buttonTintList = states
        cbNumbers.buttonTintList = states
        cbSymbols.buttonTintList = states

        // Header background and white toolbar content
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

        // Transparent status bar with light icons
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and later, clearing APPEARANCE_LIGHT_STATUS_BARS gives light status-bar icons
        // over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Runs on every API level, clearing the older light-status-bar flag, so versions before 30
        // also get light icons.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
