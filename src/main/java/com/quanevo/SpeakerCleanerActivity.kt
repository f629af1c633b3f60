/*
 * Runs a speaker-cleaning screen that plays a tone rising through a frequency band while showing
 * its progress. The user picks one of three modes, each with its own band and duration. Starting a
 * run launches a main-thread coroutine that, once per second, updates the progress bars, labels
 * and seekbar, optionally vibrates, and plays a freshly generated 16-bit PCM tone. Every way a run
 * ends goes through stopCleaning: a user tap, onPause, footer navigation or the loop finishing.
 * stopCleaning restores the saved volume, resets the UI and records a history entry. activeMode
 * and isCleaning are shared by all of these paths and decide the band, the labels and whether mode
 * buttons respond.
 */
package com.quanevo

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.math.sin

class SpeakerCleanerActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnInfo: ImageButton
    private lateinit var tvToolbarTitle: TextView

    private lateinit var cardVisualizer: CardView
    private lateinit var viewPulseRing: View
    private lateinit var cardSpeakerBg: CardView
    private lateinit var ivSpeaker: ImageView
    private lateinit var pbCircularProgress: CircularProgressIndicator
    private lateinit var tvProgressPercent: TextView
    private lateinit var tvCleaningLabel: TextView
    private lateinit var tvRemainingTime: TextView

    private lateinit var pbCleaner: ProgressBar
    private lateinit var tvFrequency: TextView
    private lateinit var sbFrequency: SeekBar
    private lateinit var tvSeekBarRec: TextView

    private lateinit var btnModeNormal: LinearLayout
    private lateinit var btnModeStrong: LinearLayout
    private lateinit var btnModeSuper: LinearLayout

    private lateinit var ivModeNormalIcon: ImageView
    private lateinit var ivModeStrongIcon: ImageView
    private lateinit var ivModeSuperIcon: ImageView

    private lateinit var tvModeNormalTitle: TextView
    private lateinit var tvModeStrongTitle: TextView
    private lateinit var tvModeSuperTitle: TextView

    private lateinit var tvModeNormalDesc: TextView
    private lateinit var tvModeStrongDesc: TextView
    private lateinit var tvModeSuperDesc: TextView

    private lateinit var btnCleanToggle: MaterialButton
    private lateinit var btnFooterCleaner: View
    private lateinit var btnFooterTest: View
    private lateinit var btnFooterHistory: View
    private lateinit var btnFooterSettings: View

    /**
     * Looked up once in onCreate; used to save, maximize and restore the music stream volume
     * around a run.
     */
    private var audioManager: AudioManager? = null
    /**
     * Holds the one tone currently playing; playFrequency replaces it each tick and stopPlayback
     * releases it.
     */
    private var audioTrack: AudioTrack? = null
    /**
     * The sweep coroutine of the current run; stopCleaning cancels it.
     */
    private var cleanJob: Job? = null
    /**
     * Created lazily on first start and reused, with the same instance running on both the pulse
     * ring and the speaker icon.
     */
    private var pulseAnimation: ScaleAnimation? = null

    private var activeMode = 1 // 1 = Normal (100-200Hz), 2 = Strong (200-250Hz), 3 = Super Clean (250-300Hz)
    /**
     * True from startCleaning until stopCleaning. Decides whether the toggle starts or stops, and
     * blocks mode changes while a run is active.
     */
    private var isCleaning = false
    /**
     * Music volume captured at the start of a run and written back by stopCleaning whether or not
     * auto-volume raised it.
     */
    private var originalVolume = 0
    /**
     * Last second reached by the sweep. stopCleaning reads it to decide whether a stopped run of 3
     * seconds or more still counts as a partial history entry.
     */
    internal var elapsedSeconds = 0
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_cleaner)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Views must be bound before listeners and updateModeUI touch them, since reading an
        // unassigned lateinit field throws.
        initViews()
        setupListeners()
        updateModeUI()
        setupStatusBar()
        setupFooterInsets()
    }

    private fun setupFooterInsets() {
        val root = findViewById<View>(R.id.speaker_cleaner_root) ?: return
        val footer = findViewById<View>(R.id.layout_footer) ?: return

        // Gives the footer a bottom margin equal to the system bar inset so it sits above the
        // navigation bar. The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Keep the footer above the navigation bar
            val params = footer.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = systemBars.bottom
            footer.layoutParams = params
            insets
        }
    }

    private fun setupStatusBar() {
        // LAYOUT_FULLSCREEN lets content draw under the status bar, which is why the bar is made
        // transparent below and initViews pads the app bar.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Remove light status bar flag to make the clock, battery, and signal icons white
        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        window.decorView.systemUiVisibility = flags
        
        // On API 30 and later, passing 0 with the light-status-bars mask clears that appearance,
        // so the status bar icons draw light.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnInfo = findViewById(R.id.btn_info)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        cardVisualizer = findViewById(R.id.card_visualizer)
        viewPulseRing = findViewById(R.id.view_pulse_ring)
        cardSpeakerBg = findViewById(R.id.card_speaker_bg)
        ivSpeaker = findViewById(R.id.iv_speaker)
        pbCircularProgress = findViewById(R.id.pb_circular_progress)
        tvProgressPercent = findViewById(R.id.tv_progress_percent)
        tvCleaningLabel = findViewById(R.id.tv_cleaning_label)
        tvRemainingTime = findViewById(R.id.tv_remaining_time)

        pbCleaner = findViewById(R.id.pb_cleaner)
        tvFrequency = findViewById(R.id.tv_frequency)
        sbFrequency = findViewById(R.id.sb_frequency)
        tvSeekBarRec = findViewById(R.id.tv_seekbar_rec)

        btnModeNormal = findViewById(R.id.btn_mode_normal)
        btnModeStrong = findViewById(R.id.btn_mode_strong)
        btnModeSuper = findViewById(R.id.btn_mode_super)

        ivModeNormalIcon = findViewById(R.id.iv_mode_normal_icon)
        ivModeStrongIcon = findViewById(R.id.iv_mode_strong_icon)
        ivModeSuperIcon = findViewById(R.id.iv_mode_super_icon)

        tvModeNormalTitle = findViewById(R.id.tv_mode_normal_title)
        tvModeStrongTitle = findViewById(R.id.tv_mode_strong_title)
        tvModeSuperTitle = findViewById(R.id.tv_mode_super_title)

        tvModeNormalDesc = findViewById(R.id.tv_mode_normal_desc)
        tvModeStrongDesc = findViewById(R.id.tv_mode_strong_desc)
        tvModeSuperDesc = findViewById(R.id.tv_mode_super_desc)

        btnCleanToggle = findViewById(R.id.btn_clean_toggle)
        btnFooterCleaner = findViewById(R.id.btn_footer_cleaner)
        btnFooterTest = findViewById(R.id.btn_footer_test)
        btnFooterHistory = findViewById(R.id.btn_footer_history)
        btnFooterSettings = findViewById(R.id.btn_footer_settings)

        rootLayout = findViewById(R.id.speaker_cleaner_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        
        // Applies status bar padding and the header background to the app bar after it is bound.
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnInfo.setOnClickListener {
            showInfoDialog()
        }

        // One button toggles between states; isCleaning picks which action runs.
        btnCleanToggle.setOnClickListener {
            if (isCleaning) {
                stopCleaning()
            } else {
                startCleaning()
            }
        }

        // Mode buttons are ignored during a run so the band and labels cannot change under the
        // running sweep.
        btnModeNormal.setOnClickListener {
            if (!isCleaning) {
                activeMode = 1
                updateModeUI()
            }
        }

        btnModeStrong.setOnClickListener {
            if (!isCleaning) {
                activeMode = 2
                updateModeUI()
            }
        }

        btnModeSuper.setOnClickListener {
            if (!isCleaning) {
                activeMode = 3
                updateModeUI()
            }
        }

        sbFrequency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags relabel the frequency, so the programmatic progress changes made
                // by updateModeUI and the sweep loop do not overwrite their own labels.
                if (fromUser) {
                    val currentHz = getHzForProgress(progress)
                    tvFrequency.text = "$currentHz Hz"
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        btnFooterTest.setOnClickListener {
            navigateToActivity(SpeakerTestActivity::class.java)
        }

        btnFooterHistory.setOnClickListener {
            navigateToActivity(SpeakerHistoryActivity::class.java)
        }

        btnFooterSettings.setOnClickListener {
            navigateToActivity(SpeakerSettingsActivity::class.java)
        }
    }

    /**
     * Stops any active run before leaving, so the tone and volume change do not carry over to the
     * next screen.
     */
    private fun navigateToActivity(activityClass: Class<*>) {
        if (isCleaning) {
            stopCleaning()
        }
        val intent = Intent(this, activityClass)
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    /**
     * Maps seekbar progress to hertz by adding the active mode's lower bound; for example,
     * progress 25 in mode 2 gives 225 Hz.
     */
    private fun getHzForProgress(progress: Int): Int {
        return when (activeMode) {
            1 -> progress + 100 // 100 to 200 Hz
            2 -> progress + 200 // 200 to 250 Hz
            else -> progress + 250 // 250 to 300 Hz
        }
    }

    /**
     * Inverse of getHzForProgress, clamped to the mode's seekbar range. For example, 150 Hz in
     * mode 1 gives 50, and 320 Hz in mode 3 clamps to 50.
     */
    internal fun getProgressForHz(hz: Int): Int {
        return when (activeMode) {
            1 -> (hz - 100).coerceIn(0, 100)
            2 -> (hz - 200).coerceIn(0, 50)
            else -> (hz - 250).coerceIn(0, 50)
        }
    }

    /**
     * Repaints every mode card to its idle colors, then highlights only the active one. It also
     * resets the seekbar and the labels to that mode's recommended frequency and duration.
     */
    private fun updateModeUI() {
        // Reset all mode buttons to the unselected state (bordered background)
        btnModeNormal.setBackgroundResource(R.drawable.bg_sc_card_border)
        btnModeStrong.setBackgroundResource(R.drawable.bg_sc_card_border)
        btnModeSuper.setBackgroundResource(R.drawable.bg_sc_card_border)

        // Reset text colors and icon tints to their defaults
        tvModeNormalTitle.setTextColor(Color.parseColor("#1E293B"))
        tvModeNormalDesc.setTextColor(Color.parseColor("#94A3B8"))
        ivModeNormalIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#3B82F6"))

        tvModeStrongTitle.setTextColor(Color.parseColor("#1E293B"))
        tvModeStrongDesc.setTextColor(Color.parseColor("#94A3B8"))
        ivModeStrongIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#8B5CF6"))

        tvModeSuperTitle.setTextColor(Color.parseColor("#1E293B"))
        tvModeSuperDesc.setTextColor(Color.parseColor("#94A3B8"))
        ivModeSuperIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#EC4899"))

        // Highlight active button (selected: gradient bg, white text/icons, specific settings)
        when (activeMode) {
            1 -> {
                btnModeNormal.setBackgroundResource(R.drawable.bg_sc_card_gradient)
                tvModeNormalTitle.setTextColor(Color.WHITE)
                tvModeNormalDesc.setTextColor(Color.parseColor("#E0F2FE"))
                ivModeNormalIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)

                // max is set before progress because the seekbar clamps progress to max. The new
                // value must fit the new range.
                sbFrequency.max = 100 // 200 - 100
                // getProgressForHz reads activeMode, which the caller has already updated, so 150
                // maps to progress 50 here.
                sbFrequency.progress = getProgressForHz(150)
                tvFrequency.text = "150 Hz"
                tvSeekBarRec.text = "150 Hz (Recommended)"
                tvRemainingTime.text = "Remaining Time: 30s"
            }
            2 -> {
                btnModeStrong.setBackgroundResource(R.drawable.bg_sc_card_gradient)
                tvModeStrongTitle.setTextColor(Color.WHITE)
                tvModeStrongDesc.setTextColor(Color.parseColor("#F5F3FF"))
                ivModeStrongIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)

                sbFrequency.max = 50 // 250 - 200
                sbFrequency.progress = getProgressForHz(225)
                tvFrequency.text = "225 Hz"
                tvSeekBarRec.text = "225 Hz (Recommended)"
                tvRemainingTime.text = "Remaining Time: 45s"
            }
            3 -> {
                btnModeSuper.setBackgroundResource(R.drawable.bg_sc_card_gradient)
                tvModeSuperTitle.setTextColor(Color.WHITE)
                tvModeSuperDesc.setTextColor(Color.parseColor("#FDF2F8"))
                ivModeSuperIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)

                sbFrequency.max = 50 // 300 - 250
                sbFrequency.progress = getProgressForHz(275)
                tvFrequency.text = "275 Hz"
                tvSeekBarRec.text = "275 Hz (Recommended)"
                tvRemainingTime.text = "Remaining Time: 60s"
            }
        }
    }

    /**
     * Locks the UI into its running state, reads the user's settings, and raises the volume if
     * allowed. It then launches the per-second sweep that ends by calling stopCleaning(true).
     */
    private fun startCleaning() {
        isCleaning = true

        // Switch the button to its stop state
        btnCleanToggle.text = "Stop Cleaning"
        btnCleanToggle.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EF4444"))
        btnCleanToggle.setIconResource(0)

        // Lock the frequency control while cleaning
        sbFrequency.isEnabled = false

        // Settings are read fresh on every start. Missing keys default to auto volume on,
        // vibration on and wave type 0; any wave type other than 1 or 2 plays a sine.
        val settingsPrefs = getSharedPreferences("speaker_cleaner_settings", Context.MODE_PRIVATE)
        val autoVolume = settingsPrefs.getBoolean("auto_max_volume", true)
        val hapticVibration = settingsPrefs.getBoolean("haptic_vibration", true)
        val waveType = settingsPrefs.getInt("wave_type", 0) // 0: Sine, 1: Square, 2: Triangle

        // Remember the current volume and optionally maximize it
        audioManager?.let {
            // Volume is saved before it is maximized so stopCleaning can restore the user's level.
            originalVolume = it.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (autoVolume) {
                val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                it.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
            }
        }

        // Start animations
        startPulseAnimation()

        // Parse frequencies
        val minHz = when (activeMode) {
            1 -> 100
            2 -> 200
            else -> 250
        }
        val maxHz = when (activeMode) {
            1 -> 200
            2 -> 250
            else -> 300
        }
        val durationSeconds = when (activeMode) {
            1 -> 30
            2 -> 45
            else -> 60
        }

        // Update UI labels
        tvCleaningLabel.text = "Cleaning speaker..."

        elapsedSeconds = 0
        // Runs on the main dispatcher so the loop can touch views directly. delay suspends between
        // ticks without blocking the UI thread.
        cleanJob = CoroutineScope(Dispatchers.Main).launch {
            // The inclusive range gives durationSeconds + 1 ticks. Normal mode plays 31 tones, and
            // its last tick shows 100% and 200 Hz before the final delay.
            for (i in 0..durationSeconds) {
                // Stops early after stopCleaning cancels the job; delay also throws on
                // cancellation.
                if (!isActive) break

                elapsedSeconds = i
                // Integer math for one tick. In Normal mode at i = 15, percent is 1500 / 30 = 50,
                // frequency is 100 + 100 * 15 / 30 = 150 Hz, and 15 s remain. In Strong mode at i
                // = 9, percent is 20 and frequency is 200 + 50 * 9 / 45 = 210 Hz.
                val percent = (i * 100) / durationSeconds
                val currentFreq = minHz + ((maxHz - minHz) * i) / durationSeconds
                val remaining = durationSeconds - i

                pbCircularProgress.setProgress(percent)
                pbCleaner.setProgress(percent)
                tvProgressPercent.text = "Progress: $percent%"
                tvFrequency.text = "$currentFreq Hz"
                tvRemainingTime.text = "Remaining Time: ${remaining}s"

                // Move the seekbar thumb to the current frequency
                sbFrequency.progress = getProgressForHz(currentFreq)

                // Vibration feedback each second
                if (hapticVibration) {
                    // The safe cast leaves vibrator null when the service is unavailable, and the
                    // ?. calls then skip the vibration.
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    // VibrationEffect needs API 26; older devices use the deprecated millisecond
                    // overload with the same 80 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator?.vibrate(80)
                    }
                }

                // Emit frequency tone, on the main thread like the stop that ends it
                playFrequency(currentFreq, waveType)

                // Each tone lasts 1.1 s, longer than this 1 s wait, so the next tick's
                // stopPlayback cuts the old tone just before it ends. This leaves no silent gap
                // between steps.
                delay(1000)
            }

            // Complete
            stopCleaning(true)
        }
    }

    /**
     * Ends a run in the same way for every caller. It cancels the sweep, silences audio, stops the
     * animation, restores the UI and volume, and may record history. When the coroutine itself
     * calls this with completed = true, cancel only marks the job; the rest of this method still
     * runs because it does not suspend.
     */
    internal fun stopCleaning(completed: Boolean = false) {
        isCleaning = false
        cleanJob?.cancel()
        stopPlayback()
        stopPulseAnimation()

        // Reset UI
        btnCleanToggle.text = "Start Cleaning"
        btnCleanToggle.setIconResource(R.drawable.ic_sc_play)
        btnCleanToggle.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#A855F7"))
        sbFrequency.isEnabled = true
        tvCleaningLabel.text = "Ready to clean speaker"

        // Restore original volume
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)

        // Save cleaning results in history
        if (completed || elapsedSeconds >= 3) {
            val minHz = when (activeMode) {
                1 -> 100
                2 -> 200
                else -> 250
            }
            val maxHz = when (activeMode) {
                1 -> 200
                2 -> 250
                else -> 300
            }
            val modeName = when (activeMode) {
                1 -> if (completed) "Normal" else "Normal (Partial)"
                2 -> if (completed) "Strong" else "Strong (Partial)"
                else -> if (completed) "Super Clean" else "Super Clean (Partial)"
            }
            // For example, Strong mode records "200 Hz - 250 Hz" whether the run completed or not.
            val freqRange = "$minHz Hz - $maxHz Hz"
            val item = SpeakerHistoryItem(
                System.currentTimeMillis(),
                modeName,
                freqRange
            )
            SpeakerHistoryManager.addHistoryItem(this, item)
        }

        // A completed run leaves the bars at 100%. A stopped run zeroes them, and updateModeUI
        // restores the recommended frequency, seekbar position and duration labels.
        if (completed) {
            pbCircularProgress.setProgress(100)
            pbCleaner.setProgress(100)
            tvProgressPercent.text = "Progress: 100%"
            tvRemainingTime.text = "Remaining Time: 0s"
            Toast.makeText(this, "Speaker cleaned successfully!", Toast.LENGTH_LONG).show()
        } else {
            // Reset if stopped prematurely
            pbCircularProgress.setProgress(0)
            pbCleaner.setProgress(0)
            tvProgressPercent.text = "Progress: 0%"
            updateModeUI() // Reset mode-specific labels and seekbar
        }
    }

    /**
     * Builds about 1.1 s of mono audio at the given frequency and plays it once. Any previous tone
     * is released first, so only one track exists at a time.
     */
    internal fun playFrequency(frequency: Int, waveType: Int = 0) {
        stopPlayback()

        val sampleRate = 44100
        val duration = 1.1
        // 44100 samples per second × 1.1 s gives 48510 samples, stored in 97020 bytes at two bytes
        // each.
        val numSamples = (sampleRate * duration).toInt()
        val sample = DoubleArray(numSamples)
        val generatedSnd = ByteArray(numSamples * 2)

        // Samples per cycle. At 150 Hz this is 44100 / 150 = 294 samples, so each wave repeats
        // every 294 samples.
        val period = sampleRate.toDouble() / frequency

        for (i in 0 until numSamples) {
            val value = when (waveType) {
                1 -> { // Square Wave
                    val angle = 2.0 * Math.PI * i / period
                    // The sign of the sine gives full-scale ±1 halves of equal length.
                    if (sin(angle) >= 0.0) 1.0 else -1.0
                }
                2 -> { // Triangle Wave
                    // phase runs from 0 up to just under 1 each cycle, so the formula gives −1 at
                    // phase 0, +1 at phase 0.5 and falls back toward −1.
                    val phase = (i % period) / period
                    1.0 - 4.0 * kotlin.math.abs(phase - 0.5)
                }
                else -> { // Sine Wave (default)
                    sin(2.0 * Math.PI * i / period)
                }
            }
            sample[i] = value
        }

        // Convert to 16-bit PCM format
        var idx = 0
        for (dVal in sample) {
            // Scales −1..1 to ±32767. The value is stored low byte first, matching little-endian
            // 16-bit PCM; for example, 0.5 becomes 16383, stored as bytes 0xFF then 0x3F.
            val valShort = (dVal * Short.MAX_VALUE).toInt().toShort()
            generatedSnd[idx++] = (valShort.toInt() and 0x00ff).toByte()
            generatedSnd[idx++] = ((valShort.toInt() and 0xff00) ushr 8).toByte()
        }

        // MODE_STATIC takes the whole clip at once, so the buffer is sized to the data and fully
        // written before play.
        try {
            @Suppress("DEPRECATION")
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                generatedSnd.size,
                AudioTrack.MODE_STATIC
            )
            track.write(generatedSnd, 0, generatedSnd.size)
            track.play()
            // The track is stored only after it starts, so the next stopPlayback or onDestroy
            // releases it.
            audioTrack = track
        } catch (e: Exception) {
            // Playback failures are ignored
        }
    }

    private fun stopPlayback() {
        // Stops and releases the current track, then clears the field so later calls do nothing.
        try {
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null
        } catch (e: Exception) {
            // Ignore
        }
    }

    private fun startPulseAnimation() {
        if (pulseAnimation == null) {
            // Scales about the view's center from 100% to 115% over 350 ms, then reverses,
            // repeating without end. One full pulse out and back takes 700 ms.
            pulseAnimation = ScaleAnimation(
                1.0f, 1.15f,
                1.0f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 350
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
        }
        viewPulseRing.visibility = View.VISIBLE
        viewPulseRing.startAnimation(pulseAnimation)
        ivSpeaker.startAnimation(pulseAnimation)
    }

    private fun stopPulseAnimation() {
        viewPulseRing.clearAnimation()
        ivSpeaker.clearAnimation()
        // INVISIBLE hides the ring but keeps its layout space, so the visualizer does not shift.
        viewPulseRing.visibility = View.INVISIBLE
    }

    private fun showInfoDialog() {
        AlertDialog.Builder(this)
            .setTitle("Speaker Cleaner Info")
            .setMessage(
                "This utility generates low-frequency sweeping sound waves (100Hz to 300Hz) to vibrate " +
                "water droplets and dust out of your phone's speaker grill.\n\n" +
                "Instructions:\n" +
                "1. Maximize volume to 100%.\n" +
                "2. Lay phone facing down.\n" +
                "3. Remove phone cases.\n" +
                "4. Keep still."
            )
            .setPositiveButton("Got it", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen ends an active run as a stop. This silences the tone, restores volume
        // and records a partial entry if it ran 3 seconds or more.
        if (isCleaning) {
            stopCleaning(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases any track still held, such as the last tone of a run that finished.
        stopPlayback()
    }
}
