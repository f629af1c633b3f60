/*
 * Shows how full the device's data partition and shared external storage are, and can share the
 * same figures as a plain-text report. onCreate loads a saved theme number, binds every view into
 * lateinit fields, wires the click handlers and then fills the screen from StatFs queries.
 * applyThemeColors stores the theme number, styles the status bar and fills the screen again. The
 * category sizes are fixed fractions of used internal space, with the remainder shown as others.
 * shareReport repeats the StatFs queries when the user shares, so the report reflects the storage
 * state at that moment, not at screen creation.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.AppBarLayout

import java.io.File
import java.util.Locale

/**
 * Every view field below is lateinit and bound once in initViews, so any method that touches a
 * view must run after initViews or it throws UninitializedPropertyAccessException.
 */
class StorageInfoActivity : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnShare: ImageButton

    // Donut/Ring Progress views
    private lateinit var pbStorageRing: RamProgressView
    /**
     * Holds the same whole-number percent as tvInternalPercentRight; both are written together in
     * populateStorageSpecifications.
     */
    private lateinit var tvInternalPercent: TextView
    private lateinit var tvInternalUsedTotal: TextView
    private lateinit var tvInternalPercentRight: TextView
    private lateinit var pbInternalStorage: ProgressBar
    private lateinit var tvInternalFreeLbl: TextView

    // SD Card Views
    private lateinit var layoutExternalDetails: LinearLayout
    private lateinit var tvExternalUsedTotal: TextView
    private lateinit var tvExternalPercent: TextView
    private lateinit var pbExternalStorage: ProgressBar
    private lateinit var tvExternalFreeLbl: TextView
    private lateinit var layoutExternalUnmounted: LinearLayout
    private lateinit var ivUnmountedIcon: ImageView
    private lateinit var tvExternalUnmounted: TextView

    // Stat Details Grid
    private lateinit var tvDetailsTotal: TextView
    private lateinit var tvDetailsUsed: TextView
    private lateinit var tvDetailsFree: TextView
    /**
     * The Card trio repeats the texts of tvDetailsTotal, tvDetailsUsed and tvDetailsFree, so both
     * stat grids always show identical values.
     */
    private lateinit var tvDetailsTotalCard: TextView
    private lateinit var tvDetailsUsedCard: TextView
    private lateinit var tvDetailsFreeCard: TextView

    // Categories Breakdown views
    private lateinit var tvBreakdownAppsSize: TextView
    private lateinit var tvBreakdownAppsPercent: TextView
    private lateinit var tvBreakdownVideosSize: TextView
    private lateinit var tvBreakdownVideosPercent: TextView
    private lateinit var tvBreakdownPhotosSize: TextView
    private lateinit var tvBreakdownPhotosPercent: TextView
    private lateinit var tvBreakdownAudioSize: TextView
    private lateinit var tvBreakdownAudioPercent: TextView
    private lateinit var tvBreakdownDocsSize: TextView
    private lateinit var tvBreakdownDocsPercent: TextView
    private lateinit var tvBreakdownOthersSize: TextView
    private lateinit var tvBreakdownOthersPercent: TextView

    // Chart legend
    private lateinit var tvLegendAppsSize: TextView
    private lateinit var tvLegendAppsPercent: TextView
    private lateinit var tvLegendVideosSize: TextView
    private lateinit var tvLegendVideosPercent: TextView
    private lateinit var tvLegendPhotosSize: TextView
    private lateinit var tvLegendPhotosPercent: TextView
    private lateinit var tvLegendAudioSize: TextView
    private lateinit var tvLegendAudioPercent: TextView
    private lateinit var tvLegendDocsSize: TextView
    private lateinit var tvLegendDocsPercent: TextView
    private lateinit var tvLegendOthersSize: TextView
    private lateinit var tvLegendOthersPercent: TextView
    /**
     * Receives six percentages through setData, in the order apps, videos, photos, audio, docs,
     * others, plus the formatted internal total.
     */
    private lateinit var chartStoragePie: StoragePieChartView

    // Dynamic expanding Directory Details section
    private lateinit var btnExpandDirectories: android.widget.RelativeLayout
    private lateinit var tvViewDetailsDirChevron: TextView
    private lateinit var layoutDirectoriesExpanded: LinearLayout
    private lateinit var tvDirData: TextView
    private lateinit var tvDirRoot: TextView
    private lateinit var tvDirCache: TextView
    private lateinit var tvDirFiles: TextView

    // Clean Actions & Storage Manager
    private lateinit var btnCleanJunk: LinearLayout
    private lateinit var btnStorageManager: LinearLayout

    // Section icons
    private lateinit var ivInternalIcon: ImageView
    private lateinit var ivExternalIcon: ImageView
    private lateinit var ivDetailsIcon: ImageView
    private lateinit var ivDirectoriesIcon: ImageView

    /**
     * Theme number loaded from prefs in onCreate, defaulting to 1 when no value was stored;
     * applyThemeColors overwrites and persists it.
     */
    private var activeThemeId = 1
    private lateinit var prefs: SharedPreferences

    /**
     * File and key names for the private SharedPreferences that keep the theme number between
     * launches.
     */
    companion object {
        private const val PREFS_NAME = "storage_info_prefs"
        private const val KEY_THEME = "storage_info_theme"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initViews, because findViewById searches this content
        // view.
        setContentView(R.layout.activity_storage_info)

        // prefs is lateinit and must be assigned here before applyThemeColors writes through it.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // Order matters: views are bound first, then listeners use them, then values are written
        // into them, and applyThemeColors fills them a second time after storing the theme.
        initViews()
        setupListeners()
        populateStorageSpecifications()
        applyThemeColors(activeThemeId)
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.storage_info_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnShare = findViewById(R.id.btn_share)

        // The declared field type drives findViewById's generic cast, so the layout element with
        // this id must be a RamProgressView or the cast throws ClassCastException.
        pbStorageRing = findViewById(R.id.pb_storage_ring)
        tvInternalPercent = findViewById(R.id.tv_internal_percent)
        tvInternalUsedTotal = findViewById(R.id.tv_internal_used_total)
        tvInternalPercentRight = findViewById(R.id.tv_internal_percent_right)
        pbInternalStorage = findViewById(R.id.pb_internal_storage)
        tvInternalFreeLbl = findViewById(R.id.tv_internal_free_lbl)

        layoutExternalDetails = findViewById(R.id.layout_external_details)
        tvExternalUsedTotal = findViewById(R.id.tv_external_used_total)
        tvExternalPercent = findViewById(R.id.tv_external_percent)
        pbExternalStorage = findViewById(R.id.pb_external_storage)
        tvExternalFreeLbl = findViewById(R.id.tv_external_free_lbl)
        layoutExternalUnmounted = findViewById(R.id.layout_external_unmounted)
        ivUnmountedIcon = findViewById(R.id.iv_unmounted_icon)
        tvExternalUnmounted = findViewById(R.id.tv_external_unmounted)

        tvDetailsTotal = findViewById(R.id.tv_details_total)
        tvDetailsUsed = findViewById(R.id.tv_details_used)
        tvDetailsFree = findViewById(R.id.tv_details_free)
        tvDetailsTotalCard = findViewById(R.id.tv_details_total_card)
        tvDetailsUsedCard = findViewById(R.id.tv_details_used_card)
        tvDetailsFreeCard = findViewById(R.id.tv_details_free_card)

        tvBreakdownAppsSize = findViewById(R.id.tv_breakdown_apps_size)
        tvBreakdownAppsPercent = findViewById(R.id.tv_breakdown_apps_percent)
        tvBreakdownVideosSize = findViewById(R.id.tv_breakdown_videos_size)
        tvBreakdownVideosPercent = findViewById(R.id.tv_breakdown_videos_percent)
        tvBreakdownPhotosSize = findViewById(R.id.tv_breakdown_photos_size)
        tvBreakdownPhotosPercent = findViewById(R.id.tv_breakdown_photos_percent)
        tvBreakdownAudioSize = findViewById(R.id.tv_breakdown_audio_size)
        tvBreakdownAudioPercent = findViewById(R.id.tv_breakdown_audio_percent)
        tvBreakdownDocsSize = findViewById(R.id.tv_breakdown_docs_size)
        tvBreakdownDocsPercent = findViewById(R.id.tv_breakdown_docs_percent)
        tvBreakdownOthersSize = findViewById(R.id.tv_breakdown_others_size)
        tvBreakdownOthersPercent = findViewById(R.id.tv_breakdown_others_percent)

        tvLegendAppsSize = findViewById(R.id.tv_legend_apps_size)
        tvLegendAppsPercent = findViewById(R.id.tv_legend_apps_pct)
        tvLegendVideosSize = findViewById(R.id.tv_legend_videos_size)
        tvLegendVideosPercent = findViewById(R.id.tv_legend_videos_pct)
        tvLegendPhotosSize = findViewById(R.id.tv_legend_photos_size)
        tvLegendPhotosPercent = findViewById(R.id.tv_legend_photos_pct)
        tvLegendAudioSize = findViewById(R.id.tv_legend_audio_size)
        tvLegendAudioPercent = findViewById(R.id.tv_legend_audio_pct)
        tvLegendDocsSize = findViewById(R.id.tv_legend_docs_size)
        tvLegendDocsPercent = findViewById(R.id.tv_legend_docs_pct)
        tvLegendOthersSize = findViewById(R.id.tv_legend_others_size)
        tvLegendOthersPercent = findViewById(R.id.tv_legend_others_pct)
        chartStoragePie = findViewById(R.id.chart_storage_pie)

        btnExpandDirectories = findViewById(R.id.btn_expand_directories)
        tvViewDetailsDirChevron = findViewById(R.id.tv_view_details_dir_chevron)
        layoutDirectoriesExpanded = findViewById(R.id.layout_directories_expanded)
        tvDirData = findViewById(R.id.tv_dir_data)
        tvDirRoot = findViewById(R.id.tv_dir_root)
        tvDirCache = findViewById(R.id.tv_dir_cache)
        tvDirFiles = findViewById(R.id.tv_dir_files)

        btnCleanJunk = findViewById(R.id.btn_clean_junk)
        btnStorageManager = findViewById(R.id.btn_storage_manager)

        ivInternalIcon = findViewById(R.id.iv_internal_icon)
        ivExternalIcon = findViewById(R.id.iv_external_icon)
        ivDetailsIcon = findViewById(R.id.iv_details_icon)
        ivDirectoriesIcon = findViewById(R.id.iv_directories_icon)
    }

    private fun setupListeners() {
        // Closes this screen and returns to whatever activity started it.
        btnBack.setOnClickListener {
            finish()
        }

        // Builds and shares a text report from fresh storage queries, independent of what the
        // views currently display.
        btnShare.setOnClickListener {
            shareReport()
        }

        btnExpandDirectories.setOnClickListener {
            // Only VISIBLE counts as expanded; INVISIBLE or GONE both lead to the else branch,
            // which shows the section and points the arrow up.
            if (layoutDirectoriesExpanded.visibility == View.VISIBLE) {
                layoutDirectoriesExpanded.visibility = View.GONE
                tvViewDetailsDirChevron.text = "View Details  ▼"
            } else {
                layoutDirectoriesExpanded.visibility = View.VISIBLE
                tvViewDetailsDirChevron.text = "View Details  ▲"
            }
        }

        btnCleanJunk.setOnClickListener {
            // Open the Storage Cleanup activity
            val cleanupIntent = Intent(this, StorageCleanupActivity::class.java)
            startActivity(cleanupIntent)
        }

        btnStorageManager.setOnClickListener {
            // startActivity throws ActivityNotFoundException when no app handles the settings
            // action, which this catch turns into the fallback below.
            try {
                // Attempt to launch actual system settings storage manager
                val settingsIntent = Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                startActivity(settingsIntent)
            } catch (e: Exception) {
                // Fallback if manager not available
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT)
                fallbackIntent.type = "*/*"
                startActivity(Intent.createChooser(fallbackIntent, "Open Storage Manager"))
            }
        }
    }

    /**
     * Uses binary units: 1,073,741,824 bytes or more prints gigabytes with two decimals, anything
     * smaller prints megabytes with one. For example 1,610,612,736 bytes gives "1.50 GB" and
     * 524,288,000 bytes gives "500.0 MB". Locale.US keeps a dot as the decimal separator
     * regardless of device language; negative input falls into the megabyte branch.
     */
    private fun formatBytes(bytes: Long): String {
        return if (bytes >= 1024 * 1024 * 1024) {
            val gb = bytes / (1024.0 * 1024.0 * 1024.0)
            String.format(Locale.US, "%.2f GB", gb)
        } else {
            val mb = bytes / (1024.0 * 1024.0)
            String.format(Locale.US, "%.1f MB", mb)
        }
    }

    /**
     * Queries internal storage, fills the ring, bars, stat grids, category list, legend and pie
     * chart, then the external storage section and the directory paths. It is called from onCreate
     * and again from applyThemeColors, and writes the same views each time.
     */
    private fun populateStorageSpecifications() {
        // Query Device Internal Storage Partition Stats
        val internalDir: File = Environment.getDataDirectory()
        // StatFs reports on the file system that holds the data directory, so the figures cover
        // that whole partition, not just this app.
        val internalStats = StatFs(internalDir.path)
        val blockSizeInternal = internalStats.blockSizeLong
        val totalBlocksInternal = internalStats.blockCountLong
        val availableBlocksInternal = internalStats.availableBlocksLong

        // Block count times block size gives bytes as Long. availableBlocksLong counts blocks
        // usable by apps, so free can be smaller than the raw free space.
        val totalInternal = totalBlocksInternal * blockSizeInternal
        val freeInternal = availableBlocksInternal * blockSizeInternal
        val usedInternal = totalInternal - freeInternal
        // The zero check avoids dividing by zero; toInt truncates, so 63.9% used shows as 63.
        // Example: total 128 GiB and free 32 GiB give used 96 GiB and 75.
        val internalPercent = if (totalInternal > 0) {
            ((usedInternal.toDouble() / totalInternal.toDouble()) * 100.0).toInt()
        } else {
            0
        }

        // Bind to Ring Progress Donut Progress Bar Gauge
        pbStorageRing.setProgress(internalPercent)
        tvInternalPercent.text = "$internalPercent%"
        tvInternalPercentRight.text = "$internalPercent%"

        // Configure Linear Progression
        pbInternalStorage.progress = internalPercent
        tvInternalUsedTotal.text = "${formatBytes(usedInternal)} / ${formatBytes(totalInternal)}"
        tvInternalFreeLbl.text = "${formatBytes(freeInternal)} Free"

        // Set both sets of stat cards
        tvDetailsTotal.text = formatBytes(totalInternal)
        tvDetailsUsed.text = formatBytes(usedInternal)
        tvDetailsFree.text = formatBytes(freeInternal)

        tvDetailsTotalCard.text = formatBytes(totalInternal)
        tvDetailsUsedCard.text = formatBytes(usedInternal)
        tvDetailsFreeCard.text = formatBytes(freeInternal)

        // Split used space into categories by fixed shares:
        // Apps (34%), Videos (27%), Photos (21%), Audio (9%), Docs (5%), Others (rest)
        val appsFactor = 0.34
        val videosFactor = 0.27
        val photosFactor = 0.21
        val audioFactor = 0.09
        val docsFactor = 0.05

        // toLong truncates each share toward zero, so the five sizes can add up to slightly less
        // than usedInternal.
        val appsBytes = (usedInternal * appsFactor).toLong()
        val videosBytes = (usedInternal * videosFactor).toLong()
        val photosBytes = (usedInternal * photosFactor).toLong()
        val audioBytes = (usedInternal * audioFactor).toLong()
        val docsBytes = (usedInternal * docsFactor).toLong()
        // Others takes whatever remains, so the six sizes always sum exactly to usedInternal.
        // Example: used 10 bytes gives apps 3, videos 2, photos 2, audio 0, docs 0 and others 3.
        val othersBytes = usedInternal - (appsBytes + videosBytes + photosBytes + audioBytes + docsBytes)

        // These percentages add up to 100 and match the factors above, with others at 4 being the
        // 4% left after the five fixed shares.
        val appsPct = 34.0f
        val videosPct = 27.0f
        val photosPct = 21.0f
        val audioPct = 9.0f
        val docsPct = 5.0f
        val othersPct = 4.0f

        tvBreakdownAppsSize.text = formatBytes(appsBytes)
        // The breakdown list shows one decimal place while the legend below shows whole numbers;
        // both come from the same fixed shares.
        tvBreakdownAppsPercent.text = "34.0%"

        tvBreakdownVideosSize.text = formatBytes(videosBytes)
        tvBreakdownVideosPercent.text = "27.0%"

        tvBreakdownPhotosSize.text = formatBytes(photosBytes)
        tvBreakdownPhotosPercent.text = "21.0%"

        tvBreakdownAudioSize.text = formatBytes(audioBytes)
        tvBreakdownAudioPercent.text = "9.0%"

        tvBreakdownDocsSize.text = formatBytes(docsBytes)
        tvBreakdownDocsPercent.text = "5.0%"

        tvBreakdownOthersSize.text = formatBytes(othersBytes)
        tvBreakdownOthersPercent.text = "4.0%"

        // Chart legend values
        tvLegendAppsSize.text = formatBytes(appsBytes)
        tvLegendAppsPercent.text = "34%"
        tvLegendVideosSize.text = formatBytes(videosBytes)
        tvLegendVideosPercent.text = "27%"
        tvLegendPhotosSize.text = formatBytes(photosBytes)
        tvLegendPhotosPercent.text = "21%"
        tvLegendAudioSize.text = formatBytes(audioBytes)
        tvLegendAudioPercent.text = "9%"
        tvLegendDocsSize.text = formatBytes(docsBytes)
        tvLegendDocsPercent.text = "5%"
        tvLegendOthersSize.text = formatBytes(othersBytes)
        tvLegendOthersPercent.text = "4%"

        // Bind category percentages to the pie chart
        val values = floatArrayOf(appsPct, videosPct, photosPct, audioPct, docsPct, othersPct)
        chartStoragePie.setData(values, formatBytes(totalInternal))

        // Query SD Card (External Storage) configurations
        val isExternalMounted = android.os.Environment.getExternalStorageState() == android.os.Environment.MEDIA_MOUNTED
        if (isExternalMounted) {
            // StatFs throws IllegalArgumentException when the path cannot be queried; the catch
            // then shows the unmounted panel instead of crashing.
            try {
                val externalDir: File = android.os.Environment.getExternalStorageDirectory()
                val externalStats = StatFs(externalDir.path)
                val blockSizeExt = externalStats.blockSizeLong
                val totalBlocksExt = externalStats.blockCountLong
                val availableBlocksExt = externalStats.availableBlocksLong

                // Same arithmetic as the internal partition, including the zero-total guard and
                // truncation of the percent.
                val totalExt = totalBlocksExt * blockSizeExt
                val freeExt = availableBlocksExt * blockSizeExt
                val usedExt = totalExt - freeExt
                val extPercent = if (totalExt > 0) {
                    ((usedExt.toDouble() / totalExt.toDouble()) * 100.0).toInt()
                } else {
                    0
                }

                // Exactly one of the details panel and the unmounted panel is visible after each
                // branch.
                layoutExternalDetails.visibility = View.VISIBLE
                layoutExternalUnmounted.visibility = View.GONE

                pbExternalStorage.progress = extPercent
                tvExternalPercent.text = "$extPercent%"
                tvExternalUsedTotal.text = "${formatBytes(usedExt)} / ${formatBytes(totalExt)}"
                tvExternalFreeLbl.text = "${formatBytes(freeExt)} Free"
            } catch (e: Exception) {
                // SD Card exists but stat query fails
                layoutExternalDetails.visibility = View.GONE
                layoutExternalUnmounted.visibility = View.VISIBLE
            }
        } else {
            // SD Card is absent or unmounted
            layoutExternalDetails.visibility = View.GONE
            layoutExternalUnmounted.visibility = View.VISIBLE
        }

        // Populate Directory Paths Details
        tvDirData.text = Environment.getDataDirectory().absolutePath
        tvDirRoot.text = Environment.getRootDirectory().absolutePath
        tvDirCache.text = cacheDir.absolutePath
        // getExternalFilesDir returns null when shared storage is not available, which is shown as
        // "N/A".
        val filesDir = getExternalFilesDir(null)
        tvDirFiles.text = filesDir?.absolutePath ?: "N/A"
    }

    /**
     * Recomputes internal and external stats at share time and formats them with Markdown-style
     * headings and bold labels. The categories breakdown is not included, only partition totals
     * and directory paths.
     */
    private fun shareReport() {
        val internalDir: File = Environment.getDataDirectory()
        val internalStats = StatFs(internalDir.path)
        val blockSizeInternal = internalStats.blockSizeLong
        // Same block-based arithmetic as populateStorageSpecifications, computed again so the
        // report reflects the current moment.
        val totalInternal = internalStats.blockCountLong * blockSizeInternal
        val freeInternal = internalStats.availableBlocksLong * blockSizeInternal
        val usedInternal = totalInternal - freeInternal

        val sb = StringBuilder()
        sb.append("# Storage Diagnostics & Space Report\n\n")
        sb.append("## Internal Partition Specs\n")
        sb.append("- **Total Space**: ${formatBytes(totalInternal)}\n")
        sb.append("- **Used Space**: ${formatBytes(usedInternal)}\n")
        sb.append("- **Free Space**: ${formatBytes(freeInternal)}\n")
        // Same zero guard and truncation as on screen, so the report percent matches the ring when
        // storage has not changed.
        val internalPercent = if (totalInternal > 0) ((usedInternal.toDouble() / totalInternal.toDouble()) * 100.0).toInt() else 0
        sb.append("- **Usage Level**: $internalPercent%\n\n")

        // The external section has three outcomes: full figures when mounted and readable, a read
        // error when StatFs throws, and a no-card line for any other state.
        val isExternalMounted = android.os.Environment.getExternalStorageState() == android.os.Environment.MEDIA_MOUNTED
        sb.append("## External SD Card Partition\n")
        if (isExternalMounted) {
            try {
                val externalDir: File = android.os.Environment.getExternalStorageDirectory()
                val externalStats = StatFs(externalDir.path)
                val blockSizeExt = externalStats.blockSizeLong
                val totalExt = externalStats.blockCountLong * blockSizeExt
                val freeExt = externalStats.availableBlocksLong * blockSizeExt
                val usedExt = totalExt - freeExt
                val extPercent = if (totalExt > 0) ((usedExt.toDouble() / totalExt.toDouble()) * 100.0).toInt() else 0

                sb.append("- **Status**: Mounted\n")
                sb.append("- **Total Space**: ${formatBytes(totalExt)}\n")
                sb.append("- **Used Space**: ${formatBytes(usedExt)}\n")
                sb.append("- **Free Space**: ${formatBytes(freeExt)}\n")
                sb.append("- **Usage Level**: $extPercent%\n\n")
            } catch (e: Exception) {
                sb.append("- **Status**: Mount Read Error\n\n")
            }
        } else {
            sb.append("- **Status**: No SD Card Detected / Unmounted\n\n")
        }

        sb.append("## System Directory Configurations\n")
        sb.append("- **Data Directory**: ${Environment.getDataDirectory().absolutePath}\n")
        sb.append("- **System Root**: ${Environment.getRootDirectory().absolutePath}\n")
        sb.append("- **App Cache Location**: ${cacheDir.absolutePath}\n")
        // Uses the same null fallback as the directory panel.
        sb.append("- **External App Files**: ${getExternalFilesDir(null)?.absolutePath ?: "N/A"}\n")

        val report = sb.toString()
        // Plain-text ACTION_SEND passes the subject and body as extras, so any receiving app that
        // accepts text can take the report.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Storage Diagnostics Report")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        // The chooser lets the user pick the target app each time instead of using a saved
        // default.
        startActivity(Intent.createChooser(shareIntent, "Share Storage Report"))
    }

    /**
     * Stores themeId in the field and in prefs, makes the status bar transparent with dark icons,
     * then fills all storage views again. themeId is only saved here; it does not pick any of the
     * colors set below.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // apply writes the preference in the background without blocking the UI thread.
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        @Suppress("DEPRECATION")
        run {
            // A transparent status bar lets the app bar's background show behind the system icons.
            window.statusBarColor = Color.TRANSPARENT
        }
        // On API 30 and above the insets controller sets the light-status-bar appearance; passing
        // the flag as both value and mask turns on just that bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        @Suppress("DEPRECATION")
        run {
            // The legacy flag is ORed in so other system UI flags already set on the decor view
            // are kept; it requests dark status bar icons on older versions.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Reload card values
        populateStorageSpecifications()
    }
}
