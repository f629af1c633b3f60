/*
 * Measures pulse rate with the rear camera and torch while a fingertip covers the lens. Each
 * analysis frame is reduced to one mean red value on a background thread, then passed to the main
 * thread. There it goes through finger detection, dual-EMA baseline removal and adaptive-threshold
 * peak detection, and the time between beats is collected. A separate 100 ms main-thread ticker
 * owns timing: it spends 30 ticks calibrating, then counts 300 measuring ticks, and both counts
 * advance only while a finger is detected. Removing the finger clears all signal state and
 * restarts calibration, and finishing the count unbinds the camera and reports a median-interval
 * BPM, a health zone and an SDNN figure.
 */
package com.quanevo

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Setup runs in a fixed order from onCreate: views, listeners, colors, permission, then the camera
 * bind, which starts the ticker. "Try again" clears state and repeats the bind.
 */
class HeartRateActivity : AppCompatActivity() {

    // ── Views ──
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var cameraPreview: PreviewView
    private lateinit var pbHeartProgress: ProgressBar
    private lateinit var ivPulsingHeart: ImageView
    private lateinit var tvCountdown: TextView
    private lateinit var tvInstructions: TextView
    /**
     * Receives one filtered sample per analyzed frame and is cleared on every signal reset.
     */
    private lateinit var ppgChartView: PpgChartView
    /**
     * The scanner card is visible while measuring; completeMeasurement swaps it for cardResults
     * and resetAndRestart swaps them back.
     */
    private lateinit var cardScanner: CardView
    private lateinit var cardResults: CardView
    private lateinit var tvFinalBpm: TextView
    private lateinit var tvBpmStatus: TextView
    private lateinit var tvBpmAnalysis: TextView
    private lateinit var btnShare: MaterialButton
    private lateinit var btnTryAgain: MaterialButton

    // ── Camera ──
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * The single worker thread on which CameraX calls processFrame; it is shut down in onDestroy.
     */
    private var cameraExecutor: ExecutorService? = null

    // ── Theme & Prefs ──
    private var activeThemeId = 1
    private lateinit var prefs: SharedPreferences
    /**
     * Nullable because of the as? cast in onCreate, so every vibrate call goes through a safe
     * call.
     */
    private var vibrator: Vibrator? = null

    // ── PPG / Heart Rate State ──
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked by both the ticker and handleRedSample. It becomes true only after a successful
     * camera bind and false on completion or destroy, so frames arriving outside that window are
     * ignored.
     */
    private var isMeasuring = false
    /**
     * Changed only in handleRedSample from the red threshold; the ticker reads it to decide
     * whether to advance.
     */
    private var isFingerDetected = false

    // Measurement timing
    private var measurementProgress = 0  // 0..MEASUREMENT_TICKS (100ms each = 30 seconds)

    // ── Signal Pipeline ──
    private val rawRedBuffer = LinkedList<Double>()
    private val BUFFER_SIZE = 60
    private var slowEma = 0.0             // very slow EMA = DC baseline tracker
    private var fastEma = 0.0             // fast EMA = smooth signal
    /**
     * Both EMAs start from the same seed, so this begins at zero and swings around zero as the
     * fast average follows each pulse while the slow one lags.
     */
    private var filteredSignal = 0.0      // fastEma - slowEma = AC pulse wave

    // Peak detection (local maximum over the last three samples)
    private var prevFilteredVal = 0.0
    /**
     * Together with prevFilteredVal and filteredSignal this forms a three-sample window in which
     * prevFilteredVal is the candidate peak.
     */
    private var prevPrevFilteredVal = 0.0

    // Adaptive amplitude threshold
    private var adaptiveThreshold = 0.5
    /**
     * Holds at most 40 absolute filtered values; handleRedSample trims the oldest from the head.
     */
    private val recentAmplitudes = LinkedList<Double>()

    // BPM calculation
    private var lastPeakTime = 0L
    /**
     * Holds at most 20 accepted intervals in milliseconds, oldest dropped first, so the final
     * result reflects roughly the last 20 beats.
     */
    private val rrIntervals = LinkedList<Long>()
    /**
     * Counted down by the ticker only while a finger is present, so with 100 ms ticks the warm-up
     * is 3 seconds of contact; handleRedSample discards samples until it reaches zero.
     */
    private var warmupTicksRemaining = 30   // warm-up period (ignore first 30 ticks)

