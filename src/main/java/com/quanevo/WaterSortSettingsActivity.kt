/*
 * Shows the game's settings screen and saves every choice in one private SharedPreferences file,
 * using the KEY_ constants. onCreate inflates the layout, opens that file, binds views and
 * attaches listeners before loading stored values. Because of that order, the checked states set
 * in loadSettings pass through the listeners and write the values just read back to the file. The
 * switches and theme group save on each change, while the stats texts are only read. A
 * confirmation dialog overwrites level and best score, then reruns loadSettings to refresh the
 * screen.
 */
package com.quanevo

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton

class WaterSortSettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any method that reads it runs; every listener and loadSettings
     * dereference it.
     */
    private lateinit var prefs: SharedPreferences

    // UI Elements
    private lateinit var btnBack: ImageView
    private lateinit var tvToolbarTitle: TextView
    private lateinit var switchSound: SwitchCompat
    private lateinit var switchMusic: SwitchCompat
    private lateinit var switchVibration: SwitchCompat
    private lateinit var rgThemes: RadioGroup
    private lateinit var rbThemeNeon: RadioButton
    private lateinit var rbThemePastel: RadioButton
    private lateinit var rbThemeClassic: RadioButton
    private lateinit var tvStatsLevel: TextView
    private lateinit var tvStatsHighScore: TextView
    private lateinit var btnResetProgress: MaterialButton

    // Preferences Keys
    private val PREFS_NAME = "water_sort_prefs"
    private val KEY_THEME = "water_sort_theme"
    private val KEY_CURRENT_LEVEL = "water_sort_current_level"
    private val KEY_BEST_SCORE = "water_sort_best_score"
    private val KEY_SOUND = "water_sort_sound"
    private val KEY_MUSIC = "water_sort_music"
    private val KEY_VIBRATION = "water_sort_vibration"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_sort_settings)

        // Must be opened before setupListeners and loadSettings, both of which use prefs.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        initViews()
        setupListeners()
        loadSettings()
        applyThemeColors()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        switchSound = findViewById(R.id.switch_sound)
        switchMusic = findViewById(R.id.switch_music)
        switchVibration = findViewById(R.id.switch_vibration)
        rgThemes = findViewById(R.id.rg_themes)
        rbThemeNeon = findViewById(R.id.rb_theme_neon)
        rbThemePastel = findViewById(R.id.rb_theme_pastel)
        rbThemeClassic = findViewById(R.id.rb_theme_classic)
        tvStatsLevel = findViewById(R.id.tv_stats_level)
        tvStatsHighScore = findViewById(R.id.tv_stats_highscore)
        btnResetProgress = findViewById(R.id.btn_reset_progress)
        
        val appBar = findViewById<AppBarLayout>(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBar)
        StatusBarUtil.applyHeaderBackground(appBar)
        
        // Transparent status bar with light icons over the header
        window.statusBarColor = Color.TRANSPARENT
        // insetsController exists from API 30; passing 0 as the value with the light-status-bar
        // mask clears only that bit and leaves other appearance flags unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0, // clears the light-status-bar appearance (light icons)
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Runs on every API level and clears the legacy light-status-bar flag with an AND of its
        // inverse, so the other visibility flags stay set.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Each toggle is saved with apply(), which updates the in-memory preferences at once and
        // writes to disk in the background.
        switchSound.setOnCheckedChangeListener { _, isChecked: Boolean ->
            prefs.edit().putBoolean(KEY_SOUND, isChecked).apply()
        }

        switchMusic.setOnCheckedChangeListener { _, isChecked: Boolean ->
            prefs.edit().putBoolean(KEY_MUSIC, isChecked).apply()
        }

        switchVibration.setOnCheckedChangeListener { _, isChecked: Boolean ->
            prefs.edit().putBoolean(KEY_VIBRATION, isChecked).apply()
        }

        // Theme ids: 1 = neon, 2 = pastel, 3 = classic
        rgThemes.setOnCheckedChangeListener { _, checkedId ->
            val selectedTheme = when (checkedId) {
                // The saved integer is what loadSettings maps back to a button; any other id, such
                // as the -1 a cleared group reports, is saved as neon (1).
                R.id.rb_theme_neon -> 1
                R.id.rb_theme_pastel -> 2
                R.id.rb_theme_classic -> 3
                else -> 1
            }
            prefs.edit().putInt(KEY_THEME, selectedTheme).apply()
        }

        btnResetProgress.setOnClickListener {
            showResetConfirmationDialog()
        }
    }

    /**
     * Missing toggle keys default to true, so with nothing saved all three switches show on.
     */
    private fun loadSettings() {
        // Toggles
        switchSound.isChecked = prefs.getBoolean(KEY_SOUND, true)
        switchMusic.isChecked = prefs.getBoolean(KEY_MUSIC, true)
        switchVibration.isChecked = prefs.getBoolean(KEY_VIBRATION, true)

        // Themes
        val activeTheme = prefs.getInt(KEY_THEME, 1)
        // A stored theme outside 1 to 3 matches no branch and leaves every button unchecked.
        when (activeTheme) {
            1 -> rbThemeNeon.isChecked = true
            2 -> rbThemePastel.isChecked = true
            3 -> rbThemeClassic.isChecked = true
        }

        // Stats
        val currentLevel = prefs.getInt(KEY_CURRENT_LEVEL, 7)
        // With nothing saved the screen shows "Level 7" and 1280; after a reset it shows "Level 1"
        // and 0.
        val bestScore = prefs.getInt(KEY_BEST_SCORE, 1280)
        tvStatsLevel.text = "Level $currentLevel"
        tvStatsHighScore.text = bestScore.toString()
    }

    /**
     * Runs after loadSettings; the title and back icon are set to white whatever theme is
     * selected.
     */
    private fun applyThemeColors() {
        // Apply Header Background
        val appBar = findViewById<View>(R.id.appbar_layout)
        StatusBarUtil.applyHeaderBackground(appBar)

        // Force White text and icons on the header background
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
    }

    private fun showResetConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Reset Game Progress?")
            .setMessage("Are you sure you want to reset your level to 1 and wipe your high score? This action cannot be undone.")
            .setPositiveButton("Reset") { _, _ ->
                val editor = prefs.edit()
                // Both values go through one editor, so they are applied together.
                editor.putInt(KEY_CURRENT_LEVEL, 1)
                editor.putInt(KEY_BEST_SCORE, 0)
                editor.apply()
                // Reloading rebinds every control, not just the stats; the switch and theme
                // listeners fire again only where a checked state actually changes.
                loadSettings()
                Toast.makeText(this, "Game progress reset successfully!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
