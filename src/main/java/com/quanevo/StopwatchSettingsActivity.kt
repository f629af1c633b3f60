/*
 * Shows and edits the stopwatch options kept in "stopwatch_prefs". onCreate opens the store, finds
 * the views, copies the stored values into the radio group and the three switches, and only after
 * that attaches the listeners. Each listener writes only its own key as soon as its control
 * changes. There is no save button and no result returned, and the back button simply finishes.
 */
package com.quanevo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageButton
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Writes what StopwatchActivity reads from "stopwatch_prefs" in onResume and on each tap:
 * active_theme (1 light, 2 neon dark, 3 minimal), keep_awake, sound_effects and click_vibration.
 * Each control saves at once; the defaults are the stopwatch's own (theme 1, the rest on).
 */
class StopwatchSettingsActivity : AppCompatActivity() {

    /**
     * All of these are bound in initViews, which must run before loadSettings or setupListeners
     * touch them, or the lateinit access throws.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var rgTheme: RadioGroup
    private lateinit var switchKeepAwake: SwitchMaterial
    private lateinit var switchSound: SwitchMaterial
    private lateinit var switchVibration: SwitchMaterial

    /**
     * Opened in onCreate before any view work; loadSettings and every listener use this one
     * instance.
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stopwatch_settings)

        prefs = getSharedPreferences("stopwatch_prefs", Context.MODE_PRIVATE)

        initViews()
        // Stored values are shown before the listeners are attached, so showing them writes
        // nothing.
        loadSettings()
        setupListeners()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        rgTheme = findViewById(R.id.rg_theme)
        switchKeepAwake = findViewById(R.id.switch_keep_awake)
        switchSound = findViewById(R.id.switch_sound_effects)
        switchVibration = findViewById(R.id.switch_click_vibration)
    }

    private fun loadSettings() {
        // Any stored theme other than 2 or 3, including a missing key, checks the light button,
        // which matches the else branch in the theme listener that writes 1.
        when (prefs.getInt("active_theme", 1)) {
            2 -> rgTheme.check(R.id.rb_theme_neon)
            3 -> rgTheme.check(R.id.rb_theme_minimal)
            else -> rgTheme.check(R.id.rb_theme_light)
        }
        // Missing keys default to true, so a first visit shows all three switches on.
        switchKeepAwake.isChecked = prefs.getBoolean("keep_awake", true)
        switchSound.isChecked = prefs.getBoolean("sound_effects", true)
        switchVibration.isChecked = prefs.getBoolean("click_vibration", true)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // A checkedId of -1, given when the group is cleared, also falls into else and is stored
        // as theme 1.
        rgTheme.setOnCheckedChangeListener { _, checkedId ->
            val theme = when (checkedId) {
                R.id.rb_theme_neon -> 2
                R.id.rb_theme_minimal -> 3
                else -> 1
            }
            // apply updates the in-memory preferences at once and writes to disk later, so
            // StopwatchActivity sees the new value when it resumes.
            prefs.edit().putInt("active_theme", theme).apply()
        }
        // Each switch writes only its own key, so toggling one never changes the others.
        switchKeepAwake.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("keep_awake", isChecked).apply()
        }
        switchSound.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("sound_effects", isChecked).apply()
        }
        switchVibration.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("click_vibration", isChecked).apply()
        }
    }
}