    // ── Progress ticker ──
    private val progressRunnable = object : Runnable {
        // Runs on the main looper and reposts itself until completion. It never reads camera data,
        // so measurement length is ticks of finger contact, not a frame count.
        override fun run() {
            if (!isMeasuring) return

            // Nothing advances here, but the repost at the end keeps the loop alive until a finger
            // returns.
            if (!isFingerDetected) {
                // Pause progress if finger removed — just keep ticking
            } else {
                if (warmupTicksRemaining > 0) {
                    warmupTicksRemaining--
                    tvInstructions.text = "Calibrating sensor... Hold still ⏳"
                } else {
                    // Example: at measurementProgress 150, percentage is 150 * 100 / 300 = 50 and
                    // secondsLeft is (300 - 150) * 100 / 1000 = 15; integer division truncates
                    // both.
                    measurementProgress++
                    val percentage = (measurementProgress * 100) / MEASUREMENT_TICKS
                    pbHeartProgress.progress = percentage
                    // This overwrites any live BPM text that onBeatDetected wrote, so the two
                    // alternate in the same view.
                    tvCountdown.text = "$percentage%"
                    val secondsLeft = ((MEASUREMENT_TICKS - measurementProgress) * TICK_INTERVAL_MS) / 1000
                    tvInstructions.text = "Measuring pulse... ${secondsLeft}s remaining 🧘"

                    // Returning before the repost ends the loop; completeMeasurement also removes
                    // any pending callback.
                    if (measurementProgress >= MEASUREMENT_TICKS) {
                        completeMeasurement()
                        return
                    }
                }
            }
            mainHandler.postDelayed(this, TICK_INTERVAL_MS)
        }
    }

