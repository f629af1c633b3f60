/*
 * Runs a stopwatch screen that measures elapsed time with the monotonic
 * SystemClock.elapsedRealtime() and carries it across pause and resume cycles. A main-thread
 * Handler redraws the readout about every 10 ms. Laps are stored as split and total times and
 * shown newest first, with the fastest and slowest splits coloured. The timing fields isRunning,
 * startTime, previouslyElapsedTime and lastLapTime are shared by the tick loop, the button
 * handlers and recordLap. Theme and keep-awake settings are read from preferences on every resume.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton

import java.util.Locale

class StopwatchActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnSettings: ImageButton
    private lateinit var progressView: StopwatchProgressView
    private lateinit var tvStopwatchTime: TextView
    private lateinit var tvStopwatchMs: TextView
    private lateinit var btnLap: MaterialButton
    private lateinit var btnStart: MaterialButton
    private lateinit var btnReset: MaterialButton
    private lateinit var tvLapsCount: TextView
    private lateinit var layoutEmptyLaps: View
    private lateinit var layoutLaps: LinearLayout
    private lateinit var rootLayout: View
    private lateinit var cardLaps: CardView
    private lateinit var appBarLayout: AppBarLayout

    private var isRunning = false
    /**
     * Clock reading taken at the latest start or resume; it is valid only while isRunning is true
     * and goes stale after a pause.
     */
    private var startTime: Long = 0L
    /**
     * Sum of all finished run segments in ms. The live total is now - startTime + this value, so
     * running 3000 ms, pausing, then running 500 ms more gives 3500.
     */
    private var previouslyElapsedTime: Long = 0L
    /**
     * Total elapsed time at the previous lap, or 0 after a reset; each new split is measured from
     * it.
     */
    private var lastLapTime: Long = 0L
    /**
     * Theme 2 gives lap rows their dark styling; every other id uses the light branch.
     */
    private var activeThemeId: Int = 1

    /**
     * Laps are kept oldest first, while layoutLaps holds their rows newest first, so lap index i
     * maps to child size - 1 - i.
     */
    private val lapsList = ArrayList<LapRecord>()
    /**
     * Bound to the main looper so the tick runnable runs on the UI thread and can update views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on the first beep and reused after that; onDestroy releases it.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * number is 1-based; splitTime and totalTime are in milliseconds.
     */
    data class LapRecord(val number: Int, val splitTime: Long, val totalTime: Long)

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Checking the flag ends the loop even if one post is still queued when the timer
            // pauses. Reposting every 10 ms matches the hundredths readout.
            if (isRunning) {
                val currentElapsed = SystemClock.elapsedRealtime() - startTime + previouslyElapsedTime
                updateTimerDisplay(currentElapsed)
                handler.postDelayed(this, 10L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stopwatch)

        // initViews must run first, because the lateinit views it assigns are used by the calls
        // that follow.
        initViews()
        setupListeners()
        resetTimerStateUI()
        setupStatusBar()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made in the settings screen take effect on return.
        loadAndApplySettings()
    }

    private fun loadAndApplySettings() {
        val prefs = getSharedPreferences("stopwatch_prefs", Context.MODE_PRIVATE)
        activeThemeId = prefs.getInt("active_theme", 1)
        applyThemeColors(activeThemeId)

        // Defaults to true when the key is absent; the flag is added or cleared each time to match
        // the current preference.
        val keepAwake = prefs.getBoolean("keep_awake", true)
        if (keepAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun triggerHapticAndBeep() {
        val prefs = getSharedPreferences("stopwatch_prefs", Context.MODE_PRIVATE)
        val soundEffects = prefs.getBoolean("sound_effects", true)
        val clickVibration = prefs.getBoolean("click_vibration", true)

        if (soundEffects) {
            try {
                // Built once and cached. Any failure is swallowed so the button's action still
                // proceeds without sound.
                val toneGen = toneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60).also { toneGenerator = it }
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
            } catch (e: Exception) {
                // Ignore
            }
        }

        if (clickVibration) {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // Uses VibrationEffect on API 26 and above and the deprecated call below that. The
            // safe calls skip vibration when no Vibrator service is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v?.vibrate(40)
            }
        }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnSettings = findViewById(R.id.btn_settings)
        progressView = findViewById(R.id.progress_view)
        tvStopwatchTime = findViewById(R.id.tv_stopwatch_time)
        tvStopwatchMs = findViewById(R.id.tv_stopwatch_ms)
        btnLap = findViewById(R.id.btn_lap)
        btnStart = findViewById(R.id.btn_start)
        btnReset = findViewById(R.id.btn_reset)
        tvLapsCount = findViewById(R.id.tv_laps_count)
        layoutEmptyLaps = findViewById(R.id.layout_empty_laps)
        layoutLaps = findViewById(R.id.layout_laps)
        rootLayout = findViewById(R.id.stopwatch_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        cardLaps = findViewById(R.id.card_laps)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnStart.setOnClickListener {
            // Feedback fires on every press, before the start/pause toggle.
            triggerHapticAndBeep()
            if (isRunning) {
                pauseTimer()
            } else {
                startTimer()
            }
        }

        btnLap.setOnClickListener {
            // Laps are taken only while running, because recordLap relies on startTime being
            // current.
            if (isRunning) {
                triggerHapticAndBeep()
                recordLap()
            }
        }

        btnReset.setOnClickListener {
            // Reset works only while paused or stopped, so the elapsed total it clears is never
            // being extended mid-segment.
            if (!isRunning) {
                triggerHapticAndBeep()
                resetTimer()
            }
        }

        btnSettings.setOnClickListener {
            val intent = Intent(this, StopwatchSettingsActivity::class.java)
            startActivity(intent)
        }
    }

    private fun startTimer() {
        isRunning = true
        // Only startTime is reset; previouslyElapsedTime is kept, so a resume continues from the
        // paused total.
        startTime = SystemClock.elapsedRealtime()
        btnStart.text = "Pause"
        btnStart.setIconResource(R.drawable.ic_stopwatch_pause)
        btnStart.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EF4444")) // Red for pause

        btnLap.isEnabled = true
        btnReset.isEnabled = false
        // Posted with no delay so the display refreshes at once; after that, the runnable
        // schedules itself.
        handler.post(tickRunnable)
    }

    private fun pauseTimer() {
        isRunning = false
        // The running segment is folded into the accumulator before the tick loop is removed, so
        // the paused total stays correct.
        previouslyElapsedTime += (SystemClock.elapsedRealtime() - startTime)
        handler.removeCallbacks(tickRunnable)

        btnStart.text = "Resume"
        btnStart.setIconResource(R.drawable.ic_stopwatch_play)
        btnStart.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2563EB")) // Blue

        btnLap.isEnabled = false
        btnReset.isEnabled = true
    }

    private fun resetTimer() {
        isRunning = false
        previouslyElapsedTime = 0L
        lastLapTime = 0L
        handler.removeCallbacks(tickRunnable)

        // Passing 0 also returns the progress view to an empty state.
        updateTimerDisplay(0L)
        resetTimerStateUI()

        lapsList.clear()
        layoutLaps.removeAllViews()
        layoutLaps.visibility = View.GONE
        layoutEmptyLaps.visibility = View.VISIBLE
        tvLapsCount.text = "0 Laps"
    }

    private fun resetTimerStateUI() {
        btnStart.text = "Start"
        btnStart.setIconResource(R.drawable.ic_stopwatch_play)
        btnStart.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2563EB")) // Blue

        btnLap.isEnabled = false
        btnReset.isEnabled = false
    }

    private fun recordLap() {
        // Example: laps taken at totals 5000 and 12000 ms give splits of 5000 and 7000.
        val totalElapsed = SystemClock.elapsedRealtime() - startTime + previouslyElapsedTime
        val splitTime = totalElapsed - lastLapTime
        lastLapTime = totalElapsed

        val record = LapRecord(
            number = lapsList.size + 1,
            splitTime = splitTime,
            totalTime = totalElapsed
        )
        lapsList.add(record)

        tvLapsCount.text = "${lapsList.size} Laps"
        layoutEmptyLaps.visibility = View.GONE
        layoutLaps.visibility = View.VISIBLE

        val lapView = layoutInflater.inflate(R.layout.item_lap, null)
        val tvLapNum = lapView.findViewById<TextView>(R.id.tv_lap_number)
        val tvLapSplit = lapView.findViewById<TextView>(R.id.tv_lap_split)
        val tvLapTotal = lapView.findViewById<TextView>(R.id.tv_lap_total)
        val divider = lapView.findViewById<View>(R.id.divider)

        tvLapNum.text = "Lap ${record.number}"
        tvLapSplit.text = "+${formatTimeToString(record.splitTime)}"
        tvLapTotal.text = formatTimeToString(record.totalTime)

        if (activeThemeId == 2) {
            tvLapNum.setTextColor(Color.parseColor("#00F2FE"))
            tvLapTotal.setTextColor(Color.parseColor("#FFFFFF"))
            divider.setBackgroundColor(Color.parseColor("#1E293B"))
        } else {
            tvLapNum.setTextColor(Color.parseColor("#1E293B"))
            tvLapTotal.setTextColor(Color.parseColor("#1E293B"))
            divider.setBackgroundColor(Color.parseColor("#F1F5F9"))
        }

        // Inserting at index 0 puts the newest lap at the top of the list.
        layoutLaps.addView(lapView, 0)

        // Highlighting is recomputed for all laps, because a new lap can become the fastest or
        // slowest.
        highlightFastestSlowestLaps()
    }

    private fun highlightFastestSlowestLaps() {
        // With fewer than two laps no comparison is made, and the single row keeps its inflated
        // styling.
        if (lapsList.size < 2) return

        var fastestIndex = 0
        var slowestIndex = 0
        var minSplit = lapsList[0].splitTime
        var maxSplit = lapsList[0].splitTime

        for (i in lapsList.indices) {
            // The strict comparisons keep the first lap on ties. If every split is equal, both
            // indices stay 0 and only lap 1 turns green.
            if (lapsList[i].splitTime < minSplit) {
                minSplit = lapsList[i].splitTime
                fastestIndex = i
            }
            if (lapsList[i].splitTime > maxSplit) {
                maxSplit = lapsList[i].splitTime
                slowestIndex = i
            }
        }

        for (i in lapsList.indices) {
            // Turns the oldest-first list index into the newest-first child position.
            val viewIndex = lapsList.size - 1 - i
            // getChildAt returns null for an out-of-range index, and such rows are skipped.
            val childView = layoutLaps.getChildAt(viewIndex) ?: continue
            val tvLapSplit = childView.findViewById<TextView>(R.id.tv_lap_split)

            if (i == fastestIndex) {
                tvLapSplit.setTextColor(Color.parseColor("#22C55E")) // Green for fastest
                tvLapSplit.setTypeface(null, Typeface.BOLD)
            } else if (i == slowestIndex) {
                tvLapSplit.setTextColor(Color.parseColor("#EF4444")) // Red for slowest
                tvLapSplit.setTypeface(null, Typeface.BOLD)
            } else {
                // Resetting the other rows clears any highlight left from an earlier fastest or
                // slowest lap.
                tvLapSplit.setTextColor(if (activeThemeId == 2) Color.parseColor("#94A3B8") else Color.parseColor("#64748B"))
                tvLapSplit.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    private fun updateTimerDisplay(elapsedTime: Long) {
        // Example: 3723456 ms gives hours 1, minutes 2, seconds 3 and hundredths 45, shown as
        // "01:02:03" and ".45". Hours never wrap, so they can exceed two digits.
        val hours = elapsedTime / 3600000
        val minutes = (elapsedTime / 60000) % 60
        val seconds = (elapsedTime / 1000) % 60
        val hundredths = (elapsedTime / 10) % 100

        tvStopwatchTime.text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        tvStopwatchMs.text = String.format(Locale.US, ".%02d", hundredths)

        // Calculate progression inside a minute (60 seconds = 1 loop)
        val subMinuteFraction = (elapsedTime % 60000).toFloat() / 60000f
        progressView.setProgress(subMinuteFraction)
    }

    private fun formatTimeToString(elapsedTime: Long): String {
        val hours = elapsedTime / 3600000
        val minutes = (elapsedTime / 60000) % 60
        val seconds = (elapsedTime / 1000) % 60
        val hundredths = (elapsedTime / 10) % 100

        // The hours field is dropped when zero. For example, 65430 ms formats as "01:05.43".
        return if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths)
        } else {
            String.format(Locale.US, "%02d:%02d.%02d", minutes, seconds, hundredths)
        }
    }

    private fun applyThemeColors(themeId: Int) {
        // The id is stored even when it matches no branch, and an unknown id leaves all colours as
        // they were.
        activeThemeId = themeId
        when (themeId) {
            1 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#F8FAFC"))
                tvStopwatchTime.setTextColor(Color.parseColor("#0F172A"))
                tvStopwatchMs.setTextColor(Color.parseColor("#EC4899")) // Pink accent
                cardLaps.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
                // Lap rows are restyled because rows inflated earlier keep the colours of the
                // theme they were created under.
                refreshLapsTextStyles()
            }
            2 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#090D16"))
                tvStopwatchTime.setTextColor(Color.parseColor("#00F2FE"))
                tvStopwatchMs.setTextColor(Color.parseColor("#00F2FE"))
                cardLaps.setCardBackgroundColor(Color.parseColor("#151D2A"))
                refreshLapsTextStyles()
            }
            3 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"))
                tvStopwatchTime.setTextColor(Color.parseColor("#1E293B"))
                tvStopwatchMs.setTextColor(Color.parseColor("#64748B"))
                cardLaps.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
                refreshLapsTextStyles()
            }
        }
    }

    private fun refreshLapsTextStyles() {
        if (lapsList.isEmpty()) return
        for (i in lapsList.indices) {
            val viewIndex = lapsList.size - 1 - i
            val childView = layoutLaps.getChildAt(viewIndex) ?: continue
            val tvLapNum = childView.findViewById<TextView>(R.id.tv_lap_number)
            val tvLapTotal = childView.findViewById<TextView>(R.id.tv_lap_total)
            val divider = childView.findViewById<View>(R.id.divider)

            if (activeThemeId == 2) {
                tvLapNum.setTextColor(Color.parseColor("#00F2FE"))
                tvLapTotal.setTextColor(Color.parseColor("#FFFFFF"))
                divider.setBackgroundColor(Color.parseColor("#1E293B"))
            } else {
                tvLapNum.setTextColor(Color.parseColor("#1E293B"))
                tvLapTotal.setTextColor(Color.parseColor("#1E293B"))
                divider.setBackgroundColor(Color.parseColor("#F1F5F9"))
            }
        }
        // Split colours are set only by the highlight pass, so it is run again after the other lap
        // text is restyled.
        highlightFastestSlowestLaps()
    }

    private fun setupStatusBar() {
        // Lets content lay out behind the status bar and masks off the light-status-bar bit. On
        // API 30 and above, the insets controller clears the same appearance flag.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) and
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing queued ticks stops the loop from touching views after destroy. The tone
        // generator is released and the field cleared so it is not reused.
        handler.removeCallbacks(tickRunnable)
        toneGenerator?.release()
        toneGenerator = null
    }
}
