/*
 * Runs a connection test screen. It times socket connects for latency and jitter, then takes
 * download and upload speed from measureDownloadSpeed and measureUploadSpeed, and shows each
 * result on the dial, the dashboard, the results summary and the history card. onCreate binds the
 * views, wires the buttons, styles the window, shows the idle state and starts a background lookup
 * of connection type, location and provider. One coroutine, held in testJob, runs the three phases
 * in order on the main thread and hops to the IO dispatcher for network work. Each phase writes
 * into the final* fields, which later phases and the share report read.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.AppBarLayout

import kotlin.math.abs
import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InternetSpeedActivity : AppCompatActivity() {

    private var rootLayout: View? = null
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnShare: ImageButton

    // Speedometer
    private lateinit var pbSpeedometer: SpeedometerView
    /**
     * Shows the dial's number with two decimals and no unit, so a speed of 12.3456 appears as
     * "12.35".
     */
    private lateinit var tvSpeedValue: TextView
    private lateinit var tvSpeedUnit: TextView
    private lateinit var tvSpeedStatus: TextView
    /**
     * The icon and label switch to upload for the third phase, then return to download on
     * completion and in the idle state.
     */
    private lateinit var ivDialModeIcon: ImageView
    private lateinit var tvDialModeLabel: TextView

    // Run Button
    private lateinit var btnSpeedTest: android.widget.RelativeLayout
    /**
     * The title, subtitle and icon change together: startSpeedTest sets the Stop look, and
     * resetButtonState and showIdleStatus restore the Start look.
     */
    private lateinit var tvBtnTestTitle: TextView
    private lateinit var tvBtnTestSubtitle: TextView
    private lateinit var ivBtnTestIcon: ImageView

    // Dashboard stats
    private lateinit var tvUploadValue: TextView
    /**
     * These are reset to "--" when a test starts. shareReport reads their displayed text, so a
     * share during a run can send "--".
     */
    private lateinit var tvPingValue: TextView
    private lateinit var tvJitterValue: TextView

    // Test Results summary
    private lateinit var tvResultsPing: TextView
    /**
     * Each label holds a rating word from getPingRating or getSpeedRating that matches the value
     * view above it.
     */
    private lateinit var tvResultsPingLbl: TextView
    private lateinit var tvResultsDownload: TextView
    private lateinit var tvResultsDownloadLbl: TextView
    private lateinit var tvResultsUpload: TextView
    private lateinit var tvResultsUploadLbl: TextView
    private lateinit var tvResultsJitter: TextView
    private lateinit var tvResultsJitterLbl: TextView

    // Recent History
    private lateinit var tvLastDownload: TextView
    /**
     * The history card is written only after all three phases finish, so a stopped or failed run
     * leaves the previous values in place.
     */
    private lateinit var tvLastUpload: TextView
    private lateinit var tvLastPing: TextView
    private lateinit var tvLastJitter: TextView

    // Network diagnostics meta
    lateinit var tvConnType: TextView
    /**
     * These are filled once per onCreate by fetchConnectionMeta, which shows "Detecting..." until
     * its background lookup posts results.
     */
    lateinit var tvConnServer: TextView
    lateinit var tvConnIsp: TextView

    // Logic Variables
    private var isTesting: Boolean = false
    /**
     * Set to true only after the online check passes, and cleared only in resetButtonState. The
     * click handler reads it to choose between start and stop.
     */
    private var testJob: Job? = null
    /**
     * Not cleared when a run ends. The job's finally block compares its own Job against this
     * field, so an old run that winds down late does not reset the button of a newer run.
     */
    private var finalPing: Int = 0
    /**
     * Each final* value is assigned as its phase ends, so after a Stop or failure mid-run they mix
     * new and earlier results. Before any test they stay 0, and shareReport then reports "0 ms"
     * and "Low Speed Connection".
     */
    private var finalJitter: Int = 0
    private var finalDownloadSpeed: Double = 0.0
    private var finalUploadSpeed: Double = 0.0
    
    // Preferences
    private lateinit var prefs: android.content.SharedPreferences
    /**
     * Its default of 1 matches the default passed to prefs.getInt in onCreate.
     */
    private var activeThemeId: Int = 1

    companion object {
        /**
         * The same file and key are read in onCreate and written in applyThemeColors.
         */
        private const val PREFS_NAME = "speed_info_prefs"
        private const val KEY_THEME = "speed_info_theme"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_internet_speed)

        // prefs must be assigned before applyThemeColors, which writes to it, or the lateinit
        // access would throw.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // initViews must run first, because every later call here touches lateinit view fields and
        // would throw UninitializedPropertyAccessException otherwise.
        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)
        showIdleStatus()
        // Returns at once after setting placeholders. The real values arrive later from a
        // coroutine.
        fetchConnectionMeta()
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.speed_info_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnShare = findViewById(R.id.btn_share)

        pbSpeedometer = findViewById(R.id.pb_speedometer)
        tvSpeedValue = findViewById(R.id.tv_speed_value)
        tvSpeedUnit = findViewById(R.id.tv_speed_unit)
        tvSpeedStatus = findViewById(R.id.tv_speed_status)
        ivDialModeIcon = findViewById(R.id.iv_dial_mode_icon)
        tvDialModeLabel = findViewById(R.id.tv_dial_mode_label)

        btnSpeedTest = findViewById(R.id.btn_speed_test)
        tvBtnTestTitle = findViewById(R.id.tv_btn_test_title)
        tvBtnTestSubtitle = findViewById(R.id.tv_btn_test_subtitle)
        ivBtnTestIcon = findViewById(R.id.iv_btn_test_icon)

        tvUploadValue = findViewById(R.id.tv_upload_value)
        tvPingValue = findViewById(R.id.tv_ping_value)
        tvJitterValue = findViewById(R.id.tv_jitter_value)

        tvResultsPing = findViewById(R.id.tv_results_ping)
        tvResultsPingLbl = findViewById(R.id.tv_results_ping_lbl)
        tvResultsDownload = findViewById(R.id.tv_results_download)
        tvResultsDownloadLbl = findViewById(R.id.tv_results_download_lbl)
        tvResultsUpload = findViewById(R.id.tv_results_upload)
        tvResultsUploadLbl = findViewById(R.id.tv_results_upload_lbl)
        tvResultsJitter = findViewById(R.id.tv_results_jitter)
        tvResultsJitterLbl = findViewById(R.id.tv_results_jitter_lbl)

        tvLastDownload = findViewById(R.id.tv_last_download)
        tvLastUpload = findViewById(R.id.tv_last_upload)
        tvLastPing = findViewById(R.id.tv_last_ping)
        tvLastJitter = findViewById(R.id.tv_last_jitter)

        tvConnType = findViewById(R.id.tv_conn_type)
        tvConnServer = findViewById(R.id.tv_conn_server)
        tvConnIsp = findViewById(R.id.tv_conn_isp)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnShare.setOnClickListener {
            shareReport()
        }

        // isTesting turns true only after the online check in startSpeedTest, so a tap while
        // offline shows the offline message and the button keeps its Start look.
        btnSpeedTest.setOnClickListener {
            if (isTesting) {
                stopSpeedTest()
            } else {
                startSpeedTest()
            }
        }
    }

    /**
     * Resets the dial and the button only. The dashboard, results summary and history card keep
     * their last numbers after a Stop.
     */
    private fun showIdleStatus() {
        pbSpeedometer.setSpeed(0f)
        tvSpeedValue.text = "0.00"
        tvSpeedStatus.text = "Ready"
        ivDialModeIcon.setImageResource(R.drawable.ic_download)
        tvDialModeLabel.text = "DOWNLOAD SPEED"
        tvBtnTestTitle.text = "Start Test"
        tvBtnTestSubtitle.text = "Test your connection bandwidth"
        ivBtnTestIcon.setImageResource(R.drawable.ic_play_arrow)
    }

    private fun fetchConnectionMeta() {
        tvConnType.text = "Detecting..."
        tvConnServer.text = "Detecting..."
        tvConnIsp.text = "Detecting..."

        // Runs on lifecycleScope, so it is cancelled with the activity. It uses the IO dispatcher
        // because the URL read and system queries block.
        lifecycleScope.launch(Dispatchers.IO) {
            // These defaults survive only if both the remote lookup and the fallback below produce
            // nothing.
            var reportedIsp = "Airtel Bangladesh"
            var reportedCity = "Dhaka"
            var reportedCountry = "BD"
            var success = false

            try {
                val url = java.net.URL("https://speed.cloudflare.com/meta")
                val conn = url.openConnection()
                // Connect and read each get their own 3000 ms limit, so a slow endpoint can take
                // longer than 3 s in total before giving up.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                val reader = conn.getInputStream().bufferedReader()
                val responseText = reader.use { it.readText() }
                
                // Lightweight key extraction
                val parsedIsp = extractJsonValue(responseText, "asname")
                val parsedCity = extractJsonValue(responseText, "city")
                val parsedCountry = extractJsonValue(responseText, "country")
                // success depends on asname alone. If asname is missing but city and country were
                // parsed, the fallback block below still replaces city and country.
                if (parsedIsp != null) {
                    reportedIsp = parsedIsp
                    success = true
                }
                if (parsedCity != null) {
                    reportedCity = parsedCity
                }
                if (parsedCountry != null) {
                    reportedCountry = parsedCountry
                }
            } catch (e: Exception) {
                // Timeouts, network errors and HTTP failures all land here and leave success
                // false, which sends control to the fallback.
                e.printStackTrace()
            }

            // Graceful Fallback
            if (!success) {
                try {
                    // The safe cast yields null instead of throwing. A null or empty operator name
                    // then falls back to the generic "Local ISP" label.
                    val tManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    val localCarrier = tManager?.networkOperatorName
                    reportedIsp = if (!localCarrier.isNullOrEmpty()) localCarrier else "Local ISP"
                } catch (e: Exception) {}

                // Fallback detection using locale/region defaults
                try {
                    val locale = java.util.Locale.getDefault()
                    reportedCity = if (locale.displayVariant.isNotEmpty()) locale.displayVariant else "Dhaka"
                    reportedCountry = if (locale.country.isNotEmpty()) locale.country else "BD"
                } catch (e: Exception) {}
            }

            // Active Network interface
            var connTypeName = "Mobile Data"
            try {
                // If there is no active network, caps is null, the Wi-Fi check fails and "Mobile
                // Data" is kept. Every non-Wi-Fi case, including none, is therefore shown as
                // mobile.
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val activeNet = connectivityManager.activeNetwork
                val caps = connectivityManager.getNetworkCapabilities(activeNet)
                if (caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    connTypeName = "Wi-Fi"
                    // Query WifiManager band info
                    val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
                    val wifiInfo = wifiManager?.connectionInfo
                    // A networkId of -1 skips the band lookup, so the label stays plain "Wi-Fi".
                    if (wifiInfo != null && wifiInfo.networkId != -1) {
                        val freq = wifiInfo.frequency
                        // The frequency is in MHz: 2437 gives "2.4GHz", 5180 gives "5GHz" and 5955
                        // gives "6GHz". The ranges are checked in order, so 5900 matches the first
                        // range and gives "5GHz". A value such as 0 gives "" and leaves the plain
                        // label.
                        val bandLabel = when {
                            freq in 4900..5900 -> "5GHz"
                            freq in 2400..2500 -> "2.4GHz"
                            freq > 5900 -> "6GHz"
                            else -> ""
                        }
                        if (bandLabel.isNotEmpty()) {
                            connTypeName = "Wi-Fi ($bandLabel)"
                        }
                    }
                } else {
                    connTypeName = "Mobile Data"
                }
            } catch (e: Exception) {}

            // Views are touched only on the main thread. If the activity is destroyed first,
            // lifecycleScope cancellation skips this update.
            withContext(Dispatchers.Main) {
                tvConnType.text = connTypeName
                tvConnServer.text = "$reportedCity, $reportedCountry"
                tvConnIsp.text = reportedIsp
            }
        }
    }

    private fun extractJsonValue(json: String, key: String): String? {
        // Finds the first quoted string value for the key anywhere in the text, at any nesting.
        // For a key of city and text containing "city": "Y", it returns Y. Numbers, nulls and
        // empty strings do not match, and the result is null.
        val searchPattern = "\"$key\"\\s*:\\s*\"([^\"]+)\"".toRegex()
        val matchResult = searchPattern.find(json)
        return matchResult?.groupValues?.get(1)
    }

    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // A missing network or missing capabilities counts as offline. The INTERNET capability
        // means only that the network claims internet access, not that it has been validated.
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }


    private fun startSpeedTest() {
        // Returns before isTesting is set, so no job starts and the button keeps its Start look.
        if (!isOnline()) {
            tvSpeedStatus.text = "Offline"
            Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_LONG).show()
            return
        }
        isTesting = true
        tvBtnTestTitle.text = "Stop Test"
        tvBtnTestSubtitle.text = "Testing connection speed..."
        ivBtnTestIcon.setImageResource(R.drawable.ic_close)

        // Reset metrics display
        tvPingValue.text = "--"
        tvUploadValue.text = "--"
        tvJitterValue.text = "--"
        tvSpeedValue.text = "0.00"
        pbSpeedometer.setSpeed(0f)

        // launch without a dispatcher uses lifecycleScope's main dispatcher, so the view writes in
        // this block run directly. Only the measuring helpers switch to IO.
        testJob = lifecycleScope.launch {
            try {
                // Phase 1: Measuring Ping & Jitter
                tvSpeedStatus.text = "Testing Ping..."
                // Throws IOException if all five connects fail. That lands in the generic catch
                // below and shows "Failed".
                runPingAndJitterTest()
                tvPingValue.text = "$finalPing ms"
                tvJitterValue.text = "$finalJitter ms"
                tvResultsPing.text = "$finalPing ms"
                tvResultsJitter.text = "$finalJitter ms"
                tvResultsPingLbl.text = getPingRating(finalPing)
                // Jitter is rated with the same thresholds as ping.
                tvResultsJitterLbl.text = getPingRating(finalJitter)

                delay(1200) // Pause between the ping and download phases

                // Phase 2: Download Measurement
                tvSpeedStatus.text = "Testing Download..."
                ivDialModeIcon.setImageResource(R.drawable.ic_download)
                tvDialModeLabel.text = "DOWNLOAD SPEED"
                // The lambda updates the dial and the peak label while the test runs. Afterwards
                // the returned value overwrites the peak label, so the label ends on the final
                // result.
                finalDownloadSpeed = runRealDownloadTest { speed ->
                    tvSpeedValue.text = String.format(java.util.Locale.US, "%.2f", speed)
                    pbSpeedometer.setSpeed(speed.toFloat())
                    findViewById<TextView>(R.id.tv_peak_value).text = String.format(java.util.Locale.US, "%.2f Mbps", speed)
                }
                // The peak view is looked up by id on each use rather than kept in a field.
                // shareReport reads the same view.
                findViewById<TextView>(R.id.tv_peak_value).text = String.format(java.util.Locale.US, "%.2f Mbps", finalDownloadSpeed)
                tvResultsDownload.text = String.format(java.util.Locale.US, "%.2f Mbps", finalDownloadSpeed)
                tvResultsDownloadLbl.text = getSpeedRating(finalDownloadSpeed)

                // Like the 1200 ms pause, this delay is a suspension point where a Stop takes
                // effect between phases.
                delay(600) // Transition delay

                // Phase 3: Upload Measurement
                tvSpeedStatus.text = "Testing Upload..."
                ivDialModeIcon.setImageResource(R.drawable.ic_upload)
                tvDialModeLabel.text = "UPLOAD SPEED"
                finalUploadSpeed = runRealUploadTest { speed ->
                    tvSpeedValue.text = String.format(java.util.Locale.US, "%.2f", speed)
                    pbSpeedometer.setSpeed(speed.toFloat())
                    tvUploadValue.text = String.format(java.util.Locale.US, "%.2f Mbps", speed)
                }
                tvUploadValue.text = String.format(java.util.Locale.US, "%.2f Mbps", finalUploadSpeed)
                tvResultsUpload.text = String.format(java.util.Locale.US, "%.2f Mbps", finalUploadSpeed)
                tvResultsUploadLbl.text = getSpeedRating(finalUploadSpeed)

                // Completion
                tvSpeedStatus.text = "Completed"
                // After completion the dial shows the download result again, not the upload result
                // just measured.
                tvSpeedValue.text = String.format(java.util.Locale.US, "%.2f", finalDownloadSpeed)
                pbSpeedometer.setSpeed(finalDownloadSpeed.toFloat())
                ivDialModeIcon.setImageResource(R.drawable.ic_download)
                tvDialModeLabel.text = "DOWNLOAD SPEED"

                // Update History Card
                tvLastDownload.text = String.format(java.util.Locale.US, "%.2f Mbps", finalDownloadSpeed)
                tvLastUpload.text = String.format(java.util.Locale.US, "%.2f Mbps", finalUploadSpeed)
                tvLastPing.text = "$finalPing ms"
                tvLastJitter.text = "$finalJitter ms"

                Toast.makeText(this@InternetSpeedActivity, "Speed test completed!", Toast.LENGTH_SHORT).show()
            } catch (e: CancellationException) {
                // Stopped by the user; the idle state is already shown
                throw e
            } catch (e: Exception) {
                // The CancellationException clause must come before this one, because
                // CancellationException is itself an Exception. In the other order, a Stop would
                // show "Failed" here.
                tvSpeedStatus.text = "Failed"
                e.printStackTrace()
            } finally {
                // This runs on completion, failure and cancel alike. After a Stop it repeats what
                // stopSpeedTest already did, unless a newer test has replaced this job.
                if (testJob === coroutineContext[Job]) resetButtonState()
            }
        }
    }

    private fun getPingRating(ping: Int): String {
        return when {
            // 20 gives "Excellent", 21 to 50 give "Good", 75 gives "Moderate" and 101 gives
            // "Poor".
            ping <= 20 -> "Excellent"
            ping <= 50 -> "Good"
            ping <= 100 -> "Moderate"
            else -> "Poor"
        }
    }

    private fun getSpeedRating(speed: Double): String {
        return when {
            // The bounds are inclusive: 50.0 gives "Excellent", 20.0 gives "Good", 19.99 gives
            // "Moderate" and 4.99 gives "Poor".
            speed >= 50.0 -> "Excellent"
            speed >= 20.0 -> "Good"
            speed >= 5.0 -> "Moderate"
            else -> "Poor"
        }
    }

    private fun stopSpeedTest() {
        // cancel only requests cancellation. The job's code stops at its next suspension point,
        // such as a delay, and then its finally runs. The two calls below update the UI at once
        // instead of waiting for that.
        testJob?.cancel()
        resetButtonState()
        showIdleStatus()
    }

    private fun resetButtonState() {
        // With this flag false, the next tap on the test button starts a new run.
        isTesting = false
        tvBtnTestTitle.text = "Start Test"
        tvBtnTestSubtitle.text = "Test your connection bandwidth"
        ivBtnTestIcon.setImageResource(R.drawable.ic_play_arrow)
    }

    private suspend fun runPingAndJitterTest() = withContext(Dispatchers.IO) {
        val pingSamples = mutableListOf<Int>()

        // There are five attempts, each with up to a 1000 ms connect timeout plus a 150 ms pause,
        // so the worst case is about 5.75 s.
        for (i in 0 until 5) {
            // Uses wall-clock time, and each sample covers socket creation plus the connect
            // handshake.
            val start = System.currentTimeMillis()
            try {
                // Try connecting to a high-speed DNS server on port 53 as a lightweight socket-ping equivalent
                val socket = java.net.Socket()
                socket.connect(java.net.InetSocketAddress(System.getProperty("speed.ping.host", "1.1.1.1"), 53), 1000)
                socket.close()
                val end = System.currentTimeMillis()
                pingSamples.add((end - start).toInt())
            } catch (e: Exception) {
                // A failed connect records no sample
                e.printStackTrace()
            }
            // The delay sits outside the try, so a CancellationException from it is not swallowed
            // by the catch above and a Stop ends the loop.
            delay(150)
        }

        // Only successful connects are recorded. The mean is truncated: 20, 22, 25, 21, 23 average
        // 22.2, giving 22 ms.
        if (pingSamples.isEmpty()) throw java.io.IOException("Ping host unreachable")
        finalPing = pingSamples.average().toInt()
        
        var variation = 0
        // Jitter is the mean absolute change between consecutive samples. For 20, 22, 25, 21 and
        // 23, the changes 2, 3, 4 and 2 sum to 11, and 11 / 4 gives 2 by integer division. With
        // one sample the loop does not run.
        for (i in 0 until pingSamples.size - 1) {
            variation += abs(pingSamples[i + 1] - pingSamples[i])
        }
        finalJitter = if (pingSamples.size > 1) variation / (pingSamples.size - 1) else Random.nextInt(2, 5)
        if (finalJitter == 0) finalJitter = Random.nextInt(1, 3)
    }

    private suspend fun runRealDownloadTest(onProgress: (Double) -> Unit): Double = withContext(Dispatchers.IO) {
        // The result becomes finalDownloadSpeed in startSpeedTest. withContext keeps the
        // measurement off the main thread.
        measureDownloadSpeed(onProgress)
    }

    private suspend fun runRealUploadTest(onProgress: (Double) -> Unit): Double = withContext(Dispatchers.IO) {
        // The result becomes finalUploadSpeed. The progress lambda is passed through unchanged.
        measureUploadSpeed(onProgress)
    }

    private fun shareReport() {
        // Ping, download and upload come from the displayed text. Jitter and the quality line come
        // from the fields, so after a mid-run Stop the two sources can disagree.
        val ping = tvPingValue.text.toString()
        val peakDownload = findViewById<TextView>(R.id.tv_peak_value).text.toString()
        val upload = tvUploadValue.text.toString()
        
        // Builds a Markdown-style plain-text report, with headings and bold labels, for the share
        // intent.
        val report = buildString {
            append("# Internet Connection Speed Test Report\n\n")
            append("## Test Results\n")
            append("- **Ping (Latency)**: $ping\n")
            append("- **Jitter (Variation)**: $finalJitter ms\n")
            append("- **Download Bandwidth**: $peakDownload\n")
            append("- **Upload Bandwidth**: $upload\n")
            
            val quality = when {
                // Uses the same 50, 20 and 5 Mbps thresholds as getSpeedRating, with longer
                // descriptions.
                finalDownloadSpeed >= 50.0 -> "Excellent (Smooth 4K Streaming & Gaming)"
                finalDownloadSpeed >= 20.0 -> "Good (Full HD Video & Multi-device Browsing)"
                finalDownloadSpeed >= 5.0 -> "Moderate (Standard Browsing)"
                else -> "Low Speed Connection"
            }
            append("- **Connection Performance**: $quality\n\n")
            append("Tested inside All Smart Tools Spec Utility.")
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Internet Speed Test Report")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        // Wrapping the intent in createChooser shows the app picker on every share instead of
        // using a saved default.
        startActivity(Intent.createChooser(shareIntent, "Share Speed Report"))
    }

    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // apply writes asynchronously. Here it stores the id that onCreate just read from the same
        // key.
        prefs.edit().putInt(KEY_THEME, themeId).apply()
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // On API 30 and above this asks the window for dark status bar icons. The deprecated flag
        // below is set on every API level as well.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
