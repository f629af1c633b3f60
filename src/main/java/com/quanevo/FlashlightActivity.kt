/*
 * Drives a single flashlight screen that lights the camera torch, runs strobe and SOS blink
 * patterns, or turns the whole window into a coloured screen light with adjustable brightness.
 * Touch, shake and slider input all lead to `setFlashState`, the strobe and SOS coroutines, or the
 * screen-light switch listener. Those in turn refresh the power UI and start or stop a usage
 * stopwatch. The strobe, SOS and screen-light switches exclude one another by unchecking each
 * other, and their listeners carry out the actual stop. A sticky battery broadcast feeds the
 * battery and temperature readouts, and settings read in `onResume` enable keep-awake and
 * shake-to-toggle.
 */
package com.quanevo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.switchmaterial.SwitchMaterial

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All torch, strobe and screen-light state lives in this activity and is only valid between
 * onCreate and onDestroy; the lateinit views must be bound by initViews before any listener or UI
 * refresh runs.
 */
class FlashlightActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnSettings: ImageButton

    // Core Layout Wrappers
    private lateinit var layoutCenterPower: View
    private lateinit var cardPowerBg: CardView
    private lateinit var layoutPowerInnerGradient: LinearLayout
    private lateinit var btnPowerImage: ImageView
    private lateinit var tvPowerState: TextView
    private lateinit var tvPowerHint: TextView
    private lateinit var viewPulseRing: View

    // Quick info indicators
    private lateinit var tvBatteryPercentCard: TextView
    private lateinit var tvShieldSafeCard: TextView

    // Toggle switches
    private lateinit var switchStrobe: SwitchMaterial
    private lateinit var layoutStrobeFreq: LinearLayout
    private lateinit var tvStrobeFrequency: TextView
    private lateinit var sbStrobe: SeekBar
    private lateinit var switchSos: SwitchMaterial
    private lateinit var btnLearnMore: View

    // Screen Light Settings
    private lateinit var switchScreenLight: SwitchMaterial
    private lateinit var tvBrightnessPercentLabel: TextView
    private lateinit var sbBrightness: SeekBar
    private lateinit var layoutScreenColorChips: LinearLayout

    // Quick Action Cards
    private lateinit var btnQaHigh: CardView
    private lateinit var btnQaMedium: CardView
    private lateinit var btnQaLow: CardView
    private lateinit var btnQaBlink: CardView

    // Device monitoring stats
    private lateinit var tvBatteryPercentBottom: TextView
    private lateinit var tvTemperatureBottom: TextView
    private lateinit var tvStopwatchUsage: TextView

    // Fullscreen Screen Light Overlay
    private lateinit var layoutFullscreenOverlay: View
    private lateinit var sbOverlayBrightness: SeekBar
    private lateinit var btnExitOverlay: View

    // Core Flashlight states
    private var cameraManager: CameraManager? = null
    /**
     * Holds the first id from cameraIdList, or null when the list is empty or could not be read;
     * every torch call returns early or is skipped while this is null.
     */
    private var cameraId: String? = null
    private var hasCameraFlash: Boolean = false
    private var isFlashOn: Boolean = false
    /**
     * At most one blink coroutine exists at a time: each start method cancels the previous job
     * before launching, and strobe and SOS share this slot.
     */
    private var strobeJob: Job? = null
    /**
     * These defaults must name an entry of the chip list so that one chip shows as selected on
     * first render.
     */
    private var selectedColorHex: String = "#FFFFFF"
    private var selectedColorName: String = "White"
    /**
     * Created lazily on the first start and then reused, so repeated updatePowerUI calls do not
     * allocate new animations.
     */
    private var pulseAnimation: AlphaAnimation? = null

    // Execution tracker for Stopwatch
    private var isStopwatchRunning = false
    /**
     * This counter is never reset in the shown code, so stopping and restarting the stopwatch
     * continues from the previous total.
     */
    private var stopwatchSeconds = 0
    private val stopwatchHandler = Handler(Looper.getMainLooper())
    /**
     * Ticks once per second on the main looper while isStopwatchRunning is true. It increments
     * before formatting, so the first immediate post already shows 00:00:01. For 3725 seconds it
     * computes 1 hour, (3725 % 3600) / 60 = 2 minutes, and 3725 % 60 = 5 seconds, shown as
     * 01:02:05.
     */
    private val stopwatchRunnable = object : Runnable {
        override fun run() {
            if (isStopwatchRunning) {
                stopwatchSeconds++
                val hours = stopwatchSeconds / 3600
                val minutes = (stopwatchSeconds % 3600) / 60
                val secs = stopwatchSeconds % 60
                tvStopwatchUsage.text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
                // Re-posts itself only while the flag is set; clearing the flag or removing
                // callbacks ends the chain.
                stopwatchHandler.postDelayed(this, 1000)
            }
        }
    }

    // Sensor Shake detection
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var shakeListener: SensorEventListener? = null
    private lateinit var appBarLayout: AppBarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashlight)
        
        // initViews must run first because every later step touches lateinit views; initHardware
        // must precede updatePowerUI so isFlashOn and flash availability are settled before the
        // first render.
        initViews()
        initHardware()
        setupListeners()
        setupColorChips()
        updatePowerUI()
        applyThemeColors()
        
        // Track events & start battery tracking
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onResume() {
        super.onResume()
        // Hook up settings preferences live
        val prefs = getSharedPreferences("flashlight_settings", Context.MODE_PRIVATE)
        
        if (prefs.getBoolean("keep_screen_awake", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        
        // The shake listener is registered here and removed in onPause, so shaking toggles the
        // light only while this screen is in the foreground.
        setupShakeSensor()
    }

    override fun onPause() {
        super.onPause()
        shakeListener?.let { sensorManager?.unregisterListener(it) }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnSettings = findViewById(R.id.btn_settings)

        layoutCenterPower = findViewById(R.id.layout_center_power)
        cardPowerBg = findViewById(R.id.card_power_bg)
        layoutPowerInnerGradient = findViewById(R.id.layout_power_inner_gradient)
        btnPowerImage = findViewById(R.id.btn_power_image)
        tvPowerState = findViewById(R.id.tv_power_state)
        tvPowerHint = findViewById(R.id.tv_power_hint)
        viewPulseRing = findViewById(R.id.view_pulse_ring)

        tvBatteryPercentCard = findViewById(R.id.tv_battery_percent_card)
        tvShieldSafeCard = findViewById(R.id.tv_shield_safe_card)

        switchStrobe = findViewById(R.id.switch_strobe)
        layoutStrobeFreq = findViewById(R.id.layout_strobe_freq)
        tvStrobeFrequency = findViewById(R.id.tv_strobe_frequency)
        sbStrobe = findViewById(R.id.sb_strobe)
        switchSos = findViewById(R.id.switch_sos)
        btnLearnMore = findViewById(R.id.btn_learn_more)

        switchScreenLight = findViewById(R.id.switch_screen_light)
        tvBrightnessPercentLabel = findViewById(R.id.tv_brightness_percent_label)
        sbBrightness = findViewById(R.id.sb_brightness)
        layoutScreenColorChips = findViewById(R.id.layout_screen_color_chips)

        btnQaHigh = findViewById(R.id.btn_qa_high)
        btnQaMedium = findViewById(R.id.btn_qa_medium)
        btnQaLow = findViewById(R.id.btn_qa_low)
        btnQaBlink = findViewById(R.id.btn_qa_blink)

        tvBatteryPercentBottom = findViewById(R.id.tv_battery_percent_bottom)
        tvTemperatureBottom = findViewById(R.id.tv_temperature_bottom)
        tvStopwatchUsage = findViewById(R.id.tv_stopwatch_usage)

        layoutFullscreenOverlay = findViewById(R.id.layout_fullscreen_overlay)
        sbOverlayBrightness = findViewById(R.id.sb_overlay_brightness)
        btnExitOverlay = findViewById(R.id.btn_exit_overlay)

        appBarLayout = findViewById(R.id.appbar_layout)
        
        // Initialize StatusBarUtil spacing helpers
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        
        // Container of the regular (non-overlay) UI
        layoutNormalUi = findViewById(R.id.layout_normal_ui)
    }

    private lateinit var layoutNormalUi: View

    private fun initHardware() {
        // The feature flag alone decides whether the torch path is used; it is cleared below if
        // the camera id list cannot be read.
        hasCameraFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        
        try {
            // firstOrNull leaves cameraId null on a device with no cameras without throwing.
            cameraId = cameraManager?.cameraIdList?.firstOrNull()
        } catch (e: Exception) {
            hasCameraFlash = false
        }
        
        if (!hasCameraFlash) {
            Toast.makeText(this, "Camera flash hardware not available on this device", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            triggerFeedback()
            finish()
        }

        btnSettings.setOnClickListener {
            triggerFeedback()
            val intent = Intent(this, FlashlightSettingsActivity::class.java)
            startActivity(intent)
        }

        // Core Toggle Button
        layoutCenterPower.setOnClickListener {
            triggerFeedback()
            toggleFlashlight()
        }

        btnLearnMore.setOnClickListener {
            triggerFeedback()
            Toast.makeText(this, "Flashlight & SOS Signaling Manual guide.", Toast.LENGTH_SHORT).show()
        }

        // Modes
        switchStrobe.setOnCheckedChangeListener { _, isChecked ->
            triggerFeedback()
            if (isChecked) {
                if (switchSos.isChecked) switchSos.isChecked = false
                layoutStrobeFreq.visibility = View.VISIBLE
                startStrobeLoop()
                startStopwatch()
            } else {
                layoutStrobeFreq.visibility = View.GONE
                stopStrobeLoop()
                // The stopwatch keeps running if another mode (torch, SOS or screen light) is
                // still active.
                checkStopwatchStop()
            }
        }

        // Strobe Speed Slider
        sbStrobe.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0 maps to 1 Hz and progress 9 to 10 Hz; the loop reads the bar again on
                // each cycle, and the restart below applies the new rate at once.
                val hz = progress + 1
                tvStrobeFrequency.text = "Frequency: $hz Hz"
                if (switchStrobe.isChecked) {
                    startStrobeLoop() // Restart with the new frequency
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // SOS Mode
        switchSos.setOnCheckedChangeListener { _, isChecked ->
            triggerFeedback()
            if (isChecked) {
                if (switchStrobe.isChecked) switchStrobe.isChecked = false
                startSosLoop()
                startStopwatch()
            } else {
                stopStrobeLoop()
                checkStopwatchStop()
            }
        }

        // Screen Light Options
        switchScreenLight.setOnCheckedChangeListener { _, isChecked ->
            triggerFeedback()
            enableScreenLightOverlay(isChecked)
        }

        sbBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The displayed percent is offset by 10 from progress, so progress 0 gives 10%
                // (window brightness 0.10) and progress 90 gives 100% (1.0).
                val percentage = progress + 10
                tvBrightnessPercentLabel.text = "$percentage%"
                // The two brightness bars mirror each other. Setting a bar to the value it already
                // holds does not fire its listener again, so the mirroring stops after one round.
                sbOverlayBrightness.progress = progress
                if (switchScreenLight.isChecked) {
                    setWindowBrightness(percentage / 100f)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        sbOverlayBrightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val percentage = progress + 10
                sbBrightness.progress = progress
                if (switchScreenLight.isChecked) {
                    setWindowBrightness(percentage / 100f)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        btnExitOverlay.setOnClickListener {
            triggerFeedback()
            // Unchecking the switch routes through its listener, which hides the overlay and
            // restores the system brightness.
            switchScreenLight.isChecked = false
        }

        // Quick Action Cards
        btnQaHigh.setOnClickListener {
            triggerFeedback()
            adjustFlashlightLevel(1.0f, 9) // Highest Bright, High Frequencies
        }

        btnQaMedium.setOnClickListener {
            triggerFeedback()
            adjustFlashlightLevel(0.6f, 5) // Medium Bright, Medium Freq
        }

        btnQaLow.setOnClickListener {
            triggerFeedback()
            adjustFlashlightLevel(0.3f, 2) // Low Bright, Low Freq
        }

        btnQaBlink.setOnClickListener {
            triggerFeedback()
            // Flipping the switch fires its listener, so the blink card starts or stops strobe
            // exactly as the strobe switch does.
            if (switchStrobe.isChecked) {
                switchStrobe.isChecked = false
            } else {
                switchStrobe.isChecked = true
            }
        }
    }

    /**
     * Rebuilds the whole chip row from scratch each time; the chip whose name equals
     * selectedColorName gets the check icon and highlighted card, and all others get the plain
     * style.
     */
    private fun setupColorChips() {
        // Generate row options list
        val colors = listOf(
            Pair("White", "#FFFFFF"),
            Pair("Red", "#EF4444"),
            Pair("Blue", "#3B82F6"),
            Pair("Green", "#10B981"),
            Pair("Yellow", "#F59E0B"),
            Pair("Purple", "#8B5CF6")
        )

        // Old chips are removed first so that re-rendering after a click does not append a second
        // row.
        layoutScreenColorChips.removeAllViews()
        val inflater = LayoutInflater.from(this)

        for (color in colors) {
            val chipView = inflater.inflate(R.layout.item_flashlight_color_chip, layoutScreenColorChips, false)
            val tvName = chipView.findViewById<TextView>(R.id.tv_color_chip_name)
            val imgChecked = chipView.findViewById<ImageView>(R.id.img_color_chip_checked)
            val borderLayout = chipView.findViewById<View>(R.id.layout_color_chip_border)
            val cardBg = chipView.findViewById<CardView>(R.id.card_color_chip_bg)

            tvName.text = color.first

            if (color.first == selectedColorName) {
                imgChecked.visibility = View.VISIBLE
                cardBg.setCardBackgroundColor(Color.parseColor("#EFF6FF"))
                borderLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
            } else {
                imgChecked.visibility = View.GONE
                cardBg.setCardBackgroundColor(Color.parseColor("#F1F5F9"))
                borderLayout.setBackgroundResource(0)
            }

            chipView.setOnClickListener {
                triggerFeedback()
                selectedColorName = color.first
                selectedColorHex = color.second
                // The overlay colour is updated immediately, even while the overlay is hidden, so
                // it already shows the chosen colour when screen light is turned on.
                layoutFullscreenOverlay.setBackgroundColor(Color.parseColor(selectedColorHex))
                // Calling itself rebuilds the row so the check mark moves to the tapped chip; this
                // is not recursion at the time of the call, since it only runs on a later click.
                setupColorChips() // re-render state
            }

            layoutScreenColorChips.addView(chipView)
        }
    }

    // Adjust beam strength based on quick action presets
    private fun adjustFlashlightLevel(strengthFraction: Float, progress: Int) {
        // With screen light on, the preset sets window brightness instead of the torch. For 0.6
        // the bar becomes (90 * 0.6) = 54, so its listener first applies (54 + 10) / 100 = 0.64.
        // The direct call on the next line then sets 0.6, which is the value that stays.
        if (switchScreenLight.isChecked) {
            // Adjust screen overlay brightness instead
            sbBrightness.progress = (90 * strengthFraction).toInt()
            setWindowBrightness(strengthFraction)
            return
        }

        if (hasCameraFlash && cameraId != null) {
            // Torch strength levels exist only from Android 13 (TIRAMISU). A device reporting a
            // maximum of 1 or no maximum gets 1 here and falls through to plain on/off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    val characteristics = cameraManager?.getCameraCharacteristics(cameraId!!)
                    val maxLevel = characteristics?.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
                    if (maxLevel > 1) {
                        // With a maximum of 5 and fraction 0.3, 5 * 0.3 = 1.5 truncates to 1. With
                        // a maximum of 2 and 0.3, the result 0 is raised to 1, so the torch is
                        // never asked for level 0.
                        val targetLevel = (maxLevel * strengthFraction).toInt().coerceAtLeast(1)
                        cameraManager?.turnOnTorchWithStrengthLevel(cameraId!!, targetLevel)
                        isFlashOn = true
                        updatePowerUI()
                        startStopwatch()
                        // The early return skips the strobe-rate adjustment below, so strength
                        // presets on these devices leave the strobe frequency unchanged.
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Fallback to regular switching on compatible models
            setFlashState(true)
            
            // Adjust strobe pulse to represent quick actions frequencies
            if (switchStrobe.isChecked) {
                // Only the strobe rate changes; with strobe off the progress argument is ignored.
                sbStrobe.progress = progress
            }
        } else {
            Toast.makeText(this, "Flashlight hardware not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On devices without a flash the power button, and also a shake, toggle screen light instead;
     * the switch listener then does the work.
     */
    fun toggleFlashlight() {
        if (!hasCameraFlash) {
            // Force Screen Light overlay as a fallback for devices without a flash
            if (switchScreenLight.isChecked) {
                switchScreenLight.isChecked = false
            } else {
                switchScreenLight.isChecked = true
            }
            return
        }
        setFlashState(!isFlashOn)
    }

    private fun setFlashState(on: Boolean) {
        // Without a camera id nothing changes, not even isFlashOn or the UI.
        val camId = cameraId ?: return
        try {
            // isFlashOn and the UI are updated only after setTorchMode returns; if it throws, the
            // recorded state stays as it was.
            cameraManager?.setTorchMode(camId, on)
            isFlashOn = on
            updatePowerUI()
            if (on) {
                startStopwatch()
            } else {
                checkStopwatchStop()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from the Default dispatcher. The torch call and the UI update both run on Main, so
     * they are ordered with the cancel and explicit off made on Main.
     */
    private suspend fun setFlashStateInLoop(on: Boolean) {
        val camId = cameraId ?: return
        withContext(Dispatchers.Main) {
            // Skipped once the loop is cancelled, so an explicit off is not undone.
            if (!isActive) return@withContext
            try {
                cameraManager?.setTorchMode(camId, on)
                isFlashOn = on
                updatePowerUI()
            } catch (e: Exception) {
                // Silently fail in pulsing loop
            }
        }
    }

    /**
     * Called on every blink of the strobe and SOS loops. It rebuilds the gradient each time and
     * switches the label, hint and pulse ring between the on and off presentations.
     */
    private fun updatePowerUI() {
        // Re-apply the yellow gradient background
        val yellowGrad = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#FCD34D"), Color.parseColor("#F59E0B"))
        )
        yellowGrad.shape = GradientDrawable.OVAL
        layoutPowerInnerGradient.background = yellowGrad
        btnPowerImage.imageTintList = ColorStateList.valueOf(Color.WHITE)

        if (isFlashOn) {
            tvPowerState.text = "FLASHLIGHT ON"
            tvPowerState.setTextColor(Color.parseColor("#F59E0B"))
            tvPowerHint.text = "Tap the button to turn off"
            startPulseAnimation()
        } else {
            tvPowerState.text = "FLASHLIGHT OFF"
            tvPowerState.setTextColor(Color.parseColor("#475569"))
            tvPowerHint.text = "Tap the button to turn on"
            stopPulseAnimation()
        }
    }

    /**
     * The alpha fades between 0.2 and 0.9 over 800 ms and then reverses, repeating until
     * clearAnimation.
     */
    private fun startPulseAnimation() {
        if (pulseAnimation == null) {
            pulseAnimation = AlphaAnimation(0.2f, 0.9f).apply {
                duration = 800
                repeatMode = AlphaAnimation.REVERSE
                repeatCount = AlphaAnimation.INFINITE
            }
        }
        viewPulseRing.visibility = View.VISIBLE
        viewPulseRing.startAnimation(pulseAnimation)
    }

    private fun stopPulseAnimation() {
        viewPulseRing.clearAnimation()
        // INVISIBLE rather than GONE keeps the ring's space in the layout, so the power button
        // does not shift.
        viewPulseRing.visibility = View.INVISIBLE
    }

    // Strobe frequency engine
    private fun startStrobeLoop() {
        strobeJob?.cancel()
        // The job runs on a standalone scope not tied to the activity; onDestroy and
        // stopStrobeLoop cancel it explicitly.
        strobeJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive) {
                // Frequency in Hz is progress + 1; one on/off cycle lasts 1000 ms / Hz,
                // split evenly between on and off.
                val periodMs = 1000L / (sbStrobe.progress + 1)
                val halfPeriod = periodMs / 2

                setFlashStateInLoop(true)
                delay(halfPeriod)
                setFlashStateInLoop(false)
                delay(halfPeriod)
            }
        }
    }

    // SOS engine: "... --- ..." => 3 short, 3 long, 3 short
    private fun startSosLoop() {
        strobeJob?.cancel()
        // All timings derive from the dot: a dash is 540 ms, the gap between signals is 180 ms,
        // and the pause between words is 1260 ms.
        val dot = 180L // Short bursts
        val dash = dot * 3 // Dash = 3x dot length
        val gap = dot
        val interGapDelay = dot * 7 // Paused sequence between Morse words

        // On durations in milliseconds for each signal
        val pattern = listOf(
            dot, dot, dot,
            dash, dash, dash,
            dot, dot, dot
        )

        // One full cycle takes 6 dots * 180 + 3 dashes * 540 = 2700 ms lit, plus 9 gaps * 180 =
        // 1620 ms, plus 2 letter pauses * 360 = 720 ms, plus 1260 ms, which totals 6300 ms before
        // dispatch overhead.
        strobeJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive) {
                for (i in pattern.indices) {
                    if (!isActive) break
                    val duration = pattern[i]
                    setFlashStateInLoop(true)
                    delay(duration)
                    setFlashStateInLoop(false)
                    // Space between signals
                    delay(gap)

                    // Longer pause after each letter
                    if (i == 2 || i == 5) {
                        // Indices 2 and 5 end the first S and the O. The 180 ms gap plus 360 ms
                        // more gives 540 ms between letters.
                        delay(gap * 2)
                    }
                }
                // Pause until next SOS word cycles through
                delay(interGapDelay)
            }
        }
    }

    /**
     * Used both when a mode switch is turned off and when one mode replaces another, so the torch
     * is always left off after the loop is cancelled.
     */
    private fun stopStrobeLoop() {
        strobeJob?.cancel()
        setFlashState(false)
    }

    // Fullscreen Screen Light Options
    private fun enableScreenLightOverlay(enable: Boolean) {
        if (enable) {
            // Force hardware flash off if currently active
            if (isFlashOn || switchStrobe.isChecked || switchSos.isChecked) {
                switchStrobe.isChecked = false
                switchSos.isChecked = false
                setFlashState(false)
            }
            layoutNormalUi.visibility = View.GONE
            layoutFullscreenOverlay.visibility = View.VISIBLE
            layoutFullscreenOverlay.setBackgroundColor(Color.parseColor(selectedColorHex))
            
            val pct = sbBrightness.progress + 10
            // The brightness is taken from the bar with the same +10 offset as its listener, so
            // turning screen light on matches the shown percentage.
            setWindowBrightness(pct / 100f)
            startStopwatch()
        } else {
            layoutNormalUi.visibility = View.VISIBLE
            layoutFullscreenOverlay.visibility = View.GONE
            // Restore the default window brightness
            setWindowBrightness(-1.0f)
            checkStopwatchStop()
        }
    }

    private fun setWindowBrightness(brightness: Float) {
        // Changes to the attributes object only take effect when it is assigned back to
        // window.attributes.
        val lp = window.attributes
        lp.screenBrightness = brightness
        window.attributes = lp
    }

    // Stopwatch functions
    private fun startStopwatch() {
        // The guard stops a second post of the runnable, which would otherwise count two seconds
        // per second.
        if (!isStopwatchRunning) {
            isStopwatchRunning = true
            stopwatchHandler.post(stopwatchRunnable)
        }
    }

    private fun checkStopwatchStop() {
        // The stopwatch stops only when none of the four modes is active. Each mode's off path
        // calls this after clearing its own state, so it sees the state after the change.
        val anyModeActive = isFlashOn || switchStrobe.isChecked || switchSos.isChecked || switchScreenLight.isChecked
        if (!anyModeActive) {
            isStopwatchRunning = false
            stopwatchHandler.removeCallbacks(stopwatchRunnable)
        }
    }

    private fun applyThemeColors() {
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        // Clearing the light-status-bar appearance gives light status icons over the coloured
        // header; API 30 and later use the insets controller, and older versions clear the
        // equivalent flag bit.
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    // Shake Hardware listener engine
    private fun setupShakeSensor() {
        val prefs = getSharedPreferences("flashlight_settings", Context.MODE_PRIVATE)
        val isEnabled = prefs.getBoolean("shake_to_toggle", false)

        // Any earlier listener is removed first, so repeated onResume calls do not stack
        // registrations, and turning the setting off leaves no listener registered.
        shakeListener?.let { sensorManager?.unregisterListener(it) }
        shakeListener = null

        if (isEnabled) {
            if (sensorManager == null) {
                // The sensor manager and accelerometer are looked up once and reused; a device
                // without an accelerometer gets no listener.
                sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            }

            if (accelerometer != null) {
                shakeListener = object : SensorEventListener {
                    private var lastUpdate: Long = 0
                    private var lastX: Float = 0f
                    private var lastY: Float = 0f
                    private var lastZ: Float = 0f
                    private val shakeThreshold = 900

                    override fun onSensorChanged(event: SensorEvent) {
                        val curTime = System.currentTimeMillis()
                        // Samples are taken at most about every 100 ms. On the first event
                        // lastUpdate is 0, so diffTime is the whole epoch time and the speed comes
                        // out near zero, which avoids a false toggle.
                        if ((curTime - lastUpdate) > 100) {
                            val diffTime = (curTime - lastUpdate)
                            lastUpdate = curTime

                            val x = event.values[0]
                            val y = event.values[1]
                            val z = event.values[2]

                            // The change in the summed axes is scaled per millisecond. For
                            // example, a change of 10 over 110 ms gives 10 / 110 * 10000 ≈ 909,
                            // which is above 900 and toggles the light.
                            val speed = abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000

                            if (speed > shakeThreshold) {
                                // Register shake movements
                                triggerFeedback()
                                toggleFlashlight()
                            }

                            // The last values are stored whether or not a shake fired, so each
                            // comparison uses only the previous sample.
                            lastX = x
                            lastY = y
                            lastZ = z
                        }
                    }

                    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
                }

                sensorManager?.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    // Interactive audio beeps and haptic feedback trigger
    fun triggerFeedback() {
        // Both settings default to true when never saved, so feedback is on until the user
        // disables it in settings.
        val prefs = getSharedPreferences("flashlight_settings", Context.MODE_PRIVATE)
        val vibEnabled = prefs.getBoolean("vibration_feedback", true)
        val sndEnabled = prefs.getBoolean("sound_effects", true)

        if (vibEnabled) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // VibrationEffect requires API 26 (O); older versions use the deprecated duration-only
            // call with the same 50 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(50)
            }
        }

        if (sndEnabled) {
            try {
                // A new generator is created for each beep. The 100 ms tone is released 150 ms
                // later on the main looper, which leaves it time to finish before its resources
                // are freed.
                val toneGen = ToneGenerator(AudioManager.STREAM_SYSTEM, 100)
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
                // Clean tone resources
                Handler(Looper.getMainLooper()).postDelayed({
                    toneGen.release()
                }, 150)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Integer division truncates, so level 45 on scale 100 gives 45 and level 2 on
                // scale 3 gives 66. If either extra is missing, 100% is shown.
                val percentage = if (level != -1 && scale != -1) {
                    (level * 100 / scale)
                } else 100

                tvBatteryPercentCard.text = "$percentage%"
                tvBatteryPercentBottom.text = "$percentage%"

                val temp = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
                if (temp != -1) {
                    // The temperature extra is in tenths of a degree Celsius, so 412 becomes 41.2
                    // °C and shows as Warm. Exactly 46.0 is still Warm, because Hot needs a value
                    // above 46.
                    val celsius = temp / 10.0f
                    tvTemperatureBottom.text = String.format(Locale.US, "%.1f°C", celsius)
                    when {
                        celsius > 46.0f -> {
                            tvShieldSafeCard.text = "Hot"
                            tvShieldSafeCard.setTextColor(Color.parseColor("#EF4444"))
                        }
                        celsius > 40.0f -> {
                            tvShieldSafeCard.text = "Warm"
                            tvShieldSafeCard.setTextColor(Color.parseColor("#F59E0B"))
                        }
                        else -> {
                            tvShieldSafeCard.text = "Safe"
                            tvShieldSafeCard.setTextColor(Color.parseColor("#10B981"))
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The job is cancelled before the torch is switched off, so a pending blink cannot turn it
        // back on afterwards.
        strobeJob?.cancel()
        unregisterReceiver(batteryReceiver)
        stopwatchHandler.removeCallbacks(stopwatchRunnable)
        // Only the recorded state is checked; if the last torch call failed, isFlashOn may not
        // match the hardware.
        if (isFlashOn) {
            try {
                cameraManager?.setTorchMode(cameraId!!, false)
            } catch (e: Exception) {
                // Ignored cleanup
            }
        }
    }
}