    // ── Permission ──
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) startCamera()
            else {
                // Denial closes the screen, since measurement has no path without the camera.
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show()
                finish()
            }
        }

    // ────────────────────────────────────────────
    //  Lifecycle
    // ────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heart_rate)

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)
        // as? yields null instead of throwing if the service is not a Vibrator.
        vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator

        cameraExecutor = Executors.newSingleThreadExecutor()

        initViews()
        setupListeners()
        applyThemeColors()
        // Must run after initViews because the ticker posted after a successful bind writes to the
        // views.
        checkCameraPermission()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        cameraPreview = findViewById(R.id.camera_preview)
        pbHeartProgress = findViewById(R.id.pb_heart_progress)
        ivPulsingHeart = findViewById(R.id.iv_pulsing_heart)
        tvCountdown = findViewById(R.id.tv_countdown)
        tvInstructions = findViewById(R.id.tv_instructions)
        ppgChartView = findViewById(R.id.ppg_chart_view)
        cardScanner = findViewById(R.id.card_scanner)
        cardResults = findViewById(R.id.card_results)
        tvFinalBpm = findViewById(R.id.tv_final_bpm)
        tvBpmStatus = findViewById(R.id.tv_bpm_status)
        tvBpmAnalysis = findViewById(R.id.tv_bpm_analysis)
        btnShare = findViewById(R.id.btn_share)
        btnTryAgain = findViewById(R.id.btn_try_again)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnTryAgain.setOnClickListener { resetAndRestart() }
        btnShare.setOnClickListener { shareResults() }
    }

    // ────────────────────────────────────────────
    //  Camera Setup
    // ────────────────────────────────────────────

    private fun checkCameraPermission() {
        // If permission is already granted, the camera starts directly; otherwise the launcher's
        // result either starts it or finishes the activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // getInstance completes asynchronously. The listener runs on the main executor, so
        // bindCamera and the ticker start happen on the main thread.
        future.addListener({
            try {
                cameraProvider = future.get()
                bindCamera()
            } catch (e: Exception) {
                Toast.makeText(this, "Camera start failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera() {
        val provider = cameraProvider ?: return
        // Clearing earlier bindings lets resetAndRestart call this again without binding the same
        // use cases twice.
        provider.unbindAll()

        val preview = Preview.Builder().build()
            .also { it.setSurfaceProvider(cameraPreview.surfaceProvider) }

        // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while processFrame is busy, so the
        // sample rate follows analysis speed rather than the camera frame rate.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { it.setAnalyzer(cameraExecutor!!) { image -> processFrame(image) } }

        try {
            // Binding to this activity's lifecycle lets CameraX stop the use cases when the
            // activity stops and release them when it is destroyed.
            val camera = provider.bindToLifecycle(
                this,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysis
            )
            // Enable torch for PPG sensing
            if (camera.cameraInfo.hasFlashUnit()) {
                // Devices without a flash unit still bind, but then depend on ambient light to
                // push the red mean past FINGER_RED_THRESHOLD.
                camera.cameraControl.enableTorch(true)
            }
            // Measuring starts only after binding succeeds; if binding throws, neither the flag
            // nor the ticker is set.
            isMeasuring = true
            mainHandler.post(progressRunnable)
        } catch (e: Exception) {
            Toast.makeText(this, "Camera bind failed", Toast.LENGTH_SHORT).show()
        }
    }

    // ────────────────────────────────────────────
    //  Frame Analysis — extract mean RED channel
    // ────────────────────────────────────────────

    private fun processFrame(image: ImageProxy) {
        // YUV_420_888: Y = index 0, U = index 1, V = index 2
        val yBuffer = image.planes[0].buffer
        // Plane 2 is the V plane in YUV_420_888. Despite the variable names, its values feed the V
        // term of the red formula below.
        val uBuffer = image.planes[2].buffer

        val yRowStride = image.planes[0].rowStride
        val uRowStride = image.planes[2].rowStride
        // Chroma is subsampled by two in each direction, and its pixel stride may be 1 or 2, so
        // the stride is applied to the column index.
        val uPixelStride = image.planes[2].pixelStride

        val width = image.width
        val height = image.height

        var redSum = 0.0
        var pixelCount = 0

        // Sample every 4th pixel
        for (row in 0 until height step 4) {
            // Every 4th row and column is read, so a 640x480 frame gives 160 * 120 = 19200
            // samples. The Y index omits a pixel stride because the luma plane always has stride
            // 1.
            for (col in 0 until width step 4) {
                val yIdx = row * yRowStride + col
                // Out-of-range indices are skipped rather than clamped, so a short final row only
                // lowers pixelCount.
                if (yIdx >= yBuffer.limit()) continue
                val yVal = yBuffer[yIdx].toInt() and 0xFF

                // Example: the pixel at row 8, column 12 reads chroma at row 4, column 6.
                val uvRow = row / 2
                val uvCol = col / 2
                val vIdx = uvRow * uRowStride + uvCol * uPixelStride
                if (vIdx >= uBuffer.limit()) continue
                val vVal = uBuffer[vIdx].toInt() and 0xFF

                // Convert YUV to RED approx: R ≈ Y + 1.402(V - 128)
                val redVal = (yVal + 1.402 * (vVal - 128)).coerceIn(0.0, 255.0)
                // Example: Y = 150 and V = 180 give 150 + 1.402 * 52 ≈ 222.9, above the finger
                // threshold. Values are clamped to 0..255 before summing.
                redSum += redVal
                pixelCount++
            }
        }

        // Closing the proxy returns the buffer to CameraX, and the analyzer receives no further
        // frames until it is closed. Reading finishes first so the planes are never touched after
        // release.
        image.close()

        // An empty sample set yields 0.0, which reads as no finger.
        val avgRed = if (pixelCount > 0) redSum / pixelCount else 0.0

        // All signal state is changed only on the main thread, so frames and the ticker never
        // race.
        runOnUiThread { handleRedSample(avgRed) }
    }

    // ────────────────────────────────────────────
    //  Signal Processing Pipeline
    // ────────────────────────────────────────────

    private fun handleRedSample(avgRed: Double) {
        // Frames queued before completion can still arrive afterwards; this stops them from
        // altering the result.
        if (!isMeasuring) return

        // Finger detection: strongly red signal = finger on camera+flash
        if (avgRed < FINGER_RED_THRESHOLD) {
            // Example: a mean red of 120 is below 170, so it counts as no finger.
            if (isFingerDetected) {
                // Finger was removed — pause
                isFingerDetected = false
                // A partial recording is discarded: signal state, progress and warm-up all
                // restart, so the 30 seconds require continuous contact.
                resetSignalState()
                tvInstructions.text = "Finger removed! Place firmly on Camera & Flash 🔴"
                ivPulsingHeart.visibility = View.VISIBLE
                tvCountdown.visibility = View.GONE
                pbHeartProgress.progress = 0
                measurementProgress = 0
                warmupTicksRemaining = 30
            } else {
                tvInstructions.text = "Place your finger fully on Camera lens and Flash 🔴"
            }
            return
        }

        // Finger is on — update UI
        if (!isFingerDetected) {
            // Runs only on the transition, swapping the heart icon for the countdown text once per
            // placement.
            isFingerDetected = true
            ivPulsingHeart.visibility = View.GONE
            tvCountdown.visibility = View.VISIBLE
        }

        // The EMAs are not updated during warm-up, so the baseline is seeded from the first sample
        // after it.
        if (warmupTicksRemaining > 0) return // warming up, skip

        // ── Dual-EMA DC Removal ──
        // Very slow EMA tracks the DC baseline
        if (slowEma == 0.0) { slowEma = avgRed; fastEma = avgRed }
        // The zero check above seeds both averages with the same first sample so they start equal
        // instead of ramping up from zero. Example: both at 200.0 and a sample of 204.0 give slow
        // 200.06, fast 201.2 and filtered ≈ 1.14; the fast average moves 20 times as far per step.
        slowEma = 0.985 * slowEma + 0.015 * avgRed   // slow baseline
        fastEma = 0.700 * fastEma + 0.300 * avgRed    // fast signal smoothing

        // Filtered AC component = how much above/below the DC baseline we are
        filteredSignal = fastEma - slowEma

        // Feed into chart
        ppgChartView.addPoint(filteredSignal.toFloat())

        // Track amplitudes for adaptive threshold
        val absSignal = abs(filteredSignal)
        // Example: if the stored values average 2.0, the threshold becomes 0.7. With fewer than
        // five values the previous threshold, 0.5 after a reset, stays.
        recentAmplitudes.add(absSignal)
        if (recentAmplitudes.size > 40) recentAmplitudes.poll()
        if (recentAmplitudes.size >= 5) {
            adaptiveThreshold = recentAmplitudes.average() * 0.35
        }

        // Peak detection
        detectPeak()

        // Shift prev values
        prevPrevFilteredVal = prevFilteredVal
        // The shift happens after detectPeak, so detectPeak sees the current sample as the newest
        // of the three.
        prevFilteredVal = filteredSignal
    }

    /**
     * Simple local-max peak detector.
     * Detects when the previous sample is higher than the samples just before and after it
     * and exceeds the adaptive threshold.
     */
    private fun detectPeak() {
        // We check: is prevFilteredVal a local max? (prevPrev < prev > filtered)
        val isCandidatePeak = prevFilteredVal > prevPrevFilteredVal
                && filteredSignal < prevFilteredVal
                && prevFilteredVal > adaptiveThreshold

        // The timestamp is taken one frame after the peak itself, when the falling sample arrives,
        // and this delay is the same for every beat.
        if (isCandidatePeak) {
            val now = System.currentTimeMillis()
            // Example: peaks at 10000 and 10800 ms give 800 ms, or 75 BPM. A 300 ms gap is
            // rejected here.
            val rrInterval = now - lastPeakTime

            // Valid RR interval: 333ms (180 BPM) to 1600ms (37 BPM)
            if (lastPeakTime > 0 && rrInterval in MIN_PEAK_INTERVAL_MS..MAX_PEAK_INTERVAL_MS) {
                // lastPeakTime > 0 skips the first peak after a reset, which has no predecessor.
                rrIntervals.add(rrInterval)
                if (rrIntervals.size > 20) rrIntervals.poll()

                // Light up pulse animation on beat
                onBeatDetected()
            }
            // Updated for every candidate, accepted or not, so a rejected interval still becomes
            // the start of the next one.
            lastPeakTime = now
        }
    }

    private fun onBeatDetected() {
        // Update live BPM on countdown tick
        if (rrIntervals.size >= 4) {
            // Example: intervals of 800, 820, 780 and 800 ms average 800, giving 60000 / 800 = 75
            // BPM. With fewer than four intervals the text is left unchanged.
            val recent = rrIntervals.takeLast(4)
            val avg = recent.average()
            val liveBpm = (60000.0 / avg).toInt().coerceIn(40, 180)
            tvCountdown.text = "$liveBpm BPM"
        }

        // Animate the heart scale on each beat
        ivPulsingHeart.animate()
            .scaleX(1.3f).scaleY(1.3f).setDuration(100)
            .withEndAction {
                ivPulsingHeart.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }.start()

        // Short haptic tick
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 30 ms pulse at amplitude 80 on the 1..255 scale.
            vibrator?.vibrate(VibrationEffect.createOneShot(30, 80))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(30)
        }
    }

    // ────────────────────────────────────────────
    //  Measurement Complete
    // ────────────────────────────────────────────

    private fun completeMeasurement() {
        // Cleared first so late frames and any queued tick stop at once, before the results are
        // built.
        isMeasuring = false
        mainHandler.removeCallbacks(progressRunnable)
        cameraProvider?.unbindAll()

        cardScanner.visibility = View.GONE
        cardResults.visibility = View.VISIBLE

        // With no accepted intervals there is no BPM. Status and analysis get fixed text, and the
        // background tint is left as it was.
        if (rrIntervals.isEmpty()) {
            // Fallback if no peaks detected
            tvFinalBpm.text = "--"
            tvBpmStatus.text = "Measurement Failed"
            tvBpmStatus.setTextColor(Color.parseColor("#64748B"))
            tvBpmAnalysis.text = "Could not detect a clear pulse signal. Ensure the camera and flash are fully covered and try again in a quiet environment."
            return
        }

        // Compute final BPM from median RR intervals
        val sorted = rrIntervals.sorted()
        // Example: sorted [780, 800, 820, 840] has even size, so the median is (800 + 820) / 2 =
        // 810 and bpm is 60000 / 810 = 74.07, truncated to 74. A single missed or doubled beat
        // shifts the median less than it would shift the mean.
        val medianRR = if (sorted.size % 2 == 0)
            (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
        else
            sorted[sorted.size / 2].toDouble()

        // Accepted intervals already lie in 333..1600 ms, which maps to 37..180 BPM, so the clamp
        // only guards the bounds.
        val bpm = (60000.0 / medianRR).toInt().coerceIn(30, 200)
        tvFinalBpm.text = bpm.toString()

        // Health zone classification
        val (statusText, statusColor, statusBg, analysisText) = when {
            // Branches are tested in order, so the zones are: under 40, 40–59, 60–100, 101–120 and
            // above 120.
            bpm < 40 -> Quadruple(
                "Bradycardia ⚠️", "#EF4444", "#FEF2F2",
                "BPM is extremely low (< 40). This may indicate deep rest or a sensor issue. Consult a doctor if this persists.")
            bpm < 60 -> Quadruple(
                "Athletic Resting 💪", "#3B82F6", "#EFF6FF",
                "A resting BPM under 60 is common in well-trained athletes with strong cardiac output.")
            bpm <= 100 -> Quadruple(
                "Normal / Healthy ✅", "#22C55E", "#F0FDF4",
                "Your heart rate is in the healthy resting range (60–100 BPM). Great cardiovascular health!")
            bpm <= 120 -> Quadruple(
                "Slightly Elevated ⚡", "#F97316", "#FFF7ED",
                "Your BPM is mildly elevated. This can result from recent activity, caffeine, or mild stress. Rest and remeasure.")
            else -> Quadruple(
                "Tachycardia ⚠️", "#DC2626", "#FEF2F2",
                "BPM is high (> 120). If you have been resting, please consult a doctor.")
        }

        // The destructuring uses the data class's generated component functions, in declaration
        // order.
        tvBpmStatus.text = statusText
        tvBpmStatus.setTextColor(Color.parseColor(statusColor))
        tvBpmStatus.backgroundTintList = ColorStateList.valueOf(
            Color.parseColor(statusBg))
        tvBpmAnalysis.text = analysisText

        // Compute HRV (SDNN)
        if (sorted.size >= 4) {
            // Passes the unsorted list, since order does not affect SDNN. This requires four
            // intervals even though computeSDNN accepts two.
            val hrv = computeSDNN(rrIntervals.toList())
            tvBpmAnalysis.text = analysisText + "\n\nHRV (SDNN): ${hrv.toInt()} ms"
        }

        // Completion haptic
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The pattern waits 0 ms, vibrates 80, pauses 60, vibrates 80 and pauses 0; -1 means
            // it does not repeat.
            vibrator?.vibrate(VibrationEffect.createWaveform(
                longArrayOf(0, 80, 60, 80, 0), -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(longArrayOf(0, 80, 60, 80, 0), -1)
        }
    }

    /** SDNN = standard deviation of all NN (RR) intervals — key HRV metric */
    private fun computeSDNN(intervals: List<Long>): Double {
        // Example: 800, 820, 780 and 800 ms have mean 800 and squared deviations 0, 400, 400 and
        // 0. The sample variance is 800 / 3 ≈ 266.7, so SDNN ≈ 16.3 ms.
        if (intervals.size < 2) return 0.0
        val mean = intervals.average()
        // Dividing by n - 1 gives the sample standard deviation, which is why fewer than two
        // intervals return 0.
        val variance = intervals.sumOf { (it - mean) * (it - mean) } / (intervals.size - 1)
        return kotlin.math.sqrt(variance)
    }

    // ────────────────────────────────────────────
    //  Utils
    // ────────────────────────────────────────────

    private fun resetSignalState() {
        // Zeroing slowEma makes handleRedSample reseed both averages from the next sample.
        // Progress and warm-up are not touched here; callers reset them.
        slowEma = 0.0; fastEma = 0.0; filteredSignal = 0.0
        prevFilteredVal = 0.0; prevPrevFilteredVal = 0.0
        adaptiveThreshold = 0.5; lastPeakTime = 0L
        rrIntervals.clear(); recentAmplitudes.clear(); rawRedBuffer.clear()
        ppgChartView.clear()
    }

    /**
     * Returns the UI to the scanner state, then startCamera rebinds, sets isMeasuring and posts
     * the ticker again.
     */
    private fun resetAndRestart() {
        cardResults.visibility = View.GONE
        cardScanner.visibility = View.VISIBLE
        measurementProgress = 0
        warmupTicksRemaining = 30
        pbHeartProgress.progress = 0
        tvCountdown.text = "0%"
        ivPulsingHeart.visibility = View.VISIBLE
        tvCountdown.visibility = View.GONE
        resetSignalState()
        startCamera()
    }

    /**
     * Builds the text from whatever the result views show, so after a failed measurement the BPM
     * field reads "--".
     */
    private fun shareResults() {
        val bpm = tvFinalBpm.text.toString()
        val status = tvBpmStatus.text.toString()
        val analysis = tvBpmAnalysis.text.toString()
        val shareText = "🫀 HEART RATE REPORT\n\nPulse Rate: $bpm BPM\nStatus: $status\nDetails: $analysis\n\nMeasured using All Smart Tools app."
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(intent, "Share Report"))
    }

    private fun applyThemeColors() {
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        // Clearing the light-status-bar appearance on API 30+ and the legacy flag on all versions
        // gives light status bar icons over the header background.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /**
     * Stops the ticker and the analysis thread; the camera use cases are released through the
     * lifecycle binding.
     */
    override fun onDestroy() {
        super.onDestroy()
        isMeasuring = false
        mainHandler.removeCallbacks(progressRunnable)
        cameraExecutor?.shutdown()
    }

    companion object {
        private const val PREFS_NAME = "heart_rate_prefs"
        private const val KEY_THEME = "heart_rate_theme_id"
        /**
         * 100 ms × 300 ticks = 30000 ms of measuring after warm-up.
         */
        private const val TICK_INTERVAL_MS = 100L
        private const val MEASUREMENT_TICKS = 300   // 30 seconds
        // Finger detection threshold: strong red above this value = finger on lens+flash
        private const val FINGER_RED_THRESHOLD = 170.0
        /**
         * 60000 / 333 ≈ 180 and 60000 / 1600 = 37.5 give the BPM limits named in the comments.
         */
        private const val MIN_PEAK_INTERVAL_MS = 333L   // 180 BPM max
        private const val MAX_PEAK_INTERVAL_MS = 1600L  // 37 BPM min
    }

    /**
     * Carries one health zone: label, text color hex, background tint hex and analysis text.
     */
    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
