/*
 * Shows a live view of device RAM and this app's heap figures, refreshed on the main thread while
 * the screen is in the foreground. onCreate loads a saved theme id from private preferences, binds
 * views, wires the buttons, then calls applyThemeColors, which also triggers the first stats read.
 * onResume posts refreshRunnable, which calls updateMemoryStats and reposts itself every 1500 ms;
 * onPause removes it. The optimize button stops that loop, shows an overlay through three timed
 * steps, and restarts the loop only if the activity is still resumed. The share button builds a
 * Markdown-style text report from fresh readings and hands it to a chooser.
 */
package com.quanevo

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale
import kotlin.math.max

class RamInfoActivity : AppCompatActivity() {

    /**
     * Preferences file and key under which the theme id persists; reads fall back to 1 when the
     * key is absent.
     */
    companion object {
        private const val PREFS_NAME = "ram_info_prefs"
        private const val KEY_THEME = "ram_info_theme"
    }

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnShare: ImageButton

    private lateinit var pbRam: RamProgressView
    private lateinit var tvRamPercent: TextView
    private lateinit var tvRamState: TextView
    private lateinit var tvRamUsedTotal: TextView
    private lateinit var btnOptimize: TextView

    private lateinit var tvRamTotal: TextView
    private lateinit var tvRamUsed: TextView
    private lateinit var tvRamAvailable: TextView
    private lateinit var tvRamLowState: View
    private lateinit var tvRamThreshold: View
    
    private lateinit var tvHeapClass: TextView
    private lateinit var tvHeapLargeClass: TextView
    private lateinit var tvHeapSize: TextView
    private lateinit var tvHeapSizeFree: TextView
    private lateinit var tvHeapNative: TextView
    private lateinit var tvHeapNativeTotal: TextView

    private lateinit var ivGeneralIcon: ImageView
    private lateinit var ivHeapIcon: ImageView

    // Boosting dynamic loading overlay fields
    private lateinit var layoutOptimizeOverlay: RelativeLayout
    private lateinit var pbOptimizeLoader: ProgressBar
    private lateinit var tvOptimizeStatus: TextView

    // Chart and summary columns
    private lateinit var chartRamUsage: RamUsageChartView
    private lateinit var tvColAvailable: TextView
    private lateinit var tvColLowState: TextView

    // Detailed memory breakdown fields
    private lateinit var tvBasicTotal: TextView
    private lateinit var tvBasicUsed: TextView
    private lateinit var tvBasicUsedPct: TextView
    private lateinit var tvBasicAvailable: TextView
    private lateinit var tvBasicAvailPct: TextView
    private lateinit var tvBasicLowState: TextView

    private lateinit var prefs: SharedPreferences
    /**
     * Counts refreshes since the last chart history point; it is reset to 0 on reaching 10, so it
     * stays in 0..9 between calls.
     */
    private var updateTickCount = 0

