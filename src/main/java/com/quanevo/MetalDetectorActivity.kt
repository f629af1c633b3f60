/*
 * Turns magnetometer readings into a field-strength display and a repeating beep and vibration
 * alert that speeds up as the field grows stronger. onSensorChanged computes the vector magnitude,
 * stores it in currentMagnitude, and refreshes the readout, axis values, gauge and status card.
 * beepRunnable loops on the main-thread handler and reads that shared value to choose its next
 * delay. The sound and vibration toggles flip two flags that both the loop and the button styling
 * read. initViews must run before setupListeners, initSensors and applyThemeColors, because those
 * touch the lateinit views; onResume starts the sensor and the loop, and onPause stops both.
 */
package com.quanevo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.math.sqrt

/**
 * The activity is its own SensorEventListener, so registerListener(this, ...) and
 * unregisterListener(this) bind and unbind this instance.
 */
class MetalDetectorActivity : AppCompatActivity(), SensorEventListener {

    companion object {
        private const val PREFS_NAME = "metal_detector_prefs"
        private const val KEY_THEME = "metal_detector_theme_id"
    }

    /**
     * Read from preferences in onCreate; getAccentColor maps 1, 2 and 3 to colours, and any other
     * value gets the same colour as 1.
     */
    private var activeThemeId = 1

    // UI Views
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var pbMagneticGauge: ProgressBar
    private lateinit var tvMagneticValue: TextView
    private lateinit var tvDetectionStatus: TextView
    private lateinit var btnToggleSound: MaterialButton
    private lateinit var btnToggleVibration: MaterialButton
    
    private lateinit var tvAxisX: TextView
    private lateinit var tvAxisY: TextView
    private lateinit var tvAxisZ: TextView

    private lateinit var tvSensorAccuracy: TextView
    private lateinit var tvSensorCalibrationInfo: TextView

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout



    // Sensor Manager
    private var sensorManager: SensorManager? = null
    /**
     * Stays null when the device reports no magnetic-field sensor; onResume then registers
     * nothing, currentMagnitude stays 0, and the beep loop only idles.
     */
    private var magnetometer: Sensor? = null

    // Controls state
    private var soundEnabled = true
    private var vibrationEnabled = true
    /**
     * Last field magnitude in µT, written by onSensorChanged and read by beepRunnable. Both run on
     * the main thread: the handler uses the main looper, and registerListener is called without a
     * handler.
     */
    private var currentMagnitude = 0f
    private val mainHandler = Handler(Looper.getMainLooper())

    // Sound & Vibrator Engines
    private var toneGenerator: ToneGenerator? = null
    /**
     * If the service lookup yields no Vibrator, this stays null and triggerVibration's safe calls
     * do nothing.
     */
    private var vibrator: Vibrator? = null

    private lateinit var prefs: SharedPreferences

