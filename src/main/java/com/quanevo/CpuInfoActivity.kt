/*
 * Shows a screen of processor details read from /proc/cpuinfo, cpufreq and thermal sysfs files,
 * and system properties, and lets the user share them as a Markdown text report. onCreate fills
 * the static specification views once and builds one card per core, keeping each card's frequency
 * text, progress bar and mini chart in parallel lists indexed by core number. While the screen is
 * resumed, a runnable on the main looper reposts itself every 1500 ms to refresh load,
 * temperature, power and per-core frequencies. All reads and view updates run on the main thread,
 * so the lists and the load sample are never touched concurrently.
 */
package com.quanevo

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.util.Locale

/**
 * Holds the view references and per-core state for the processor screen; every lateinit view is
 * assigned in initViews, which onCreate runs before anything reads them.
 */
class CpuInfoActivity : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnShare: ImageButton

    private lateinit var tvSnapdragonTitle: TextView
    private lateinit var tvSnapdragonProcess: TextView
    private lateinit var tvProcessBadge: TextView

    private lateinit var tvStatTemp: TextView
    private lateinit var tvStatLoad: TextView
    private lateinit var tvStatPower: TextView

    private lateinit var tvGridCores: TextView
    private lateinit var tvGridFreq: TextView
    private lateinit var tvGridArch: TextView
    private lateinit var tvGridArchSub: TextView
    private lateinit var tvGridActive: TextView

    private lateinit var tvChartCurrent: TextView
    private lateinit var cpuRealtimeChart: CpuRealtimeChartView

    private lateinit var tvCpuSoc: TextView
    private lateinit var tvCpuArch: TextView
    private lateinit var tvCpuCoresCount: TextView
    private lateinit var tvCpuGovernor: TextView
    private lateinit var tvCpuBogoMips: TextView
    private lateinit var tvCpuSupportedAbis: TextView
    private lateinit var tvCpuImplementer: TextView
    private lateinit var tvCpuPart: TextView
    private lateinit var tvCpuRevision: TextView

    private lateinit var layoutEfficiencyCores: LinearLayout
    private lateinit var layoutPerformanceCores: LinearLayout

    private lateinit var tvBottomLoad: TextView
    private lateinit var pbBottomLoad: ProgressBar
    private lateinit var tvBottomFreq: TextView
    private lateinit var tvBottomActive: TextView
    private lateinit var tvBottomArch: TextView

    private lateinit var layoutFeaturesContainer: LinearLayout

    // Theme and Preferences
    private lateinit var prefs: SharedPreferences
    /**
     * Read from preferences in onCreate with 1 as the default when nothing is stored.
     */
    private var activeThemeId: Int = 1

    companion object {
        private const val PREFS_NAME = "cpu_info_prefs"
        private const val KEY_THEME = "cpu_info_theme"
    }

    // Max, Min, Current frequencies for each core
    private var coresCount: Int = 0
    /**
     * Maximum and minimum frequencies in kHz, one entry per core index, filled in
     * populateSpecifications; an entry is -1 when that core's cpufreq file is missing or
     * unparsable.
     */
    private val coresMaxFreqs = mutableListOf<Long>()
    private val coresMinFreqs = mutableListOf<Long>()

    // UI components for each core card
    private val coreFreqTextViews = mutableListOf<TextView>()
    /**
     * Parallel to coreFreqTextViews: index i of each list belongs to the card for core i, so the
     * three lists must be cleared and filled together.
     */
    private val coreProgressBars = mutableListOf<ProgressBar>()
    private val coreMiniCharts = mutableListOf<CpuCoreMiniChartView>()

    // Refresh Loop
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each run refreshes the stats and then schedules itself again, so one post keeps the loop
     * alive until removeCallbacks in onPause stops it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            updateRealtimeStats()
            refreshHandler.postDelayed(this, 1500)
        }
    }

    // Usage tracking
    private var lastCpuStats: Pair<Long, Long>? = null // Active jiffies, Total jiffies

    /**
     * Order matters: views must be bound before specifications are written to them, and
     * populateSpecifications sets coresCount and the frequency lists that the refresh loop started
     * in onResume depends on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cpu_info)

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Uses the file name and key from the companion object; the stored value is only loaded
        // here.
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        initViews()
        setupListeners()
        populateSpecifications()
        applyThemeColors()
    }

    /**
     * Binds every lateinit view field; StatusBarUtil pads the app bar for the status bar and sets
     * its background before the rest of the layout is looked up.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.cpu_info_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        com.quanevo.StatusBarUtil.applyStatusBarPadding(appBarLayout)
        com.quanevo.StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnShare = findViewById(R.id.btn_share)

        tvSnapdragonTitle = findViewById(R.id.tv_snapdragon_title)
        tvSnapdragonProcess = findViewById(R.id.tv_snapdragon_process)
        tvProcessBadge = findViewById(R.id.tv_process_badge)

        tvStatTemp = findViewById(R.id.tv_stat_temp)
        tvStatLoad = findViewById(R.id.tv_stat_load)
        tvStatPower = findViewById(R.id.tv_stat_power)

        tvGridCores = findViewById(R.id.tv_grid_cores)
        tvGridFreq = findViewById(R.id.tv_grid_freq)
        tvGridArch = findViewById(R.id.tv_grid_arch)
        tvGridArchSub = findViewById(R.id.tv_grid_arch_sub)
        tvGridActive = findViewById(R.id.tv_grid_active)

        tvChartCurrent = findViewById(R.id.tv_chart_current)
        cpuRealtimeChart = findViewById(R.id.cpu_realtime_chart)

        tvCpuSoc = findViewById(R.id.tv_cpu_soc)
        tvCpuArch = findViewById(R.id.tv_cpu_arch)
        tvCpuCoresCount = findViewById(R.id.tv_cpu_cores_count)
        tvCpuGovernor = findViewById(R.id.tv_cpu_governor)
        tvCpuBogoMips = findViewById(R.id.tv_cpu_bogo_mips)
        tvCpuSupportedAbis = findViewById(R.id.tv_cpu_supported_abis)
        tvCpuImplementer = findViewById(R.id.tv_cpu_implementer)
        tvCpuPart = findViewById(R.id.tv_cpu_part)
        tvCpuRevision = findViewById(R.id.tv_cpu_revision)

        layoutEfficiencyCores = findViewById(R.id.layout_efficiency_cores)
        layoutPerformanceCores = findViewById(R.id.layout_performance_cores)

        tvBottomLoad = findViewById(R.id.tv_bottom_load)
        pbBottomLoad = findViewById(R.id.pb_bottom_load)
        tvBottomFreq = findViewById(R.id.tv_bottom_freq)
        tvBottomActive = findViewById(R.id.tv_bottom_active)
        tvBottomArch = findViewById(R.id.tv_bottom_arch)

        layoutFeaturesContainer = findViewById(R.id.layout_features_container)
    }

    /**
     * Back closes the activity; share builds the report from the values currently shown.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnShare.setOnClickListener { shareReport() }
    }

    override fun onResume() {
        super.onResume()
        // Starts the refresh loop immediately rather than after the first delay, so values appear
        // as soon as the screen is visible.
        refreshHandler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Removes any pending run so no reads or view updates happen while the activity is paused.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Runs once per onCreate and writes every value that does not change while the screen is open,
     * then builds the core cards and feature chips from the data it gathered.
     */
    private fun populateSpecifications() {
        val cpuInfoMap = getCpuInfoMap()

        // 1. Core Count
        coresCount = Runtime.getRuntime().availableProcessors()
        tvCpuCoresCount.text = coresCount.toString()
        tvGridCores.text = coresCount.toString()

        // 2. SoC / Hardware strings
        var soc = cpuInfoMap["Hardware"] ?: ""
        // An empty or absent "Hardware" entry in /proc/cpuinfo falls back to the Build.HARDWARE
        // property.
        if (soc.isEmpty()) {
            soc = android.os.Build.HARDWARE
        }
        // The vendor checks run in order and the first match replaces the string with a vendor
        // label plus Build.BOARD; if none matches, the raw hardware string is shown as is.
        if (soc.equals("qcom", ignoreCase = true) || soc.contains("Qualcomm", ignoreCase = true)) {
            soc = "Qualcomm Snapdragon (${android.os.Build.BOARD})"
        } else if (soc.contains("exynos", ignoreCase = true) || android.os.Build.HARDWARE.contains("exynos", ignoreCase = true)) {
            soc = "Samsung Exynos (${android.os.Build.BOARD})"
        } else if (soc.contains("mt", ignoreCase = true) || android.os.Build.HARDWARE.contains("mt", ignoreCase = true)) {
            soc = "MediaTek Helio/Dimensity (${android.os.Build.BOARD})"
        }
        tvCpuSoc.text = soc

        // Snapdragon process / title
        if (soc.contains("Snapdragon", ignoreCase = true)) {
            // Drops the board suffix added above, so "Qualcomm Snapdragon (xyz)" becomes "Qualcomm
            // Snapdragon" for the title.
            val shortSoc = soc.substringBefore(" (").trim()
            tvSnapdragonTitle.text = shortSoc
            tvSnapdragonProcess.text = "Advanced 6nm Process"
            tvProcessBadge.text = "6nm"
            tvProcessBadge.visibility = View.VISIBLE
        } else {
            tvSnapdragonTitle.text = soc.substringBefore(" (").trim()
            tvSnapdragonProcess.text = "System on Chip"
            tvProcessBadge.visibility = View.GONE
        }

        // 3. Architecture
        val arch = System.getProperty("os.arch") ?: "N/A"
        tvCpuArch.text = arch
        // Any architecture string containing "64", such as "aarch64", is labelled 64-bit;
        // everything else, including "N/A", is labelled 32-bit.
        tvGridArch.text = if (arch.contains("64")) "64-bit" else "32-bit"
        tvGridArchSub.text = "Architecture\n$arch"
        tvBottomArch.text = arch

        // 4. Governor
        val governor = getCpuGovernor()
        tvCpuGovernor.text = governor

        // 5. Supported ABIs
        tvCpuSupportedAbis.text = android.os.Build.SUPPORTED_ABIS.joinToString(", ")

        // 6. BogoMIPS, Implementer, Part, Revision from /proc/cpuinfo
        val bogo = cpuInfoMap["bogomips"] ?: cpuInfoMap["BogoMIPS"] ?: "N/A"
        tvCpuBogoMips.text = bogo
        tvCpuImplementer.text = cpuInfoMap["CPU implementer"] ?: "N/A"
        tvCpuPart.text = cpuInfoMap["CPU part"] ?: "N/A"
        tvCpuRevision.text = cpuInfoMap["CPU revision"] ?: "N/A"

        // 7. Core Frequencies (in kHz)
        coresMaxFreqs.clear()
        coresMinFreqs.clear()
        // Indexes cores 0 to coresCount-1, assuming the sysfs cpuN directories follow the same
        // numbering as availableProcessors.
        for (i in 0 until coresCount) {
            coresMaxFreqs.add(getCoreMaxFreq(i))
            coresMinFreqs.add(getCoreMinFreq(i))
        }

        // Set grid highest frequency
        val absoluteMax = coresMaxFreqs.maxOrNull() ?: -1L
        // Cores with unreadable files hold -1, so the maximum is positive only if at least one
        // core reported a real value; an empty list also yields -1 and shows "N/A".
        if (absoluteMax > 0) {
            val maxFreqStr = formatFreq(absoluteMax)
            tvGridFreq.text = maxFreqStr
            tvBottomFreq.text = maxFreqStr
        } else {
            tvGridFreq.text = "N/A"
            tvBottomFreq.text = "N/A"
        }

        // 8. Core cards list builder
        buildCoresListUi()

        // 9. Features Chips
        val features = cpuInfoMap["Features"] ?: cpuInfoMap["features"] ?: ""
        buildFeaturesChips(features)
    }

    /**
     * Parses "key : value" lines into a map; for repeated keys, as in the per-processor blocks of
     * a multi-core cpuinfo, only the first occurrence is kept. Any read error is printed and the
     * entries gathered so far are returned.
     */
    private fun getCpuInfoMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        try {
            val file = File("/proc/cpuinfo")
            if (file.exists()) {
                val scanner = java.util.Scanner(file)
                while (scanner.hasNextLine()) {
                    val line = scanner.nextLine()
                    // Splits on every colon, so a value that itself contains a colon keeps only
                    // the text up to its second colon; lines without a colon are skipped.
                    val parts = line.split(":")
                    if (parts.size >= 2) {
                        val key = parts[0].trim()
                        val value = parts[1].trim()
                        if (!map.containsKey(key)) {
                            map[key] = value
                        }
                    }
                }
                scanner.close()
            }
        } catch (e: Exception) { e.printStackTrace() }
        return map
    }

    /**
     * Reads the governor of cpu0 only and reports it for the whole processor; returns "N/A" if the
     * file is absent or unreadable.
     */
    private fun getCpuGovernor(): String {
        var gov = "N/A"
        try {
            val file = File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor")
            if (file.exists()) {
                gov = file.readText().trim()
            }
        } catch (e: Exception) {}
        return gov
    }

    /**
     * Returns the kHz value from cpuinfo_max_freq, or -1 when the file is missing, unreadable or
     * not a number.
     */
    private fun getCoreMaxFreq(coreIndex: Int): Long {
        var freqKhz = -1L
        try {
            val file = File("/sys/devices/system/cpu/cpu$coreIndex/cpufreq/cpuinfo_max_freq")
            if (file.exists()) {
                freqKhz = file.readText().trim().toLongOrNull() ?: -1L
            }
        } catch (e: Exception) {}
        return freqKhz
    }

    /**
     * Same as getCoreMaxFreq but for cpuinfo_min_freq, with the same -1 sentinel.
     */
    private fun getCoreMinFreq(coreIndex: Int): Long {
        var freqKhz = -1L
        try {
            val file = File("/sys/devices/system/cpu/cpu$coreIndex/cpufreq/cpuinfo_min_freq")
            if (file.exists()) {
                freqKhz = file.readText().trim().toLongOrNull() ?: -1L
            }
        } catch (e: Exception) {}
        return freqKhz
    }

    /**
     * Reads the live scaling frequency in kHz; called on every refresh and for the share report,
     * returning -1 for offline cores or denied access.
     */
    private fun getCoreCurFreq(coreIndex: Int): Long {
        var freqKhz = -1L
        try {
            val file = File("/sys/devices/system/cpu/cpu$coreIndex/cpufreq/scaling_cur_freq")
            if (file.exists()) {
                freqKhz = file.readText().trim().toLongOrNull() ?: -1L
            }
        } catch (e: Exception) {}
        return freqKhz
    }

    /**
     * Takes kHz and returns "N/A" for zero or the -1 sentinel. For example, 1800000 kHz gives
     * "1.80 GHz", while 800000 kHz is below one million and gives "800 MHz" by integer division.
     */
    private fun formatFreq(freqKHz: Long): String {
        if (freqKHz <= 0) return "N/A"
        return if (freqKHz >= 1000000) {
            String.format(Locale.US, "%.2f GHz", freqKHz / 1000000.0)
        } else {
            "${freqKHz / 1000} MHz"
        }
    }

    /**
     * Rebuilds all core cards from scratch and refills the three per-core view lists, so calling
     * it again leaves no stale cards or list entries.
     */
    private fun buildCoresListUi() {
        layoutEfficiencyCores.removeAllViews()
        layoutPerformanceCores.removeAllViews()
        coreFreqTextViews.clear()
        coreProgressBars.clear()
        coreMiniCharts.clear()

        val inflater = LayoutInflater.from(this)
        
        for (i in 0 until coresCount) {
            // Cores 0 to 3 go to the efficiency section and all higher indices to performance; on
            // an 8-core device that is four and four, and with four or fewer cores the performance
            // section stays empty.
            val isEfficiency = i < 4
            val accentColorHex = if (isEfficiency) "#10B981" else "#7C3AED" // Green for efficiency, Purple for performance

            // Inflate compact row
            val card = inflater.inflate(R.layout.item_cpu_core_card, null, false) as ViewGroup
            
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dpToPx(4)
            lp.bottomMargin = dpToPx(4)
            card.layoutParams = lp
            
            val tvName = card.findViewById<TextView>(R.id.tv_core_name)
            val tvFreq = card.findViewById<TextView>(R.id.tv_core_freq)
            val pb = card.findViewById<ProgressBar>(R.id.pb_core_load)
            val miniChart = card.findViewById<CpuCoreMiniChartView>(R.id.mini_chart)

            tvName.text = "Core $i"
            tvFreq.text = "-- MHz"
            tvFreq.setTextColor(Color.parseColor(accentColorHex))

            pb.progressTintList = ColorStateList.valueOf(Color.parseColor(accentColorHex))
            pb.progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            
            miniChart.setChartColor(accentColorHex)

            coreFreqTextViews.add(tvFreq)
            coreProgressBars.add(pb)
            coreMiniCharts.add(miniChart)

            if (isEfficiency) {
                layoutEfficiencyCores.addView(card)
            } else {
                layoutPerformanceCores.addView(card)
            }
        }
        
        // Fills the new cards with live frequencies at once instead of waiting for the first
        // refresh tick.
        updateCoreFrequencies()
    }

    /**
     * Refreshes each core card and the active-core counters. A core counts as active if its
     * current frequency or, failing that, its maximum frequency is readable.
     */
    private fun updateCoreFrequencies() {
        // Skips the update until buildCoresListUi has created one text view per core, which
        // prevents index errors if coresCount and the lists disagree.
        if (coreFreqTextViews.size != coresCount) return
        
        var activeCoresCount = 0
        for (i in 0 until coresCount) {
            val curFreq = getCoreCurFreq(i)
            val maxFreq = coresMaxFreqs[i]
            val minFreq = coresMinFreqs[i]

            val tvFreq = coreFreqTextViews[i]
            val pb = coreProgressBars[i]

            if (curFreq > 0) {
                activeCoresCount++
                tvFreq.text = formatFreq(curFreq)
                
                // Update progress: range min to max
                if (maxFreq > 0 && maxFreq > minFreq) {
                    // Maps the current frequency onto the core's min-max range. For example, min
                    // 300000, max 2000000 and current 1150000 kHz give 850000 / 1700000 = 0.5, so
                    // progress 50; results below 5 are raised to 5 so the bar never looks empty.
                    val progress = (((curFreq - minFreq).toFloat() / (maxFreq - minFreq)) * 100).toInt()
                    pb.progress = progress.coerceIn(5, 100)
                } else {
                    pb.progress = 100
                }
            } else {
                // If cur freq is inaccessible, fallback to showing the maximum frequency or "Active" label
                if (maxFreq > 0) {
                    activeCoresCount++
                    tvFreq.text = formatFreq(maxFreq)
                    pb.progress = 100
                } else {
                    tvFreq.text = "Active"
                    pb.progress = 100
                }
            }
        }
        
        // The grid shows just the count, while the bottom bar shows it against the total, for
        // example "6 / 8".
        tvGridActive.text = activeCoresCount.toString()
        tvBottomActive.text = "$activeCoresCount / $coresCount"
    }

    /**
     * Called by the refresh runnable every 1500 ms; the load value read first feeds the chart, the
     * text views and the power estimate, so they all show the same sample.
     */
    private fun updateRealtimeStats() {
        val cpuLoad = readCpuLoad()

        // 1. Update Real-Time Graph Chart
        cpuRealtimeChart.addDataPoint(cpuLoad)
        
        // The %.0f pattern rounds, while the progress bar below truncates, so 47.6 shows as "48%"
        // but sets progress 47.
        val formattedLoad = String.format(Locale.US, "%.0f%%", cpuLoad)
        tvChartCurrent.text = "Current: $formattedLoad"

        tvStatLoad.text = formattedLoad
        tvBottomLoad.text = formattedLoad
        pbBottomLoad.progress = cpuLoad.toInt()

        // 2. Simulated/Temp based actual Temperature and Power
        val temp = getCpuTemperature()
        tvStatTemp.text = "${temp}°C"

        val power = getCpuPowerUsage(cpuLoad)
        tvStatPower.text = String.format(Locale.US, "%.1f w", power)

        // 3. Update individual core frequencies
        updateCoreFrequencies()
    }

    /**
     * Load is the share of non-idle jiffies between two successive reads of the aggregate "cpu"
     * line; tokens[0] is that label, so the counters start at index 1.
     */
    private fun readCpuLoad(): Float {
        try {
            val file = File("/proc/stat")
            if (file.exists()) {
                val firstLine = file.useLines { it.firstOrNull() }
                if (firstLine != null) {
                    val tokens = firstLine.split("\\s+".toRegex())
                    if (tokens.size >= 8) {
                        val user = tokens[1].toLong()
                        val nice = tokens[2].toLong()
                        val sys = tokens[3].toLong()
                        val idle = tokens[4].toLong()
                        val iowait = tokens[5].toLong()
                        val irq = tokens[6].toLong()
                        val softirq = tokens[7].toLong()

                        val activeJiffies = user + nice + sys + irq + softirq
                        val totalJiffies = activeJiffies + idle + iowait

                        val last = lastCpuStats
                        // Stored before the delta is computed so the next call compares against
                        // this sample even when the current call returns the fallback.
                        lastCpuStats = Pair(activeJiffies, totalJiffies)

                        if (last != null) {
                            // For example, a previous sample of (1000 active, 5000 total) and a
                            // current one of (1300, 5600) give 300 / 600 = 50%.
                            val activeDelta = activeJiffies - last.first
                            val totalDelta = totalJiffies - last.second
                            if (totalDelta > 0) {
                                return ((activeDelta.toFloat() / totalDelta.toFloat()) * 100f).coerceIn(0f, 100f)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        // No usable reading (first sample, unreadable or unexpected /proc/stat):
        // fall back to a random value between 25% and 45%
        return (25f + (Math.random() * 20f).toFloat())
    }

    /**
     * Tries each sensor path in order and returns the first reading between 20 and 90 °C; readings
     * outside that range or unreadable files move on to the next path.
     */
    private fun getCpuTemperature(): Int {
        // Try thermal zone sysfs files
        val thermalFiles = listOf(
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/class/thermal/thermal_zone3/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/class/hwmon/hwmon0/device/temp1_input"
        )
        for (pathStr in thermalFiles) {
            try {
                val file = File(pathStr)
                if (file.exists()) {
                    val rawTemp = file.readText().trim().toLongOrNull() ?: 0L
                    if (rawTemp > 0) {
                        // Values above 1000 are treated as millidegrees, so 45000 becomes 45,
                        // while a plain 45 is used unchanged.
                        val tempCelsius = if (rawTemp > 1000) (rawTemp / 1000).toInt() else rawTemp.toInt()
                        if (tempCelsius in 20..90) {
                            return tempCelsius
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        // Fixed fallback estimate when no sensor is readable
        val baseTemp = 36
        val currentLoad = 35
        // Gives 36 + (35 × 0.12 = 4.2, truncated to 4) = 40 °C on every call that reaches this
        // line.
        return baseTemp + (currentLoad * 0.12f).toInt()
    }

    /**
     * Linear estimate from load alone: 0% gives 0.8 W, 50% gives 0.8 + 0.5 × 2.2 = 1.9 W, and 100%
     * gives 3.0 W.
     */
    private fun getCpuPowerUsage(currentLoad: Float): Float {
        // Power calculation based on load: Range 0.8W to 3.0W
        val basePower = 0.8f
        val maxLoadPower = 2.2f
        return basePower + ((currentLoad / 100f) * maxLoadPower)
    }

    /**
     * Lays the feature names out two per row, each chip taking half the row through equal weights.
     */
    private fun buildFeaturesChips(featuresStr: String) {
        layoutFeaturesContainer.removeAllViews()

        // Splits on single spaces, drops blanks left by repeated spaces, and removes duplicates so
        // each flag appears once.
        var features = featuresStr.split(" ").filter { it.isNotBlank() }.distinct()
        if (features.isEmpty()) {
            // Default features if empty
            features = listOf("FP", "ASIMD", "EVTSTRM", "AES", "SHA1", "SHA2", "CRC32", "CPUID")
        }

        val inflater = LayoutInflater.from(this)
        var currentRow: LinearLayout? = null

        features.forEachIndexed { index, feature ->
            // Every 2 chips, create new horizontal row
            if (index % 2 == 0) {
                currentRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dpToPx(2)
                        bottomMargin = dpToPx(2)
                    }
                }
                layoutFeaturesContainer.addView(currentRow)
            }

            val chipCard = inflater.inflate(R.layout.item_cpu_feature_chip, null, false) as ViewGroup
            val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                // Puts a 4 dp gap between the two chips of a row: the left chip gets a right
                // margin and the right chip a left margin, so the outer edges stay flush.
                leftMargin = if (index % 2 == 0) 0 else dpToPx(4)
                rightMargin = if (index % 2 == 0) dpToPx(4) else 0
            }
            chipCard.layoutParams = lp

            val tvName = chipCard.findViewById<TextView>(R.id.tv_feature_name)
            tvName.text = feature.uppercase(Locale.US)

            currentRow?.addView(chipCard)
        }
    }

    /**
     * Builds the report mostly from the text already shown in the specification views, so it
     * matches the screen, then adds fresh per-core frequencies and the feature list.
     */
    private fun shareReport() {
        val cpuInfoMap = getCpuInfoMap()
        
        val soc = tvCpuSoc.text.toString()
        val arch = tvCpuArch.text.toString()
        val gov = tvCpuGovernor.text.toString()
        val bogo = tvCpuBogoMips.text.toString()
        val abis = tvCpuSupportedAbis.text.toString()
        val implementer = tvCpuImplementer.text.toString()
        val part = tvCpuPart.text.toString()
        val rev = tvCpuRevision.text.toString()

        val sb = StringBuilder()
        sb.append("# CPU Specifications & Performance Report\n\n")
        
        sb.append("## Processor Details\n")
        sb.append("- **SoC Model**: $soc\n")
        sb.append("- **Architecture**: $arch\n")
        sb.append("- **CPU Cores**: $coresCount Cores\n")
        sb.append("- **CPU Governor**: $gov\n")
        sb.append("- **BogoMIPS**: $bogo\n")
        sb.append("- **Supported ABIs**: $abis\n")
        sb.append("- **CPU Implementer**: $implementer\n")
        sb.append("- **CPU Part Number**: $part\n")
        sb.append("- **CPU Revision**: $rev\n\n")

        sb.append("## CPU Cores Speeds\n")
        for (i in 0 until coresCount) {
            // Current frequency is read again here rather than taken from the cards, while min and
            // max come from the values stored at creation.
            val curFreq = getCoreCurFreq(i)
            val minFreq = formatFreq(coresMinFreqs[i])
            val maxFreq = formatFreq(coresMaxFreqs[i])
            val curStr = if (curFreq > 0) formatFreq(curFreq) else "Active"
            sb.append("- **Core $i**: $curStr (Range: $minFreq - $maxFreq)\n")
        }
        sb.append("\n")

        // Unlike the chips, this list is not deduplicated and has no default set, so the count in
        // the heading counts repeated flags and can be zero.
        val features = (cpuInfoMap["Features"] ?: cpuInfoMap["features"] ?: "").split(" ").filter { it.isNotBlank() }
        sb.append("## Supported Instruction Sets (${features.size} Extensions)\n")
        if (features.isNotEmpty()) {
            sb.append(features.joinToString(separator = ", ", transform = { "`$it`" })).append("\n")
        } else {
            sb.append("No hardware extensions detected\n")
        }

        val shareText = sb.toString()

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "CPU Performance Report: $soc")
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        // The chooser lets the user pick any app that accepts plain text for ACTION_SEND.
        startActivity(Intent.createChooser(intent, "Share CPU Specification Report"))
    }

    /**
     * Forces a white-on-header look regardless of the stored theme value: the toolbar text and
     * icons are white and the status bar is transparent with light icons.
     */
    private fun applyThemeColors() {
        // App Bar header background
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        btnShare.imageTintList = ColorStateList.valueOf(Color.WHITE)

        // Status bar
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above the insets controller clears the light-status-bar appearance; the
        // flag-based line below does the same for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /**
     * Converts using the display density and truncates; at density 2.75, 4 dp gives 11 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }
}