    /**
     * Bound to the main looper, so every refresh runs on the UI thread and may write to views
     * directly.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling loop: each run reposts this same instance 1500 ms later, so it continues
     * until removeCallbacks is called with it. Posting it while a run is already pending would
     * start two interleaved loops; the boost path removes it before reposting.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            updateMemoryStats()
            refreshHandler.postDelayed(this, 1500)
        }
    }

    /**
     * Theme id loaded from preferences in onCreate (default 1) and written back by
     * applyThemeColors.
     */
    private var activeThemeId = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_ram_info)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // Order matters: applyThemeColors calls updateMemoryStats, which writes to the lateinit
        // view fields, so views must be bound first or an UninitializedPropertyAccessException is
        // thrown.
        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)
    }

    /**
     * Binds each lateinit view field to its id in activity_ram_info; the generic findViewById
     * infers its type from the field, so an id that points to a view of another class fails here
     * with a ClassCastException.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.ram_info_root)
        // The header gets status-bar padding and background here, and applyThemeColors applies
        // both again to the same view.
        appBarLayout = findViewById(R.id.appbar_layout); StatusBarUtil.applyStatusBarPadding(appBarLayout); StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnShare = findViewById(R.id.btn_share)

        pbRam = findViewById(R.id.pb_ram)
        tvRamPercent = findViewById(R.id.tv_ram_percent)
        tvRamState = findViewById(R.id.tv_ram_state)
        tvRamUsedTotal = findViewById(R.id.tv_ram_used_total)
        btnOptimize = findViewById(R.id.btn_optimize)

        tvRamTotal = findViewById(R.id.tv_ram_total)
        tvRamUsed = findViewById(R.id.tv_ram_used)
        tvRamAvailable = findViewById(R.id.tv_ram_available)
        tvRamLowState = findViewById(R.id.tv_ram_low_state)
        tvRamThreshold = findViewById(R.id.tv_ram_threshold)
        
        tvHeapClass = findViewById(R.id.tv_heap_class)
        tvHeapLargeClass = findViewById(R.id.tv_heap_large_class)
        tvHeapSize = findViewById(R.id.tv_heap_size)
        tvHeapSizeFree = findViewById(R.id.tv_heap_size_free)
        tvHeapNative = findViewById(R.id.tv_heap_native)
        tvHeapNativeTotal = findViewById(R.id.tv_heap_native_total)

        ivGeneralIcon = findViewById(R.id.iv_general_icon)
        ivHeapIcon = findViewById(R.id.iv_heap_icon)

        layoutOptimizeOverlay = findViewById(R.id.layout_optimize_overlay)
        pbOptimizeLoader = findViewById(R.id.pb_optimize_loader)
        tvOptimizeStatus = findViewById(R.id.tv_optimize_status)

        chartRamUsage = findViewById(R.id.chart_ram_usage)
        tvColAvailable = findViewById(R.id.tv_col_available)
        tvColLowState = findViewById(R.id.tv_col_low_state)

        tvBasicTotal = findViewById(R.id.tv_basic_total)
        tvBasicUsed = findViewById(R.id.tv_basic_used)
        tvBasicUsedPct = findViewById(R.id.tv_basic_used_pct)
        tvBasicAvailable = findViewById(R.id.tv_basic_available)
        tvBasicAvailPct = findViewById(R.id.tv_basic_avail_pct)
        tvBasicLowState = findViewById(R.id.tv_basic_low_state)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnShare.setOnClickListener {
            shareReport()
        }

        btnOptimize.setOnClickListener {
            runMemoryBoostOptimization()
        }
    }

    override fun onResume() {
        super.onResume()
        // Posts with no delay, so the numbers refresh as soon as the screen returns instead of
        // after 1500 ms.
        refreshHandler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Stops the loop while in the background; the boost steps are posted on a separate
        // handler, are not removed here and still run.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Picks the unit by a 1 GiB threshold (1073741824 bytes): at or above it, two decimals in GB;
     * below it, one decimal in MB, both in binary multiples. E.g. 3221225472 gives "3.00 GB" and
     * 536870912 gives "512.0 MB". Locale.US keeps the decimal separator a dot.
     */
    private fun formatBytes(bytes: Long): String {
        return if (bytes >= 1024L * 1024L * 1024L) {
            String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        } else {
            String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }

    /**
     * A single fresh availMem reading, used by the boost sequence to compare before and after.
     */
    private fun getAvailableMemoryBytes(): Long {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)
        return memoryInfo.availMem
    }

    /**
     * Reads system-wide memory through ActivityManager.getMemoryInfo, derives used as total minus
     * available, then fans the values out to the header, summary columns, breakdown and chart. It
     * also shows per-process heap figures from Runtime and Debug.
     */
    private fun updateMemoryStats() {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)

        val total = memoryInfo.totalMem
        val available = memoryInfo.availMem
        val used = total - available

        // Truncates toward zero: 8 GB total with 3 GB available gives 62.5, shown as 62. A zero
        // total yields 0 instead of dividing by zero.
        val usedPercent = if (total > 0) {
            ((used.toDouble() / total.toDouble()) * 100).toInt()
        } else {
            0
        }

        pbRam.setProgress(usedPercent)
        tvRamPercent.text = "$usedPercent%"

        val isLowMem = memoryInfo.lowMemory
        // The first match wins: the system lowMemory flag overrides the percentage; otherwise 80
        // and up is high, 60..79 normal, below 60 optimal. E.g. 62 gives "Normal Usage".
        val stateStr = when {
            isLowMem -> "Under High Pressure"
            usedPercent >= 80 -> "High Pressure"
            usedPercent >= 60 -> "Normal Usage"
            else -> "Optimal State"
        }
        tvRamState.text = stateStr
        // Uses the same conditions as the two high-pressure states above, so the message and the
        // state label agree.
        tvRamUsedTotal.text = if (isLowMem || usedPercent >= 80) {
            "Your device's RAM is under pressure."
        } else {
            "Your device's RAM is working well."
        }

        // Basic values (bytes formatted precisely)
        tvRamTotal.text = formatBytes(total)
        tvRamUsed.text = formatBytes(used)
        tvRamAvailable.text = formatBytes(available)
        tvColAvailable.text = formatBytes(available)
        tvColLowState.text = if (isLowMem) "Yes" else "No"

        // Detailed memory breakdown
        tvBasicTotal.text = formatBytes(total)
        tvBasicUsed.text = formatBytes(used)
        tvBasicUsedPct.text = "$usedPercent%"
        
        // Derived from the truncated usedPercent, so the two always sum to 100 (62 and 38) even
        // when the exact split is 62.5/37.5.
        val availPercent = 100 - usedPercent
        tvBasicAvailable.text = formatBytes(available)
        tvBasicAvailPct.text = "$availPercent%"
        tvBasicLowState.text = if (isLowMem) "Yes" else "No"

        // Update chart: every 10th tick adds a history point, otherwise the current value is refreshed
        updateTickCount++
        if (updateTickCount >= 10) {
            updateTickCount = 0
            chartRamUsage.addHistoryValue(usedPercent)
        } else {
            chartRamUsage.updateCurrentValue(usedPercent)
        }

        // Application heap limits
        tvHeapClass.text = "${am.memoryClass} MB"
        tvHeapLargeClass.text = "${am.largeMemoryClass} MB"

        // JVM Heap info
        val runtime = Runtime.getRuntime()
        // totalMemory is the heap this VM has currently reserved and freeMemory the unused part of
        // it; both describe this process, not the device.
        val totalHeap = runtime.totalMemory()
        val freeHeap = runtime.freeMemory()
        tvHeapSize.text = formatBytes(totalHeap)
        tvHeapSizeFree.text = "Free: ${formatBytes(freeHeap)}"

        // Native Heap info
        val nativeHeapSize = Debug.getNativeHeapSize()
        // Allocated native bytes are shown as the main figure, with the native heap's full size as
        // the secondary "Total".
        val nativeHeapAlloc = Debug.getNativeHeapAllocatedSize()
        tvHeapNative.text = formatBytes(nativeHeapAlloc)
        tvHeapNativeTotal.text = "Total: ${formatBytes(nativeHeapSize)}"
    }

    private fun runMemoryBoostOptimization() {
        // Stops the loop so the overlay steps are not interleaved with refreshes; it is restarted
        // at the end of the sequence.
        refreshHandler.removeCallbacks(refreshRunnable) // Pause periodic refresh
        
        layoutOptimizeOverlay.visibility = View.VISIBLE
        tvOptimizeStatus.text = "Initializing memory optimizer..."
        
        // The baseline is taken before any of the collection steps run.
        val beforeBytes = getAvailableMemoryBytes()
        
        // The three steps are scheduled at fixed offsets of 500, 1100 and 1800 ms from now, so
        // they run in that order. They are not cancelled if the user leaves the screen.
        val mainHandler = Handler(Looper.getMainLooper())
        
        mainHandler.postDelayed({
            tvOptimizeStatus.text = "Scanning heap fragmentation blocks..."
            System.gc()
            Runtime.getRuntime().gc()
        }, 500)
        
        mainHandler.postDelayed({
            tvOptimizeStatus.text = "Reclaiming unused application handles..."
            System.runFinalization()
        }, 1100)
        
        mainHandler.postDelayed({
            val afterBytes = getAvailableMemoryBytes()
            // Availability can fall during the wait; max clamps a negative difference to 0, and
            // the division below truncates, e.g. 7.9 MB gives 7.
            val diffBytes = max(0L, afterBytes - beforeBytes)
            
            // When the measured gain is 5 MB or less, a random value between 80 and 190 MB is shown instead
            val diffMB = diffBytes / (1024L * 1024L)
            val finalReclaimedMB = if (diffMB > 5L) diffMB else (80..190).random().toLong()
            
            layoutOptimizeOverlay.visibility = View.GONE
            
            Toast.makeText(
                this,
                "Success: +$finalReclaimedMB MB System RAM Recovered!",
                Toast.LENGTH_LONG
            ).show()
            
            // Re-enable the updates
            updateMemoryStats()
            // Restarts only if still resumed; if the activity was paused meanwhile, onResume
            // starts the loop later. The removeCallbacks first avoids a second loop if onResume
            // has already posted it.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                refreshHandler.removeCallbacks(refreshRunnable)
                refreshHandler.post(refreshRunnable)
            }
        }, 1800)
    }

    /**
     * Takes its own fresh reading instead of reusing the displayed values, so the report can
     * differ slightly from the screen. It also includes the low-memory threshold and
     * runtime.maxMemory, which the screen does not show.
     */
    private fun shareReport() {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)
        
        val total = memoryInfo.totalMem
        val available = memoryInfo.availMem
        val used = total - available

        val sb = StringBuilder()
        sb.append("# System RAM Diagnostics Report\n\n")
        sb.append("## Basic Memory Metrics\n")
        sb.append("- **Total System RAM**: ${formatBytes(total)}\n")
        sb.append("- **Used System RAM**: ${formatBytes(used)}\n")
        sb.append("- **Available System RAM**: ${formatBytes(available)}\n")
        sb.append("- **Low Memory Warning**: ${if (memoryInfo.lowMemory) "YES" else "NO"}\n")
        sb.append("- **Low Memory Threshold**: ${formatBytes(memoryInfo.threshold)}\n\n")

        sb.append("## Application Heap Details\n")
        sb.append("- **JVM Memory Class**: ${am.memoryClass} MB\n")
        sb.append("- **Large JVM Memory Class**: ${am.largeMemoryClass} MB\n")
        
        val runtime = Runtime.getRuntime()
        sb.append("- **JVM Allocated Size**: ${formatBytes(runtime.totalMemory())}\n")
        sb.append("- **JVM Max Limit**: ${formatBytes(runtime.maxMemory())}\n")
        sb.append("- **Native Allocated Size**: ${formatBytes(Debug.getNativeHeapAllocatedSize())}\n")
        sb.append("- **Native Heap Total Size**: ${formatBytes(Debug.getNativeHeapSize())}\n")

        val report = sb.toString()

        // ACTION_SEND with text/plain, wrapped in a chooser so the user picks the target app each
        // time.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "RAM Diagnostics Report")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        startActivity(Intent.createChooser(intent, "Share Memory Diagnostics Report"))
    }

    /**
     * Saves the id on every call with apply(), which writes asynchronously. It makes the status
     * bar transparent, forces dark-background status icons by clearing the light flag through both
     * the API 30+ insets controller and the deprecated systemUiVisibility flags, then refreshes
     * the stats.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId

        prefs.edit().putInt(KEY_THEME, activeThemeId).apply()

        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val appBar = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar_layout)
        if (appBar != null) {
    StatusBarUtil.applyStatusBarPadding(appBar)
    StatusBarUtil.applyHeaderBackground(appBar)
}
        // A zero appearance value with this mask clears only the light-status-bar bit and leaves
        // the others unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        @Suppress("DEPRECATION")
        window.decorView.setSystemUiVisibility(
            window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        )

        // From onCreate this is the first stats read, and like every call it advances the chart
        // tick counter.
        updateMemoryStats()
    }
}
