/*
 * Shows a settings screen that keeps three options in one private SharedPreferences file and
 * writes each change as soon as the user makes it. Stored values are pushed into the switches and
 * radio group first, and the change listeners are attached after that. Reset empties the file and
 * runs the same load step again to show the defaults. The footer buttons bring the other speaker
 * screens forward, and the status bar and footer are set up so content can draw under the system
 * bars.
 */
package com.quanevo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

class SpeakerSettingsActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var swAutoVolume: SwitchMaterial
    private lateinit var swHapticVibration: SwitchMaterial
    private lateinit var rgWaveType: RadioGroup
    private lateinit var btnReset: MaterialButton
    
    private lateinit var btnFooterCleaner: View
    private lateinit var btnFooterTest: View
    private lateinit var btnFooterHistory: View
    private lateinit var btnFooterSettings: View

    private val PREF_NAME = "speaker_cleaner_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_settings)

        initViews()
        // Loading runs before the listeners exist, so filling in the widgets from storage does not
        // write the same values straight back.
        loadSettings()
        setupListeners()
        setupStatusBar()
        setupFooterInsets()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        swAutoVolume = findViewById(R.id.sw_auto_volume)
        swHapticVibration = findViewById(R.id.sw_haptic_vibration)
        rgWaveType = findViewById(R.id.rg_wave_type)
        btnReset = findViewById(R.id.btn_reset_settings)
        
        btnFooterCleaner = findViewById(R.id.btn_footer_cleaner)
        btnFooterTest = findViewById(R.id.btn_footer_test)
        btnFooterHistory = findViewById(R.id.btn_footer_history)
        btnFooterSettings = findViewById(R.id.btn_footer_settings)
    }

    private fun loadSettings() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        
        // A key that is missing, as it is on first launch or after reset, reads as true.
        swAutoVolume.isChecked = prefs.getBoolean("auto_max_volume", true)
        swHapticVibration.isChecked = prefs.getBoolean("haptic_vibration", true)
        
        // Stored ints map 0 to sine, 1 to square and 2 to triangle. Any other value, such as 5,
        // falls back to sine.
        when (prefs.getInt("wave_type", 0)) {
            1 -> rgWaveType.check(R.id.rb_square)
            2 -> rgWaveType.check(R.id.rb_triangle)
            else -> rgWaveType.check(R.id.rb_sine)
        }
    }

    private fun saveSetting(key: String, value: Boolean) {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        // apply() updates the in-memory copy at once and writes to disk in the background, so the
        // caller does not wait.
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun saveSetting(key: String, value: Int) {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        prefs.edit().putInt(key, value).apply()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        swAutoVolume.setOnCheckedChangeListener { _, isChecked ->
            saveSetting("auto_max_volume", isChecked)
        }

        swHapticVibration.setOnCheckedChangeListener { _, isChecked ->
            saveSetting("haptic_vibration", isChecked)
        }

        // This must stay the exact reverse of the mapping in loadSettings. An unknown checked id
        // is saved as 0, which is sine.
        rgWaveType.setOnCheckedChangeListener { _, checkedId ->
            val value = when (checkedId) {
                R.id.rb_square -> 1
                R.id.rb_triangle -> 2
                else -> 0
            }
            saveSetting("wave_type", value)
        }

        btnReset.setOnClickListener {
            val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            prefs.edit().clear().apply()
            // The listeners are attached by now, so any widget whose state changes during this
            // reload saves its default back into the emptied file.
            loadSettings() // Reload to defaults
            Toast.makeText(this, "Settings reset to defaults", Toast.LENGTH_SHORT).show()
        }

        // Footer Nav
        btnFooterCleaner.setOnClickListener {
            navigateToActivity(SpeakerCleanerActivity::class.java)
        }
        btnFooterTest.setOnClickListener {
            navigateToActivity(SpeakerTestActivity::class.java)
        }
        btnFooterHistory.setOnClickListener {
            navigateToActivity(SpeakerHistoryActivity::class.java)
        }
    }

    private fun navigateToActivity(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        // REORDER_TO_FRONT moves an activity that is already in the task to the top instead of
        // creating a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    private fun setupStatusBar() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // This makes sure the light-status-bar bit is off, so the status bar icons stay light over
        // the content.
        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        window.decorView.systemUiVisibility = flags
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A value of 0 under the APPEARANCE_LIGHT_STATUS_BARS mask clears that one bit on API
            // 30 and above.
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    private fun setupFooterInsets() {
        // If either view is missing from the layout, the footer keeps its own margin.
        val root = findViewById<View>(R.id.speaker_settings_root) ?: return
        val footer = findViewById<View>(R.id.layout_footer) ?: return
        
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = footer.layoutParams as ViewGroup.MarginLayoutParams
            // The footer is lifted by the bottom system-bar inset. For example, a 48px navigation
            // bar gives a 48px bottom margin.
            params.bottomMargin = navBars.bottom
            footer.layoutParams = params
            // The insets are returned without being consumed, so child views still receive them.
            insets
        }
    }
}
