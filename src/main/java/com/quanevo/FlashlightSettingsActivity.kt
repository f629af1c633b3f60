/*
 * Flashlight settings screen that shows four boolean preferences from the flashlight_settings file
 * as switches. Each switch writes its key as soon as it changes. onCreate wires the listeners
 * before setting the switches from stored values, so loading also writes each value back. The
 * header is styled as white on the header background, with light status bar icons.
 */
package com.quanevo

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.switchmaterial.SwitchMaterial

class FlashlightSettingsActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var appBarLayout: AppBarLayout
    
    private lateinit var switchShake: SwitchMaterial
    private lateinit var switchSound: SwitchMaterial
    private lateinit var switchVibrate: SwitchMaterial
    private lateinit var switchAwake: SwitchMaterial
    
    /**
     * Opened in onCreate before any listener can fire; every switch reads and writes through it.
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashlight_settings)

        prefs = getSharedPreferences("flashlight_settings", MODE_PRIVATE)

        initViews()
        setupListeners()
        // Listeners are already attached here, so each isChecked assignment in loadSettings
        // triggers a write of the value just read.
        loadSettings()
        applyThemeColors()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        
        switchShake = findViewById(R.id.switch_shake)
        switchSound = findViewById(R.id.switch_sound)
        switchVibrate = findViewById(R.id.switch_vibrate)
        switchAwake = findViewById(R.id.switch_awake)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        
        switchShake.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("shake_to_toggle", isChecked).apply()
        }
        
        switchSound.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("sound_effects", isChecked).apply()
        }
        
        switchVibrate.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("vibration_feedback", isChecked).apply()
        }
        
        switchAwake.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("keep_screen_awake", isChecked).apply()
        }
    }

    private fun loadSettings() {
        // Defaults when a key is absent: shake and keep-awake off, sound and vibration on.
        switchShake.isChecked = prefs.getBoolean("shake_to_toggle", false)
        switchSound.isChecked = prefs.getBoolean("sound_effects", true)
        switchVibrate.isChecked = prefs.getBoolean("vibration_feedback", true)
        switchAwake.isChecked = prefs.getBoolean("keep_screen_awake", false)
    }

    private fun applyThemeColors() {
        // Runs after initViews, so this replaces any background set on the header there.
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        
        window.statusBarColor = Color.TRANSPARENT
        // Clearing APPEARANCE_LIGHT_STATUS_BARS gives light status bar icons over the header.
        // Older versions get the same result by removing the light flag bit from the current
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