    // Beep loop runnable (higher magnetic field = faster beeping)
    private val beepRunnable = object : Runnable {
        // Each run reposts itself, so only one pending callback should exist at a time; a second
        // copy would double the beep rate.
        override fun run() {
            // With both alerts off, it checks again every 200 ms, so turning either back on
            // resumes within that time.
            if (!soundEnabled && !vibrationEnabled) {
                mainHandler.postDelayed(this, 200)
                return
            }

            // -1 marks the silent band. Example: 150 µT fails the first three tests and passes <
            // 180, so the delay is 250 ms, about four beeps a second.
            val delayMs = when {
                currentMagnitude < 60f -> -1 // No beeps below 60 µT
                currentMagnitude < 90f -> 1000 // Slow beep
                currentMagnitude < 130f -> 500 // Medium-slow beep
                currentMagnitude < 180f -> 250 // Medium-fast beep
                else -> 120 // Rapid beeping
            }

            if (delayMs > 0) {
                if (soundEnabled) {
                    try {
                        // The 70 ms tone is shorter than the smallest delay of 120 ms, so
                        // consecutive beeps do not overlap.
                        toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (vibrationEnabled) {
                    triggerVibration(50)
                }
                mainHandler.postDelayed(this, delayMs.toLong())
            } else {
                // Keep loop warm for polling
                mainHandler.postDelayed(this, 250)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initViews calls findViewById.
        setContentView(R.layout.activity_metal_detector)

        // Load active theme preferences
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Falls back to theme 1 when nothing is stored yet.
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        initViews()
        setupListeners()
        // initSensors writes error text into views, so it has to follow initViews.
        initSensors()

        // Apply theme colors
        applyThemeColors(activeThemeId)

        // Setup sound beep generator
        try {
            // If construction throws, toneGenerator stays null and the loop's safe call skips the
            // beep.
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Initialize Vibration motor service
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

        // Starts the loop before onResume; onResume removes and reposts it, so only one instance
        // keeps running.
        mainHandler.post(beepRunnable)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        pbMagneticGauge = findViewById(R.id.pb_magnetic_gauge)
        tvMagneticValue = findViewById(R.id.tv_magnetic_value)
        tvDetectionStatus = findViewById(R.id.tv_detection_status)
        
        btnToggleSound = findViewById(R.id.btn_toggle_sound)
        btnToggleVibration = findViewById(R.id.btn_toggle_vibration)
        
        tvAxisX = findViewById(R.id.tv_axis_x)
        tvAxisY = findViewById(R.id.tv_axis_y)
        tvAxisZ = findViewById(R.id.tv_axis_z)

        tvSensorAccuracy = findViewById(R.id.tv_sensor_accuracy)
        tvSensorCalibrationInfo = findViewById(R.id.tv_sensor_calibration_info)

        rootLayout = findViewById(R.id.metal_detector_root)
        appBarLayout = findViewById(R.id.appbar_layout)


        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnToggleSound.setOnClickListener {
            soundEnabled = !soundEnabled
            updateControlsUI()
            // This 30 ms pulse ignores vibrationEnabled, so switching vibration off still gives
            // one pulse of feedback.
            triggerVibration(30)
        }

        btnToggleVibration.setOnClickListener {
            vibrationEnabled = !vibrationEnabled
            updateControlsUI()
            triggerVibration(30)
        }

        // Sets the initial button styling; applyThemeColors repeats it once the stored theme is
        // applied.
        updateControlsUI()
    }

    private fun initSensors() {
        // Unlike the vibrator lookup, this is a hard cast.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        // With no sensor, onSensorChanged never fires, so these error texts stay on screen.
        if (magnetometer == null) {
            Toast.makeText(this, "Geomagnetic sensor not found on this device!", Toast.LENGTH_LONG).show()
            tvSensorAccuracy.text = "Error: Sensor Missing"
            tvSensorAccuracy.setTextColor(Color.RED)
            tvSensorCalibrationInfo.text = "This device does not have a magnetometer sensor required for metal detection."
            tvDetectionStatus.text = "No Magnetometer Sensor Found"
            tvDetectionStatus.setTextColor(Color.RED)
        }
    }

    override fun onResume() {
        super.onResume()
        magnetometer?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        // Removing before posting keeps a single loop, even though onCreate already posted it.
        mainHandler.removeCallbacks(beepRunnable)
        mainHandler.post(beepRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Unregisters this listener from every sensor it was registered for.
        sensorManager?.unregisterListener(this)
        mainHandler.removeCallbacks(beepRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacks(beepRunnable)
        try {
            // A release failure is only logged, so onDestroy still completes.
            toneGenerator?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            // For TYPE_MAGNETIC_FIELD, values[0..2] are the x, y and z field components in µT.
            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]

            // Magnetic field vector magnitude (µT)
            val magnitude = sqrt(x * x + y * y + z * z)
            currentMagnitude = magnitude

            // Update displays
            tvMagneticValue.text = String.format(Locale.US, "%.1f", magnitude)
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            tvAxisX.text = String.format(Locale.US, "%.1f \u00b5T", x)
            tvAxisY.text = String.format(Locale.US, "%.1f \u00b5T", y)
            tvAxisZ.text = String.format(Locale.US, "%.1f \u00b5T", z)

            // Update gauge level
            val gaugeValue = magnitude.toInt().coerceIn(0, 250)
            // The magnitude is truncated, then clamped to 0..250. Example: 312.7 gives 250, and
            // 47.9 gives 47.
            pbMagneticGauge.progress = gaugeValue

            updateDetectionStatusUI(magnitude)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            // There is no else branch, so any other accuracy value leaves the previous text and
            // colour unchanged.
            when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> {
                    tvSensorAccuracy.text = "Accuracy: High"
                    tvSensorAccuracy.setTextColor(Color.parseColor("#4CAF50"))
                }
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> {
                    tvSensorAccuracy.text = "Accuracy: Medium"
                    tvSensorAccuracy.setTextColor(Color.parseColor("#F97316"))
                }
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> {
                    tvSensorAccuracy.text = "Accuracy: Low"
                    tvSensorAccuracy.setTextColor(Color.parseColor("#EF4444"))
                }
                SensorManager.SENSOR_STATUS_UNRELIABLE -> {
                    tvSensorAccuracy.text = "Accuracy: Unreliable"
                    tvSensorAccuracy.setTextColor(Color.RED)
                }
            }
        }
    }

    /**
     * The status bands break at 60 and 110 µT, while the beep bands break at 60, 90, 130 and 180.
     * Example: 100 µT shows interference while beeping every 1000 ms, and 120 µT shows detection
     * while beeping every 500 ms.
     */
    private fun updateDetectionStatusUI(magnitude: Float) {
        val statusText: String
        val statusColorHex: String
        val statusCardColorHex: String

        when {
            magnitude < 60f -> {
                statusText = "Normal (\u09b8\u09cd\u09ac\u09be\u09ad\u09be\u09ac\u09bf\u0995)"
                statusColorHex = "#4CAF50"
                statusCardColorHex = "#E8F5E9"
            }
            magnitude < 110f -> {
                statusText = "Magnetic Interference (\u099a\u09cc\u09ae\u09cd\u09ac\u0995\u09c0\u09af\u09bc \u09aa\u09cd\u09b0\u09ad\u09be\u09ac)"
                statusColorHex = "#F57C00"
                statusCardColorHex = "#FFF3E0"
            }
            else -> {
                statusText = "Metal / Electromagnetic Field Detected!"
                statusColorHex = "#D32F2F"
                statusCardColorHex = "#FFEBEE"
            }
        }

        tvDetectionStatus.text = statusText
        // The text colour also tints the gauge below, so the card and the gauge always change band
        // together.
        tvDetectionStatus.setTextColor(Color.parseColor(statusColorHex))
        
        // Change the card background
        tvDetectionStatus.backgroundTintList = ColorStateList.valueOf(Color.parseColor(statusCardColorHex))

        // Reuses the status text colour, so the gauge turns green, orange or red with the status.
        pbMagneticGauge.progressTintList = ColorStateList.valueOf(Color.parseColor(statusColorHex))
    }

    private fun updateControlsUI() {
        // Only the "on" states use the theme accent; the "off" states use fixed grey text and
        // stroke colours.
        val activeColor = getAccentColor()

        if (soundEnabled) {
            btnToggleSound.text = "Audio Alert: On"
            btnToggleSound.icon = ContextCompat.getDrawable(this, R.drawable.speaker)
            btnToggleSound.iconTint = ColorStateList.valueOf(activeColor)
            btnToggleSound.strokeColor = ColorStateList.valueOf(activeColor)
            btnToggleSound.setTextColor(activeColor)
        } else {
            btnToggleSound.text = "Audio Alert: Off"
            btnToggleSound.icon = ContextCompat.getDrawable(this, R.drawable.pause)
            // The off state uses a muted icon and text colour with a lighter stroke, whatever the
            // theme.
            btnToggleSound.iconTint = ColorStateList.valueOf(Color.parseColor("#64748B"))
            btnToggleSound.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
            btnToggleSound.setTextColor(Color.parseColor("#64748B"))
        }

        if (vibrationEnabled) {
            btnToggleVibration.text = "Vibration: On"
            btnToggleVibration.icon = ContextCompat.getDrawable(this, R.drawable.ic_reminder)
            btnToggleVibration.iconTint = ColorStateList.valueOf(activeColor)
            btnToggleVibration.strokeColor = ColorStateList.valueOf(activeColor)
            btnToggleVibration.setTextColor(activeColor)
        } else {
            btnToggleVibration.text = "Vibration: Off"
            btnToggleVibration.icon = ContextCompat.getDrawable(this, R.drawable.pause)
            btnToggleVibration.iconTint = ColorStateList.valueOf(Color.parseColor("#64748B"))
            btnToggleVibration.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
            btnToggleVibration.setTextColor(Color.parseColor("#64748B"))
        }
    }

    private fun triggerVibration(durationMs: Long) {
        // VibrationEffect needs API 26; older versions fall back to the deprecated vibrate(long)
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(durationMs)
        }
    }

    private fun getAccentColor(): Int {
        // Example: activeThemeId 7 matches no branch and returns the same blue as theme 1.
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3") // Blue
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Grey
            else -> Color.parseColor("#2196F3")
        }
    }

    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // Writes the id back even when it was just read; apply() persists it asynchronously.
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)

        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        // A transparent status bar lets the header background show behind it.
        window.statusBarColor = Color.TRANSPARENT

        // On API 30+ this clears APPEARANCE_LIGHT_STATUS_BARS, so the status-bar icons draw light
        // over the header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clears the legacy light-status-bar flag on every version, covering devices below API 30
        // as well.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        // Restyles the toggle buttons with the accent colour of the theme just applied.
        updateControlsUI()
    }
}
