/*
 * Shows three switches for magnifier options and saves each one to the magnifying_glass_prefs
 * SharedPreferences file. onCreate binds views and styles the status bar, fills the switches from
 * saved values, and only then attaches listeners, so loading never writes back. Each toggle is
 * saved immediately, and all three default to on.
 */
package com.quanevo

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial

class MagnifyingGlassSettingsActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var switchAutoFocus: SwitchMaterial
    private lateinit var switchHaptic: SwitchMaterial
    private lateinit var switchHighResolution: SwitchMaterial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_magnifying_glass_settings)

        initViews()
        loadSettings()
        setupListeners()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        switchAutoFocus = findViewById(R.id.switch_auto_focus)
        switchHaptic = findViewById(R.id.switch_haptic)
        switchHighResolution = findViewById(R.id.switch_high_resolution)

        // Make the status bar transparent with light icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // The insets controller exists only on API 30+, so older releases rely on the legacy flag
        // below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0, 
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Also clear the legacy light status bar flag
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Apply padding to AppBarLayout to prevent header from getting hidden by the status bar
        val appBarLayout = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar_layout)
        // When the layout has no view with this id, findViewById returns null and the header
        // styling is skipped.
        if (appBarLayout != null) {
            StatusBarUtil.applyStatusBarPadding(appBarLayout)
            StatusBarUtil.applyHeaderBackground(appBarLayout)
        }
    }

    /**
     * These key names must match those written in setupListeners. A missing key reads as true, so
     * a fresh install shows every switch on.
     */
    private fun loadSettings() {
        val prefs = getSharedPreferences("magnifying_glass_prefs", MODE_PRIVATE)
        switchAutoFocus.isChecked = prefs.getBoolean("magnifier_auto_focus", true)
        switchHaptic.isChecked = prefs.getBoolean("magnifier_haptic_feedback", true)
        switchHighResolution.isChecked = prefs.getBoolean("magnifier_high_quality", true)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Each listener writes only its own key with apply(), which updates memory at once and
        // saves to disk asynchronously.
        val prefs = getSharedPreferences("magnifying_glass_prefs", MODE_PRIVATE)

        switchAutoFocus.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("magnifier_auto_focus", isChecked).apply()
        }

        switchHaptic.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("magnifier_haptic_feedback", isChecked).apply()
        }

        switchHighResolution.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("magnifier_high_quality", isChecked).apply()
        }
    }
}
