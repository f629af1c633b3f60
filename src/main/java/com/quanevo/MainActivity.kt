/*
 * Runs the home screen. onCreate binds the views, wires click, touch and text listeners, loads the
 * ToolProvider list into the grid and the Popular and Recently Used rows, and sizes the scroll
 * area around the sticky header and system bars. Each onResume refreshes the greeting name,
 * notification badge, recents, four device metrics and weather, doing device and network reads on
 * the IO dispatcher and view writes on Main. State is shared through SharedPreferences files and
 * the allTools and currentCategory fields that the filters read. Tool taps from every list go
 * through launchToolActivity.
 */
package com.quanevo

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Many view fields are public rather than private so that extension functions in this package,
 * such as updateDashboardViews and updateWeatherViews, can write to them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every lateinit view below is assigned only in initViews. Reading one before that call throws
     * UninitializedPropertyAccessException, which is why onCreate runs initViews before any setup
     * method.
     */
    private lateinit var toolsRecyclerView: RecyclerView
    private lateinit var toolsAdapter: ToolsAdapter
    private lateinit var searchEditText: EditText
    private lateinit var btnClearSearch: ImageButton
    lateinit var tvWeatherTemp: TextView
    lateinit var tvWeatherInfo: TextView

    private lateinit var btnCategoryAll: View
    private lateinit var btnCategoryTimeDate: View
    private lateinit var btnCategoryCalculator: View
    private lateinit var btnCategoryUtility: View
    private lateinit var btnCategoryTextLanguage: View
    private lateinit var btnCategoryGames: View
    private lateinit var btnCategoryDeviceInfo: View
    private lateinit var btnCategoryOther: View

    private lateinit var layoutDashboardContent: View
    private lateinit var layoutSearchResults: View
    private lateinit var searchResultsRecyclerView: RecyclerView
    /**
     * This is nullable because setupSearch creates it after the grid adapter exists, so
     * toggleFavorite reaches it with a null-checked call.
     */
    private var searchResultsAdapter: ToolsAdapter? = null
    private lateinit var searchResultsEmptyState: View

    private lateinit var btnVoiceSearch: View
    private lateinit var btnQrScannerShortcut: View
    private lateinit var btnNotification: View
    private lateinit var btnProfile: View
    private lateinit var tvNotificationBadge: android.widget.TextView

    /**
     * Set in onResume and used in onPause to unregister; it stays null until the first resume.
     */
    private var pedometerPrefs: android.content.SharedPreferences? = null
    /**
     * Kept in a field so a strong reference lives as long as the activity, because
     * SharedPreferences holds change listeners only weakly. It reacts only to the step-count and
     * goal keys, and then reloads all four dashboard cards, not just the steps card.
     */
    private val pedometerChangeListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "pedometer_steps_today" || key == "pedometer_goal") {
            runOnUiThread { updateDashboard() }
        }
    }

    private lateinit var cardDbStorage: View
    private lateinit var cardDbSteps: View
    private lateinit var cardDbBattery: View
    private lateinit var cardDbRam: View

    lateinit var tvDbStoragePercent: TextView
    lateinit var pbDbStorage: ProgressBar
    lateinit var tvDbStorageFree: TextView

    lateinit var tvDbStepsCount: TextView
    lateinit var pbDbSteps: ProgressBar
    lateinit var tvDbStepsGoal: TextView

    lateinit var tvDbBatteryPercent: TextView
    lateinit var pbDbBattery: ProgressBar
    lateinit var tvDbBatteryDetail: TextView

    lateinit var tvDbRamPercent: TextView
    lateinit var pbDbRam: ProgressBar
    lateinit var tvDbRamDetail: TextView

    private lateinit var layoutRecentlyUsed: LinearLayout
    private lateinit var layoutPopularTools: LinearLayout

    private lateinit var qaFavorites: View
    private lateinit var qaRecent: View
    private lateinit var qaPopular: View
    private lateinit var qaMore: View

    private lateinit var navHome: View
    private lateinit var navCategories: View
    private lateinit var navFavorites: View
    private lateinit var navHistory: View
    private lateinit var navSettings: View

    private lateinit var pillNavHome: View
    private lateinit var pillNavCategories: View
    private lateinit var pillNavFavorites: View
    private lateinit var pillNavHistory: View
    private lateinit var pillNavSettings: View

    private lateinit var ivNavHome: ImageView
    private lateinit var tvNavHome: TextView
    private lateinit var ivNavCategories: ImageView
    private lateinit var tvNavCategories: TextView
    private lateinit var ivNavFavorites: ImageView
    private lateinit var tvNavFavorites: TextView
    private lateinit var ivNavHistory: ImageView
    private lateinit var tvNavHistory: TextView
    private lateinit var ivNavSettings: ImageView
    private lateinit var tvNavSettings: TextView

    private var allTools = listOf<Tool>()
    /**
     * Names the category the main grid is filtered by. "Favorites" is a special value set by
     * filterToFavorites and checked by toggleFavorite and filterTools.
     */
    private var currentCategory = "All"

    /**
     * Order matters here. makeImmersive sets the window flags before the content view is inflated,
     * initViews must come before every setup call that touches lateinit views, and
     * setupRecyclerView must create toolsAdapter before loadTools pushes the list into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeImmersive()
        setContentView(R.layout.activity_main)

        initViews()
        setupRecyclerView()
        setupSearch()
        setupCategoryButtons()
        setupDashboardClicks()
        setupQuickActions()
        setupBottomNavigation()
        setupExtraShortcuts()

        // Load tool data from ToolProvider
        loadTools()
        
        // Set the greeting dynamically
        updateGreeting()

        // Initial UI state sync
        updateCategoryButtonStates("All")
        // Marks Home as active once at startup. The other tabs open separate activities, and this
        // method is only ever called with "home".
        selectBottomNavTab("home")

        // Header decorative bubble floating animation
        startHeaderBubbleAnimations()

        val navCard = findViewById<View>(R.id.bottom_navigation_card)

        val stickyHeader = findViewById<View>(R.id.layout_sticky_header)
        val nestedScrollView = findViewById<View>(R.id.nested_scroll_view)
        
        // Keep the scroll content below the header by locking the top padding
        // to the header's measured height
        stickyHeader.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Runs on the first layout pass, when the header has a measured height, then removes
            // itself so later layouts do not reset the padding. Only the top padding is replaced,
            // and the insets listener below rewrites only the bottom padding, so the two can run
            // in either order without undoing each other.
            override fun onGlobalLayout() {
                stickyHeader.viewTreeObserver.removeOnGlobalLayoutListener(this)
                nestedScrollView.setPadding(
                    nestedScrollView.paddingLeft,
                    stickyHeader.height,
                    nestedScrollView.paddingRight,
                    nestedScrollView.paddingBottom
                )
            }
        })

        // Insets can be dispatched more than once. Each pass recomputes the card margin and the
        // scroll padding from scratch instead of adding to the previous values.
        ViewCompat.setOnApplyWindowInsetsListener(navCard) { v, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            // Handle Bottom Navigation Card placement
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            val bottomMarginDp = 12
            val baseNavMargin = (bottomMarginDp * resources.displayMetrics.density).toInt()
            // If the system bars report a 48 px bottom inset, the card sits exactly 48 px up. With
            // no inset it falls back to 12 dp, which is 36 px at density 3.
            val navMargin = if (systemInsets.bottom > 0) systemInsets.bottom else baseNavMargin
            
            params.bottomMargin = navMargin
            v.layoutParams = params
            
            // Handle Scroll View bottom margin to prevent gap with nav bar
            val scrollParams = nestedScrollView.layoutParams as ViewGroup.MarginLayoutParams
            // The margin stays zero so the scroll view runs down behind the floating card; the
            // clearance comes from padding instead.
            scrollParams.bottomMargin = 0
            nestedScrollView.layoutParams = scrollParams

            // Handle scroll view bottom padding
            val density = resources.displayMetrics.density
            // This is 100 dp of room for the floating card plus the bottom inset. At density 2.5
            // with a 60 px inset it comes to 250 + 60 = 310 px.
            val scrollBottomPadding = (100 * density).toInt() + systemInsets.bottom
            nestedScrollView.setPadding(
                nestedScrollView.paddingLeft,
                nestedScrollView.paddingTop,
                nestedScrollView.paddingRight,
                scrollBottomPadding
            )
            
            // The insets are returned unchanged rather than replaced.
            insets
        }

        // Check battery optimization consent on startup
        checkBatteryOptimization()
    }
    
    /**
     * Lets content draw behind transparent status and navigation bars. In light mode (dark_mode
     * false, the default) it also asks for dark bar icons so they stay visible on a light
     * background.
     */
    private fun makeImmersive() {
        val sharedPref = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        val isDarkMode = sharedPref.getBoolean("dark_mode", false)
        
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        
        if (!isDarkMode) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The light navigation bar flag exists only from API 26, so older devices keep the
            // default icon colour on the navigation bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * Refreshes everything another screen can change while this one is paused: the profile name,
     * dashboard metrics, recents, unread count and weather.
     */
    override fun onResume() {
        super.onResume()

        // 1. Update Greeting Name (in case you open Settings and change it)
        val prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        // Falls back to the default name both when the key is missing and when the stored value is
        // null.
        val savedName = prefs.getString("profile_name", "Alex") ?: "Alex"
        findViewById<android.widget.TextView>(R.id.tv_greeting_name)?.text = "$savedName 👋"

        // 2. Refresh Content
        updateDashboard()
        updateRecentlyUsedRow()
        updateNotificationBadge() // Refresh unread count live, no app restart needed
        
        // Live pedometer tracking registration
        pedometerPrefs = getSharedPreferences("pedometer_prefs", MODE_PRIVATE)
        // Registering here and unregistering in onPause means step updates redraw the dashboard
        // only while the screen is in the foreground. The direct updateDashboard call above covers
        // changes made while paused.
        pedometerPrefs?.registerOnSharedPreferenceChangeListener(pedometerChangeListener)
        
        // 3. Weather Fetch
        fetchWeather()
    }

    override fun onPause() {
        super.onPause()
        pedometerPrefs?.unregisterOnSharedPreferenceChangeListener(pedometerChangeListener)
    }

    /**
     * The isInitialized check makes this return quietly if it is called before initViews. With
     * zero unread, the badge is removed from layout (GONE) rather than showing 0.
     */
    private fun updateNotificationBadge() {
        if (!::tvNotificationBadge.isInitialized) return
        val badge = tvNotificationBadge
        val unread = NotificationManager.getUnreadCount(this)
        if (unread > 0) {
            badge.text = unread.toString()
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }

    /**
     * Only binds views by id; no listeners are set here. Every lateinit view field must be
     * assigned in this method.
     */
    private fun initViews() {
        // Search & Category
        toolsRecyclerView = findViewById(R.id.tools_recycler_view)
        searchEditText = findViewById(R.id.search_edit_text)
        btnClearSearch = findViewById(R.id.btn_clear_search)
        tvWeatherTemp = findViewById(R.id.tv_weather_temp)
        tvWeatherInfo = findViewById(R.id.tv_weather_info)

        btnCategoryAll = findViewById(R.id.btn_category_all)
        btnCategoryTimeDate = findViewById(R.id.btn_category_time_date)
        btnCategoryCalculator = findViewById(R.id.btn_category_calculator)
        btnCategoryUtility = findViewById(R.id.btn_category_utility)
        btnCategoryTextLanguage = findViewById(R.id.btn_category_text_language)
        btnCategoryGames = findViewById(R.id.btn_category_games)
        btnCategoryDeviceInfo = findViewById(R.id.btn_category_device_info)
        btnCategoryOther = findViewById(R.id.btn_category_other)

        // Dashboard Cards
        cardDbStorage = findViewById(R.id.card_db_storage)
        cardDbSteps = findViewById(R.id.card_db_steps)
        cardDbBattery = findViewById(R.id.card_db_battery)
        cardDbRam = findViewById(R.id.card_db_ram)

        tvDbStoragePercent = findViewById(R.id.tv_db_storage_percent)
        pbDbStorage = findViewById(R.id.pb_db_storage)
        tvDbStorageFree = findViewById(R.id.tv_db_storage_free)

        tvDbStepsCount = findViewById(R.id.tv_db_steps_count)
        pbDbSteps = findViewById(R.id.pb_db_steps)
        tvDbStepsGoal = findViewById(R.id.tv_db_steps_goal)

        tvDbBatteryPercent = findViewById(R.id.tv_db_battery_percent)
        pbDbBattery = findViewById(R.id.pb_db_battery)
        tvDbBatteryDetail = findViewById(R.id.tv_db_battery_detail)

        tvDbRamPercent = findViewById(R.id.tv_db_ram_percent)
        pbDbRam = findViewById(R.id.pb_db_ram)
        tvDbRamDetail = findViewById(R.id.tv_db_ram_detail)

        // Recently Used & Popular sections
        layoutRecentlyUsed = findViewById(R.id.layout_recently_used)
        layoutPopularTools = findViewById(R.id.layout_popular_tools)

        // Quick Actions
        qaFavorites = findViewById(R.id.qa_favorites)
        qaRecent = findViewById(R.id.qa_recent)
        qaPopular = findViewById(R.id.qa_popular)
        qaMore = findViewById(R.id.qa_more)

        // Bottom Navigation
        navHome = findViewById(R.id.nav_home)
        navCategories = findViewById(R.id.nav_categories)
        navFavorites = findViewById(R.id.nav_favorites)
        navHistory = findViewById(R.id.nav_history)
        navSettings = findViewById(R.id.nav_settings)

        pillNavHome = findViewById(R.id.pill_nav_home)
        pillNavCategories = findViewById(R.id.pill_nav_categories)
        pillNavFavorites = findViewById(R.id.pill_nav_favorites)
        pillNavHistory = findViewById(R.id.pill_nav_history)
        pillNavSettings = findViewById(R.id.pill_nav_settings)

        ivNavHome = findViewById(R.id.iv_nav_home)
        tvNavHome = findViewById(R.id.tv_nav_home)
        ivNavCategories = findViewById(R.id.iv_nav_categories)
        tvNavCategories = findViewById(R.id.tv_nav_categories)
        ivNavFavorites = findViewById(R.id.iv_nav_favorites)
        tvNavFavorites = findViewById(R.id.tv_nav_favorites)
        ivNavHistory = findViewById(R.id.iv_nav_history)
        tvNavHistory = findViewById(R.id.tv_nav_history)
        ivNavSettings = findViewById(R.id.iv_nav_settings)
        tvNavSettings = findViewById(R.id.tv_nav_settings)

        // Shortcuts
        btnVoiceSearch = findViewById(R.id.btn_voice_search)
        btnQrScannerShortcut = findViewById(R.id.btn_qr_scanner_shortcut)
        btnNotification = findViewById(R.id.btn_notification)
        btnProfile = findViewById(R.id.btn_profile)
        tvNotificationBadge = findViewById(R.id.tv_notification_badge)

        // Search results
        layoutDashboardContent = findViewById(R.id.layout_dashboard_content)
        layoutSearchResults = findViewById(R.id.layout_search_results)
        searchResultsRecyclerView = findViewById(R.id.search_results_recycler_view)
        searchResultsEmptyState = findViewById(R.id.search_results_empty_state)

        // Apply custom tint colors to the dashboard progress bars
        pbDbStorage.progressTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#3B82F6"))
        pbDbSteps.progressTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#F59E0B"))
        pbDbBattery.progressTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#10B981"))
        pbDbRam.progressTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#8B5CF6"))
    }

    /**
     * Each dashboard card opens the screen for its metric. The storage, pedometer, battery and RAM
     * screens can also be reached through tool ids in launchToolActivity.
     */
    private fun setupDashboardClicks() {
        cardDbStorage.setOnClickListener {
            startActivity(Intent(this, com.quanevo.StorageCleanupActivity::class.java))
        }
        cardDbSteps.setOnClickListener {
            startActivity(Intent(this, com.quanevo.PedometerActivity::class.java))
        }
        cardDbBattery.setOnClickListener {
            startActivity(Intent(this, BatteryInfoActivity::class.java))
        }
        cardDbRam.setOnClickListener {
            startActivity(Intent(this, RamInfoActivity::class.java))
        }
    }

    /**
     * Collects four metrics on the IO dispatcher, each in its own try block so one failure leaves
     * the others intact, then switches to Main for all view writes. The coroutine belongs to
     * lifecycleScope, so it is cancelled if the activity is destroyed first. Frequent calls, such
     * as one per pedometer preference change, each launch a separate coroutine, and the last one
     * to reach the main block decides what is shown.
     */
    private fun updateDashboard() {
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. Storage / Cleanup Data
            var storagePercent = 0
            var storageFreeStr = ""
            var storageSuccess = false
            try {
                val stat = StatFs(Environment.getDataDirectory().path)
                // StatFs works in blocks, so block counts are multiplied by the block size to get
                // bytes.
                val totalBytes = stat.blockCountLong * stat.blockSizeLong
                val availableBytes = stat.availableBlocksLong * stat.blockSizeLong
                val usedBytes = totalBytes - availableBytes
                // Example: 64 GB total with 16 GB available gives 48/64 = 75%. A zero total
                // produces NaN, which toInt turns into 0, and coerceIn keeps any result within
                // 0..100 for the progress bar.
                storagePercent = ((usedBytes.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 100)
                storageFreeStr = formatBytes(availableBytes)
                storageSuccess = true
            } catch (e: Exception) {}

            // 2. Pedometer Steps
            var stepsCount = 0
            var stepsGoal = 10000
            var stepsPercent = 0
            var stepsSuccess = false
            try {
                val prefs = getSharedPreferences("pedometer_prefs", MODE_PRIVATE)
                // The same keys the pedometer change listener watches, so a write to either one
                // reruns this whole method.
                stepsCount = prefs.getInt("pedometer_steps_today", 0)
                stepsGoal = prefs.getInt("pedometer_goal", 10000)
                // 7,500 steps against a 10,000 goal gives 75%; 12,000 steps would give 120 and is
                // capped at 100. A goal of 0 or below shows 0% instead of dividing by zero.
                stepsPercent = if (stepsGoal > 0) ((stepsCount.toDouble() / stepsGoal) * 100).toInt().coerceIn(0, 100) else 0
                stepsSuccess = true
            } catch (e: Exception) {}

            // 3. Battery Info (with sticky-broadcast fallback)
            var batteryLevelInt = 0
            var isCharging = false
            var batterySuccess = false
            try {
                val batteryManager = getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
                // This property may report 0 or a negative sentinel when it is unsupported, which
                // the range check below catches.
                batteryLevelInt = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
                
                // Fallback to the sticky battery broadcast extras if capacity is 0 or unsupported
                val iFilter = android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)
                // Passing a null receiver registers nothing. It only returns the last sticky
                // ACTION_BATTERY_CHANGED intent, or null if there is none.
                val batteryStatus = registerReceiver(null, iFilter)
                
                if (batteryLevelInt <= 0 || batteryLevelInt > 100) {
                    val level = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
                    // Scales the level to a percentage, so level 180 with scale 200 gives 90. A
                    // missing or zero scale yields 0 rather than a division error.
                    batteryLevelInt = if (scale > 0) {
                        (level * 100 / scale.toFloat()).toInt()
                    } else {
                        0
                    }
                }
                // The charging state is read from BatteryManager even when the level came from the
                // broadcast fallback.
                isCharging = batteryManager.isCharging
                batterySuccess = true
            } catch (e: Exception) {}

            // 4. RAM Usage
            var ramPercent = 0
            var ramFreeStr = ""
            var ramSuccess = false
            try {
                val mi = android.app.ActivityManager.MemoryInfo()
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
                activityManager.getMemoryInfo(mi)
                // Both values are in bytes, so formatBytes can render the available amount
                // directly.
                val totalRam = mi.totalMem
                val availRam = mi.availMem
                val usedRam = totalRam - availRam
                // Uses the same percentage scheme as storage: 6 GB total with 1.5 GB available
                // gives 4.5/6 = 75%.
                ramPercent = ((usedRam.toDouble() / totalRam) * 100).toInt().coerceIn(0, 100)
                ramFreeStr = formatBytes(availRam)
                ramSuccess = true
            } catch (e: Exception) {}

            // This block is the only place views are touched. A card whose metric failed shows 0%
            // with a placeholder label, and unlike updateDashboardViews, its bar is also reset to
            // 0.
            withContext(Dispatchers.Main) {
                tvDbStoragePercent.text = if (storageSuccess) "$storagePercent%" else "0%"
                pbDbStorage.progress = if (storageSuccess) storagePercent else 0
                tvDbStorageFree.text = if (storageSuccess) "$storageFreeStr available" else "Free data"

                tvDbStepsCount.text = if (stepsSuccess) "$stepsCount" else "0"
                pbDbSteps.progress = if (stepsSuccess) stepsPercent else 0
                // Count and goal print without thousands separators here, for example 7500, unlike
                // the grouped formatting in updateDashboardViews.
                tvDbStepsGoal.text = if (stepsSuccess) "Goal: $stepsGoal" else "Goal: 10000"

                tvDbBatteryPercent.text = if (batterySuccess) "$batteryLevelInt%" else "0%"
                pbDbBattery.progress = if (batterySuccess) batteryLevelInt else 0
                tvDbBatteryDetail.text = if (batterySuccess) (if (isCharging) "⚡ Charging" else "🔋 Standard") else "--"

                tvDbRamPercent.text = if (ramSuccess) "$ramPercent%" else "0%"
                pbDbRam.progress = if (ramSuccess) ramPercent else 0
                tvDbRamDetail.text = if (ramSuccess) "$ramFreeStr free" else "RAM status"
            }
        }
    }

    // Weather fetch using an IP-based location lookup and the Open-Meteo API
    private fun fetchWeather() {
        // Makes two sequential requests. The location lookup seeds lat, lon and cityName, and the
        // forecast request uses whatever values they then hold. So a failed or incomplete lookup
        // still produces weather for the built-in default coordinates and city name.
        lifecycleScope.launch(Dispatchers.IO) {
            // These defaults stay in use whenever the lookup throws, returns a non-200 status, or
            // lacks coordinates.
            var lat = 23.8103
            var lon = 90.4125
            var cityName = "Dhaka"
            
            // 1. Look up the approximate location from the IP address to get Latitude/Longitude & City name
            try {
                val locUrl = URL("https://ipapi.co/json/")
                val locConn = locUrl.openConnection() as HttpURLConnection
                locConn.requestMethod = "GET"
                locConn.connectTimeout = 4000
                locConn.readTimeout = 4000
                
                // Only a 200 response is parsed; any other status keeps the defaults.
                if (locConn.responseCode == 200) {
                    val locReader = BufferedReader(InputStreamReader(locConn.inputStream))
                    val locSb = StringBuilder()
                    var locLine: String?
                    locReader.use {
                        // The also block assigns each line before the null test, so the loop stops
                        // at end of stream. Lines are joined without separators, which JSON
                        // parsing tolerates.
                        while (locReader.readLine().also { locLine = it } != null) {
                            locSb.append(locLine)
                        }
                    }
                    val locJson = JSONObject(locSb.toString())
                    // Latitude, longitude and city are taken only when both coordinates are
                    // present. A missing city falls back to the default name through optString.
                    if (locJson.has("latitude") && locJson.has("longitude")) {
                        lat = locJson.getDouble("latitude")
                        lon = locJson.getDouble("longitude")
                        cityName = locJson.optString("city", "Dhaka")
                    }
                }
                locConn.disconnect()
            } catch (e: Exception) {
                // Network and JSON errors are only printed; execution continues to the forecast
                // step with the coordinates as they stand.
                e.printStackTrace()
            }
            
            // 2. Fetch weather from open-meteo using the detected coordinates
            try {
                // The coordinates are interpolated as plain Double strings. The current parameter
                // asks only for the two fields read below.
                val url = URL("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    reader.use {
                        while (reader.readLine().also { line = it } != null) {
                            sb.append(line)
                        }
                    }
                    val responseJson = JSONObject(sb.toString())
                    // getJSONObject and getDouble throw if a field is missing, which skips the
                    // view update and lands in the catch.
                    val currentJson = responseJson.getJSONObject("current")
                    val currentTemp = currentJson.getDouble("temperature_2m")
                    val weatherCode = currentJson.getInt("weather_code")
                    
                    // Math.round rounds half up, so 27.5 becomes 28 and -2.5 becomes -2.
                    val tempInt = Math.round(currentTemp).toInt()
                    // Groups the numeric weather codes into labels. Any code not listed here is
                    // shown as "Clear".
                    val condition = when (weatherCode) {
                        0 -> "Sunny"
                        1, 2 -> "Partly Cloudy"
                        3 -> "Cloudy"
                        45, 48 -> "Foggy"
                        51, 53, 55 -> "Drizzle"
                        61, 63, 65 -> "Rainy"
                        71, 73, 75 -> "Snowy"
                        80, 81, 82 -> "Showers"
                        95, 96, 99 -> "Stormy"
                        else -> "Clear"
                    }
                    
                    // Copied into a val so the main-thread block captures a fixed value instead of
                    // the mutable var.
                    val finalCityStr = cityName
                    // Views are written only on success, so a failed request leaves the previous
                    // temperature and info text in place.
                    withContext(Dispatchers.Main) {
                        tvWeatherTemp.text = "$tempInt°C"
                        // Only some labels have their own icon. Foggy, Drizzle, Snowy, Showers and
                        // Clear all fall through to the default icon.
                        val icon = when (condition) {
                            "Sunny" -> "☀️"
                            "Rainy" -> "🌧️"
                            "Cloudy", "Partly Cloudy" -> "☁️"
                            "Stormy" -> "⛈️"
                            else -> "🌤️"
                        }
                        tvWeatherInfo.text = "$icon $finalCityStr, $condition"
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Storage & Size Formatters
    fun formatBytes(bytes: Long): String {
        // Public because updateDashboardViews calls it. It uses binary units with one decimal in
        // the US locale: 1,610,612,736 bytes is 1.5 GB and 5,242,880 is 5.0 MB. Anything under 1
        // MiB, including 0 or negative values, is shown in KB, so 512 bytes becomes 0.5 KB.
        return when {
            bytes >= 1024L * 1024L * 1024L -> String.format(java.util.Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024L * 1024L -> String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
            else -> String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0)
        }
    }

    /**
     * Builds a bottom sheet from dialog_settings; each option does its action and then dismisses
     * the sheet.
     */
    private fun showSettingsDialog() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)

        view.findViewById<View>(R.id.option_share).setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Smart Toolkit App")
                putExtra(Intent.EXTRA_TEXT, "Hey! Check out this amazing Smart Toolkit app containing all essential utility tools in one place. Download it now!")
            }
            // A chooser makes the user pick the target app each time instead of reusing a default.
            startActivity(Intent.createChooser(sendIntent, "Share App via"))
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.option_rate).setOnClickListener {
            Toast.makeText(this, "Thank you for your rating!", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.option_contact).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@toolkit.example")
                putExtra(Intent.EXTRA_SUBJECT, "Smart Toolkit Feedback")
            }
            // If no installed app handles the mailto intent, startActivity throws; the catch turns
            // that into a toast, and the sheet is still dismissed.
            try {
                startActivity(emailIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "No email client found.", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.option_about).setOnClickListener {
            Toast.makeText(this, "Smart Toolkit v1.0.0. All rights reserved.", Toast.LENGTH_LONG).show()
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Sets up a two-column grid that starts empty until loadTools fills it. Turning off nested
     * scrolling makes the grid scroll with the outer NestedScrollView instead of on its own.
     * Returning true from the long-click callback means no ordinary click follows a long press.
     */
    private fun setupRecyclerView() {
        toolsAdapter = ToolsAdapter(
            emptyList(),
            onToolClick = { tool -> launchToolActivity(tool) },
            onToolLongClick = { tool ->
                toggleFavorite(tool)
                true  // consume the long-click event
            }
        )
        toolsRecyclerView.layoutManager = GridLayoutManager(this, 2)
        toolsRecyclerView.adapter = toolsAdapter
        toolsRecyclerView.isNestedScrollingEnabled = false
    }

    /**
     * The single entry point for opening a tool from the grid, search results, recents and popular
     * rows. It vibrates briefly, records usage (which also rebuilds the recents row), then maps
     * the tool id to its activity.
     */
    private fun launchToolActivity(tool: Tool) {
        // Haptic feedback
        try {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            // VibrationEffect exists only from API 26; older devices use the deprecated duration
            // overload with the same 28 ms.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createOneShot(28, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(28)
            }
        } catch (e: Exception) { /* vibration not available */ }

        // Usage is recorded before the activity starts, so the row is already current when the
        // user comes back; onResume rebuilds it again anyway.
        recordToolUsage(tool.id)
        // Ids map one-to-one to activities. A new tool needs a branch here, or it falls through to
        // the toast below.
        when (tool.id) {
            "nickname_generator" -> {
                startActivity(Intent(this, NickNameGeneratorActivity::class.java))
            }
            "storage_cleanup" -> {
                startActivity(Intent(this, StorageCleanupActivity::class.java))
            }
            "text_repeater" -> {
                startActivity(Intent(this, TextRepeaterActivity::class.java))
            }
            "banglish_converter" -> {
                startActivity(Intent(this, BanglishConverterActivity::class.java))
            }
            "pdf_merge_split" -> {
                startActivity(Intent(this, PdfMergeSplitActivity::class.java))
            }
            "age_calculator" -> {
                startActivity(Intent(this, AgeCalculatorActivity::class.java))
            }
            "speaker_cleaner" -> {
                startActivity(Intent(this, SpeakerCleanerActivity::class.java))
            }
            "image_to_text" -> {
                startActivity(Intent(this, ImageToTextActivity::class.java))
            }
            "image_ratio" -> {
                startActivity(Intent(this, ImageRatioChangerActivity::class.java))
            }
            "battery_info" -> {
                startActivity(Intent(this, BatteryInfoActivity::class.java))
            }
            "snake_game" -> {
                startActivity(Intent(this, SnakeGameActivity::class.java))
            }
            "device_info" -> {
                startActivity(Intent(this, DeviceInfoActivity::class.java))
            }
            "todo_list" -> {
                startActivity(Intent(this, TodoListActivity::class.java))
            }
            "love_test" -> {
                startActivity(Intent(this, LoveTestActivity::class.java))
            }
            "emoticons_library" -> {
                startActivity(Intent(this, EmoticonsLibraryActivity::class.java))
            }
            "emoji_directory" -> {
                startActivity(Intent(this, EmojiDirectoryActivity::class.java))
            }
            "flashlight" -> {
                startActivity(Intent(this, FlashlightActivity::class.java))
            }
            "calculator" -> {
                startActivity(Intent(this, CalculatorActivity::class.java))
            }
            "magnifying_glass" -> {
                startActivity(Intent(this, MagnifyingGlassActivity::class.java))
            }
            "image_converter" -> {
                startActivity(Intent(this, ImageFormatConverterActivity::class.java))
            }
            "text_to_speech" -> {
                startActivity(Intent(this, TextToSpeechActivity::class.java))
            }
            "qr_scanner" -> {
                startActivity(Intent(this, QrScannerActivity::class.java))
            }
            "currency_converter" -> {
                startActivity(Intent(this, CurrencyConverterActivity::class.java))
            }
            "unit_converter" -> {
                startActivity(Intent(this, UnitConverterActivity::class.java))
            }
            "bangla_calendar" -> {
                startActivity(Intent(this, BanglaCalendarActivity::class.java))
            }
            "pdf_to_word" -> {
                startActivity(Intent(this, PdfToWordActivity::class.java))
            }
            "collage_maker" -> {
                startActivity(Intent(this, CollageMakerActivity::class.java))
            }
            "calendar" -> {
                startActivity(Intent(this, CalendarActivity::class.java))
            }
            "bangla_caption" -> {
                startActivity(Intent(this, BanglaCaptionActivity::class.java))
            }
            "password_generator" -> {
                startActivity(Intent(this, PasswordGeneratorActivity::class.java))
            }
            "morse_code" -> {
                startActivity(Intent(this, MorseCodeActivity::class.java))
            }
            "digital_time" -> {
                startActivity(Intent(this, DigitalClockActivity::class.java))
            }
            "analog_time" -> {
                startActivity(Intent(this, AnalogClockActivity::class.java))
            }
            "ram_info" -> {
                startActivity(Intent(this, RamInfoActivity::class.java))
            }
            "discount" -> {
                startActivity(Intent(this, DiscountCalculatorActivity::class.java))
            }
            "cpu_info" -> {
                startActivity(Intent(this, CpuInfoActivity::class.java))
            }
            "interest" -> {
                startActivity(Intent(this, InterestCalculatorActivity::class.java))
            }
            "photo_watermark" -> {
                startActivity(Intent(this, PhotoWatermarkActivity::class.java))
            }
            "bmi_calculator" -> {
                startActivity(Intent(this, BmiCalculatorActivity::class.java))
            }
            "word_to_pdf" -> {
                startActivity(Intent(this, WordToPdfActivity::class.java))
            }
            "image_to_pdf" -> {
                startActivity(Intent(this, ImageToPdfActivity::class.java))
            }
            "tic_tac_toe" -> {
                startActivity(Intent(this, TicTacToeMenuActivity::class.java))
            }
            "storage_info" -> {
                startActivity(Intent(this, StorageInfoActivity::class.java))
            }
            "compass" -> {
                startActivity(Intent(this, CompassActivity::class.java))
            }
            "game_2048" -> {
                startActivity(Intent(this, Game2048Activity::class.java))
            }
            "pedometer" -> {
                startActivity(Intent(this, PedometerActivity::class.java))
            }
            "text_to_emoji" -> {
                startActivity(Intent(this, TextToEmojiActivity::class.java))
            }
            "emoji_kitchen" -> {
                startActivity(Intent(this, EmojiKitchenActivity::class.java))
            }
            "wifi_analyzer" -> {
                startActivity(Intent(this, WifiAnalyzerActivity::class.java))
            }
            "leap_year" -> {
                startActivity(Intent(this, LeapYearActivity::class.java))
            }
            "fuel_calculator" -> {
                startActivity(Intent(this, FuelCalculatorActivity::class.java))
            }
            "stopwatch" -> {
                startActivity(Intent(this, StopwatchActivity::class.java))
            }
            "quick_note" -> {
                startActivity(Intent(this, QuickNoteActivity::class.java))
            }
            "qr_generator" -> {
                startActivity(Intent(this, QrGeneratorActivity::class.java))
            }
            "heart_rate" -> {
                startActivity(Intent(this, HeartRateActivity::class.java))
            }
            "water_sort" -> {
                startActivity(Intent(this, WaterSortActivity::class.java))
            }
            "internet_speed" -> {
                startActivity(Intent(this, InternetSpeedActivity::class.java))
            }
            "voice_recorder" -> {
                startActivity(Intent(this, VoiceRecorderActivity::class.java))
            }
            "metal_detector" -> {
                startActivity(Intent(this, MetalDetectorActivity::class.java))
            }
            else -> {
                // Fallback for ids without a branch. Usage was already recorded above, so such
                // tools still show up in recents.
                Toast.makeText(this, "${tool.name} (Static Preview)", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hour buckets: 0–11 morning, 12–16 afternoon, 17–20 evening and 21–23 night, so 16:59 is
     * still afternoon and 21:00 is night. It is called only from onCreate, so the label does not
     * change if the screen stays open across a boundary.
     */
    private fun updateGreeting() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val greeting = when (hour) {
            in 0..11 -> "Good Morning,"
            in 12..16 -> "Good Afternoon,"
            in 17..20 -> "Good Evening,"
            else -> "Good Night,"
        }
        findViewById<TextView>(R.id.tv_greeting_label)?.text = greeting
    }

    // ─── Header Decoration Animations ─────────────────────────────

    private fun startHeaderBubbleAnimations() {
        // Float animation: each bubble floats up/down with a different period and phase
        // Durations and delays are in milliseconds and amplitudes in dp. Different periods keep
        // the bubbles from moving in step.
        val configs = listOf(
            BubbleConfig(R.id.v_header_bubble_1, 3200L, 18f, 0L),
            BubbleConfig(R.id.v_header_bubble_2, 2600L, 14f, 400L),
            BubbleConfig(R.id.v_header_bubble_3, 3800L, 20f, 700L),
            BubbleConfig(R.id.v_header_bubble_4, 2200L, 10f, 200L)
        )
        // Amplitudes are converted from dp, so 18 dp at density 3 is 54 px of travel each way.
        val density = resources.displayMetrics.density
        for (cfg in configs) {
            // Bubbles missing from the layout are skipped.
            val bubble = findViewById<View>(cfg.viewId) ?: continue
            val amp = cfg.amplitudeDp * density
            // Float up/down
            val floatAnim = ValueAnimator.ofFloat(0f, Math.PI.toFloat() * 2f).apply {
                duration = cfg.duration
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                startDelay = cfg.delay
                // Progress runs linearly from 0 to 2π and goes through sin, giving a smooth
                // up-and-down cycle. There is no jump at the repeat point because sin(0) equals
                // sin(2π).
                addUpdateListener { anim ->
                    val phase = anim.animatedValue as Float
                    bubble.translationY = sin(phase) * amp
                }
            }
            // Scale breathe: pulse between 0.92 and 1.08
            val scaleAnim = ValueAnimator.ofFloat(0f, Math.PI.toFloat() * 2f).apply {
                // The scale cycle is 1.3 times longer than the float cycle (3200 ms becomes 4160
                // ms), so size and position drift out of step.
                duration = (cfg.duration * 1.3).toLong()
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                startDelay = cfg.delay + 100L
                addUpdateListener { anim ->
                    val phase = anim.animatedValue as Float
                    // Both axes share one factor, so each bubble keeps its shape while it grows
                    // and shrinks.
                    val s = 1f + sin(phase) * 0.08f
                    bubble.scaleX = s
                    bubble.scaleY = s
                }
            }
            floatAnim.start()
            scaleAnim.start()
        }
    }

    // ─── Touch Press Animation Helper ───────────────────────────────

    private fun addPressAnimation(view: View) {
        // Shrinks the view to 93% on touch down and restores it on up. Handling cancel as well
        // means a finger that slides off the view still restores full size.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    v.animate().scaleX(0.93f).scaleY(0.93f).setDuration(100).start()
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                }
            }
            false // pass through so onClick still fires
        }
    }

    /**
     * Quick actions get the press effect first. Its touch listener returns false, so the click
     * listeners set next still run.
     */
    private fun setupQuickActions() {
        addPressAnimation(qaFavorites)
        addPressAnimation(qaRecent)
        addPressAnimation(qaPopular)
        addPressAnimation(qaMore)
        qaFavorites.setOnClickListener {
            startActivity(Intent(this, com.quanevo.FavoritesActivity::class.java))
        }
        qaRecent.setOnClickListener {
            startActivity(Intent(this, com.quanevo.HistoryActivity::class.java))
        }
        qaPopular.setOnClickListener {
            // Scroll to the popular tools section
            val popularSection = findViewById<View>(R.id.section_popular_tools_header) ?: return@setOnClickListener
            scrollToView(popularSection)
        }
        qaMore.setOnClickListener {
            startActivity(Intent(this, com.quanevo.AllToolsActivity::class.java))
        }

        // Wire "View All" links
        findViewById<View>(R.id.tv_recent_view_all)?.setOnClickListener {
            startActivity(Intent(this, com.quanevo.HistoryActivity::class.java))
        }
        findViewById<View>(R.id.tv_popular_view_all)?.setOnClickListener {
            startActivity(Intent(this, com.quanevo.AllToolsActivity::class.java))
        }
    }

    private fun setupBottomNavigation() {
        // Home resets this screen in place. Clearing the search text fires the TextWatcher, which
        // shows the dashboard again, and filterByCategory("All") restores the full grid and clears
        // the text once more. The scroll is posted so it runs after the layout changes those calls
        // cause.
        navHome.setOnClickListener {
            // Already on home screen — just reset and scroll to top
            selectBottomNavTab("home")
            searchEditText.text.clear()
            filterByCategory("All")
            // Smooth scroll main scroll view to top
            findViewById<NestedScrollView>(R.id.nested_scroll_view)?.post {
                findViewById<NestedScrollView>(R.id.nested_scroll_view)?.smoothScrollTo(0, 0)
            }
        }
        // The other tabs open separate activities and leave Home highlighted on this screen.
        navCategories.setOnClickListener {
            startActivity(Intent(this, com.quanevo.AllToolsActivity::class.java))
        }
        navFavorites.setOnClickListener {
            startActivity(Intent(this, com.quanevo.FavoritesActivity::class.java))
        }
        navHistory.setOnClickListener {
            startActivity(Intent(this, com.quanevo.HistoryActivity::class.java))
        }
        navSettings.setOnClickListener {
            startActivity(Intent(this, com.quanevo.SettingsActivity::class.java))
        }
    }

    /**
     * Resets all five tabs to inactive, then styles only the one named. An unknown name leaves
     * every tab inactive with no pill. Scales are snapped back to 1 before the active icon
     * animates to 1.15, so repeated calls start from a known size.
     */
    private fun selectBottomNavTab(tabName: String) {
        val colorActive = Color.parseColor("#3B82F6")
        val colorInactive = Color.parseColor("#94A3B8")

        // ── 1. Kill ALL existing pill backgrounds instantly (no animation needed for bg) ──
        pillNavHome.setBackgroundColor(Color.TRANSPARENT)
        pillNavCategories.setBackgroundColor(Color.TRANSPARENT)
        pillNavFavorites.setBackgroundColor(Color.TRANSPARENT)
        pillNavHistory.setBackgroundColor(Color.TRANSPARENT)
        pillNavSettings.setBackgroundColor(Color.TRANSPARENT)

        // ── 2. Reset ALL icon scales and tints to inactive state ──────────
        ivNavHome.scaleX = 1f; ivNavHome.scaleY = 1f
        ivNavCategories.scaleX = 1f; ivNavCategories.scaleY = 1f
        ivNavFavorites.scaleX = 1f; ivNavFavorites.scaleY = 1f
        ivNavHistory.scaleX = 1f; ivNavHistory.scaleY = 1f
        ivNavSettings.scaleX = 1f; ivNavSettings.scaleY = 1f

        ivNavHome.imageTintList = android.content.res.ColorStateList.valueOf(colorInactive)
        tvNavHome.setTextColor(colorInactive)
        ivNavCategories.imageTintList = android.content.res.ColorStateList.valueOf(colorInactive)
        tvNavCategories.setTextColor(colorInactive)
        ivNavFavorites.imageTintList = android.content.res.ColorStateList.valueOf(colorInactive)
        tvNavFavorites.setTextColor(colorInactive)
        ivNavHistory.imageTintList = android.content.res.ColorStateList.valueOf(colorInactive)
        tvNavHistory.setTextColor(colorInactive)
        ivNavSettings.imageTintList = android.content.res.ColorStateList.valueOf(colorInactive)
        tvNavSettings.setTextColor(colorInactive)

        // ── 3. Turn on ONLY the selected tab ─────────────────────────────
        val selectedPill: View? = when (tabName) {
            "home"       -> { ivNavHome.imageTintList = android.content.res.ColorStateList.valueOf(colorActive)
                               tvNavHome.setTextColor(colorActive)
                               ivNavHome.animate().scaleX(1.15f).scaleY(1.15f).setDuration(250).start()
                               pillNavHome }
            "categories" -> { ivNavCategories.imageTintList = android.content.res.ColorStateList.valueOf(colorActive)
                               tvNavCategories.setTextColor(colorActive)
                               ivNavCategories.animate().scaleX(1.15f).scaleY(1.15f).setDuration(250).start()
                               pillNavCategories }
            "favorites"  -> { ivNavFavorites.imageTintList = android.content.res.ColorStateList.valueOf(colorActive)
                               tvNavFavorites.setTextColor(colorActive)
                               ivNavFavorites.animate().scaleX(1.15f).scaleY(1.15f).setDuration(250).start()
                               pillNavFavorites }
            "history"    -> { ivNavHistory.imageTintList = android.content.res.ColorStateList.valueOf(colorActive)
                               tvNavHistory.setTextColor(colorActive)
                               ivNavHistory.animate().scaleX(1.15f).scaleY(1.15f).setDuration(250).start()
                               pillNavHistory }
            "settings"   -> { ivNavSettings.imageTintList = android.content.res.ColorStateList.valueOf(colorActive)
                               tvNavSettings.setTextColor(colorActive)
                               ivNavSettings.animate().scaleX(1.15f).scaleY(1.15f).setDuration(250).start()
                               pillNavSettings }
            else -> null
        }
        // Only the selected pill gets the drawable; the others were cleared to transparent above.
        selectedPill?.setBackgroundResource(R.drawable.nav_active_pill_bg)
    }

    private fun setupExtraShortcuts() {
        btnVoiceSearch.setOnClickListener {
            Toast.makeText(this, "Voice Search coming soon!", Toast.LENGTH_SHORT).show()
        }
        btnQrScannerShortcut.setOnClickListener {
            startActivity(Intent(this, QrScannerActivity::class.java))
        }
        btnNotification.setOnClickListener {
            startActivity(Intent(this, NotificationActivity::class.java))
        }
        // The profile button opens the same SettingsActivity as the Settings tab.
        btnProfile.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    // ——— Recently Used Tools Logic ——————————————————————————

    private fun recordToolUsage(toolId: String) {
        // Recents are stored as one comma-joined id string, newest first. For example, with
        // "a,b,c" stored, using b gives "b,a,c", and a ninth distinct id pushes out the oldest.
        // Ids therefore must not contain commas.
        val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
        // An empty stored string splits into a single empty element, which the filter drops.
        val list = prefs.getString("recently_used_list", "")
            ?.split(",")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
        list.remove(toolId)         // remove if already present
        list.add(0, toolId)         // add to front
        val trimmed = list.take(8)  // keep the 8 most recent
        prefs.edit().putString("recently_used_list", trimmed.joinToString(",")).apply()
        // Save usage timestamp for "X min/hours ago" display
        getSharedPreferences("recently_used_timestamps", MODE_PRIVATE).edit()
            .putLong(toolId, System.currentTimeMillis()).apply()
        // Redraws the row immediately from the list just written.
        updateRecentlyUsedRow()
    }

    /**
     * Ids that no longer match any tool in allTools are dropped by mapNotNull. Stale entries
     * disappear from the row but are not removed from storage. Before loadTools runs, allTools is
     * empty, so the row shows its empty state.
     */
    private fun updateRecentlyUsedRow() {
        val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
        val ids = prefs.getString("recently_used_list", "")
            ?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        val usedTools = ids.mapNotNull { id ->
            allTools.firstOrNull { it.id == id }
        }
        populateRecentlyUsedRow(layoutRecentlyUsed, usedTools)
    }

    private fun populateRecentlyUsedRow(container: LinearLayout, tools: List<Tool>) {
        // Rebuilds the row from scratch on every call. With no tools, the empty card is shown and
        // the scroll container hidden; otherwise the reverse. Both are looked up as nullable, so a
        // layout missing either one is tolerated.
        container.removeAllViews()
        val emptyCard = findViewById<View>(R.id.card_recently_used_empty)
        val scrollView = findViewById<View>(R.id.scroll_recently_used)

        if (tools.isEmpty()) {
            emptyCard?.visibility = View.VISIBLE
            scrollView?.visibility = View.GONE
        } else {
            emptyCard?.visibility = View.GONE
            scrollView?.visibility = View.VISIBLE
            val inflater = LayoutInflater.from(this)
            val timestamps = getSharedPreferences("recently_used_timestamps", MODE_PRIVATE)

            // Light backgrounds keyed by exact category string. Any other category gets the same
            // tint as Utility.
            val categoryColors = mapOf(
                "Time & Date"     to "#FEF3C7",
                "Calculator"      to "#DCFCE7",
                "Utility"         to "#EEF2FF",
                "Text & Language" to "#FEE2E2",
                "Games"           to "#F3E8FF",
                "Device Info"     to "#DBEAFE",
                "Other"           to "#F1F5F9"
            )

            tools.forEach { tool ->
                val view = inflater.inflate(R.layout.item_recently_used, container, false)
                val iconView     = view.findViewById<ImageView>(R.id.iv_tool_icon)
                val nameView     = view.findViewById<TextView>(R.id.tv_tool_name)
                val timeView     = view.findViewById<TextView>(R.id.tv_tool_time)
                val iconCard     = view.findViewById<MaterialCardView>(R.id.card_icon_bg)

                iconView.setImageResource(tool.iconId)
                nameView.text = tool.name

                // Category-based background tint
                val bgColor = categoryColors[tool.category] ?: "#EEF2FF"
                // parseColor throws on a malformed string, and the catch then leaves the card's
                // layout colour.
                try { iconCard?.setCardBackgroundColor(Color.parseColor(bgColor)) } catch (_: Exception) {}

                // Real time ago
                val ts = timestamps.getLong(tool.id, 0L)
                // A timestamp of 0 means none was saved for this id. Otherwise whole units are
                // truncated: 150 minutes gives "2 hours ago", 60 to 119 minutes gives "1 hour
                // ago", and 49 hours gives "2 days ago". A timestamp in the future makes diff
                // negative, which lands in "Just now".
                timeView?.text = when {
                    ts == 0L -> "Recently"
                    else -> {
                        val diff = System.currentTimeMillis() - ts
                        val mins = (diff / 1000 / 60).toInt()
                        val hrs  = mins / 60
                        val days = hrs / 24
                        when {
                            mins < 1   -> "Just now"
                            mins < 60  -> "$mins min ago"
                            hrs < 24   -> "$hrs hour${if (hrs > 1) "s" else ""} ago"
                            else       -> "$days day${if (days > 1) "s" else ""} ago"
                        }
                    }
                }

                // Press animation
                view.setOnTouchListener { v, ev ->
                    when (ev.action) {
                        // The same press effect as addPressAnimation, slightly lighter and faster.
                        // Returning false below keeps click and long click working.
                        android.view.MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).start()
                        android.view.MotionEvent.ACTION_UP,
                        android.view.MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    }
                    false
                }

                view.setOnClickListener { launchToolActivity(tool) }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                view.setOnLongClickListener { toggleFavorite(tool); true }
                container.addView(view)
            }
        }
    }

    // ——— Popular Tools Logic ——————————————————————————————

    private fun updatePopularToolsRow() {
        // A fixed list in display order. Ids missing from allTools are skipped, and if all of them
        // are missing the row shows its placeholder text.
        val popularIds = listOf("qr_scanner", "calculator", "flashlight", "age_calculator", "device_info")
        val popularTools = popularIds.mapNotNull { id ->
            allTools.find { it.id == id }
        }
        populateToolCircleRow(layoutPopularTools, popularTools)
    }

    private fun populateToolCircleRow(container: LinearLayout, tools: List<Tool>) {
        container.removeAllViews()
        // An empty list gets a plain TextView placeholder whose padding is raw pixels, not dp.
        if (tools.isEmpty()) {
            val tv = TextView(this).apply {
                text = "No tools yet"
                textSize = 12f
                setTextColor(Color.parseColor("#94A3B8"))
                setPadding(24, 24, 24, 24)
            }
            container.addView(tv)
        } else {
            // Card descriptions for each tool
            val descriptions = mapOf(
                "qr_scanner" to "Scan & Read",
                "calculator" to "Math Tools",
                "flashlight" to "Torch Light",
                "age_calculator" to "Age & Date",
                "device_info" to "Phone Info"
            )
            val inflater = android.view.LayoutInflater.from(this)
            tools.forEach { tool ->
                val cardView = inflater.inflate(R.layout.item_tool_circle, container, false)
                val iconView = cardView.findViewById<ImageView>(R.id.iv_tool_icon)
                val nameView = cardView.findViewById<TextView>(R.id.tv_tool_name)
                val descView = cardView.findViewById<TextView>(R.id.tv_tool_desc)

                iconView.setImageResource(tool.iconId)
                nameView.text = tool.name
                // The subtitle comes from the map by tool id and falls back to the tool's category
                // for any other tool.
                descView?.text = descriptions[tool.id] ?: tool.category

                // Press animation
                cardView.setOnTouchListener { v, event ->
                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                        }
                        android.view.MotionEvent.ACTION_UP,
                        android.view.MotionEvent.ACTION_CANCEL -> {
                            v.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                        }
                    }
                    false
                }
                cardView.setOnClickListener {
                    launchToolActivity(tool)
                }
                cardView.setOnLongClickListener {
                    toggleFavorite(tool)
                    true
                }
                container.addView(cardView)
            }
        }
    }

    /**
     * Adds/removes a tool from SharedPreferences favorites set and notifies adapters.
     * Triggered by long-press on the tools grid, search results, Recently Used and Popular rows.
     */
    private fun toggleFavorite(tool: Tool) {
        val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
        // Copied into a new mutable set before editing, so the instance returned by
        // SharedPreferences is not changed in place and the edited copy is what gets written.
        val favSet = prefs.getStringSet("favorites_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        if (favSet.contains(tool.id)) {
            favSet.remove(tool.id)
            Toast.makeText(this, "${tool.name} removed from favorites", Toast.LENGTH_SHORT).show()
        } else {
            favSet.add(tool.id)
            Toast.makeText(this, "${tool.name} added to favorites", Toast.LENGTH_SHORT).show()
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // filterToFavorites below already sees the new set.
        prefs.edit().putStringSet("favorites_set", favSet).apply()
        // Refresh dashboard adapter
        toolsAdapter.notifyDataSetChanged()
        // Update search adapter too
        searchResultsAdapter?.notifyDataSetChanged()
        // If currently in "Favorites" category, refresh the list
        if (currentCategory == "Favorites") filterToFavorites()
    }

    /**
     * Shows only the user-saved favorite tools in the main grid.
     */
    private fun filterToFavorites() {
        currentCategory = "Favorites"
        val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
        val favIds = prefs.getStringSet("favorites_set", emptySet()) ?: emptySet()
        // Filtering allTools keeps catalogue order, not the order in which favorites were added.
        val filtered = allTools.filter { favIds.contains(it.id) }
        toolsAdapter.updateList(filtered)
        // An empty string matches no chip key, so every category chip is shown as unselected.
        updateCategoryButtonStates("")
    }

    /**
     * Scrolls the main NestedScrollView so the given view is at the top.
     */
    private fun scrollToView(targetView: View) {
        // Posted so it runs after pending layout. top is the view's offset inside its direct
        // parent, which equals a scroll position only when that parent starts at the top of the
        // scroll content.
        findViewById<NestedScrollView>(R.id.nested_scroll_view)?.post {
            val scrollY = targetView.top
            findViewById<NestedScrollView>(R.id.nested_scroll_view)?.smoothScrollTo(0, scrollY)
        }
    }


    private fun setupSearch() {
        // Search has its own adapter and RecyclerView, and swaps out the whole dashboard while a
        // query is active instead of filtering the main grid.
        searchResultsAdapter = ToolsAdapter(
            emptyList(),
            onToolClick = { tool -> launchToolActivity(tool) },
            onToolLongClick = { tool ->
                toggleFavorite(tool)
                true
            }
        )
        searchResultsRecyclerView.layoutManager = GridLayoutManager(this, 2)
        searchResultsRecyclerView.adapter = searchResultsAdapter
        searchResultsRecyclerView.isNestedScrollingEnabled = false

        // Make sure the search field can take focus
        searchEditText.isFocusable = true
        searchEditText.isFocusableInTouchMode = true
        // Removes any click listener so a tap just focuses the field for typing.
        searchEditText.setOnClickListener(null)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed first, so a query of only spaces counts as empty and
                // returns to the dashboard.
                val query = s.toString().trim()

                // Show/Hide Clear "X" button
                btnClearSearch.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE

                // Matching is a case-insensitive substring test on name or description across all
                // of allTools, ignoring currentCategory, so "QR" and "qr" find the same tools.
                if (query.isEmpty()) {
                    // Return to Main Dashboard Layout
                    layoutDashboardContent.visibility = View.VISIBLE
                    layoutSearchResults.visibility = View.GONE
                } else {
                    // Show custom Search Result layout
                    layoutDashboardContent.visibility = View.GONE
                    layoutSearchResults.visibility = View.VISIBLE

                    // Filter items
                    val filteredList = allTools.filter { tool ->
                        tool.name.contains(query, ignoreCase = true) ||
                        tool.description.contains(query, ignoreCase = true)
                    }

                    // Update RecyclerView
                    searchResultsAdapter?.updateList(filteredList)

                    // Toggle Empty state graphic
                    if (filteredList.isEmpty()) {
                        searchResultsRecyclerView.visibility = View.GONE
                        searchResultsEmptyState.visibility = View.VISIBLE
                    } else {
                        searchResultsRecyclerView.visibility = View.VISIBLE
                        searchResultsEmptyState.visibility = View.GONE
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clear text when "X" clicked
        btnClearSearch.setOnClickListener {
            // Clearing the text fires onTextChanged with an empty query, which hides this button
            // and restores the dashboard.
            searchEditText.text.clear()
        }
    }

    /**
     * Category chips open AllToolsActivity with the chosen name instead of filtering this screen's
     * grid. The strings are the same category names used as keys in updateCategoryButtonStates and
     * the recents colour map.
     */
    private fun setupCategoryButtons() {
        btnCategoryAll.setOnClickListener { launchAllToolsWithCategory("All") }
        btnCategoryTimeDate.setOnClickListener { launchAllToolsWithCategory("Time & Date") }
        btnCategoryCalculator.setOnClickListener { launchAllToolsWithCategory("Calculator") }
        btnCategoryUtility.setOnClickListener { launchAllToolsWithCategory("Utility") }
        btnCategoryTextLanguage.setOnClickListener { launchAllToolsWithCategory("Text & Language") }
        btnCategoryGames.setOnClickListener { launchAllToolsWithCategory("Games") }
        btnCategoryDeviceInfo.setOnClickListener { launchAllToolsWithCategory("Device Info") }
        btnCategoryOther.setOnClickListener { launchAllToolsWithCategory("Other") }
    }

    private fun launchAllToolsWithCategory(category: String) {
        val intent = Intent(this, com.quanevo.AllToolsActivity::class.java).apply {
            putExtra("selected_category", category)
        }
        startActivity(intent)
    }

    /**
     * Depends on toolsAdapter from setupRecyclerView and the row containers from initViews;
     * onCreate calls it after both.
     */
    private fun loadTools() {
        allTools = ToolProvider.getTools()
        toolsAdapter.updateList(allTools)
        
        // Populate the Popular Tools and Recently Used rows
        updatePopularToolsRow()
        updateRecentlyUsedRow()
    }

    /**
     * Combines the current category with a text query. It first narrows by currentCategory,
     * reading favorites live for "Favorites", then applies the same case-insensitive
     * name-or-description match as search. An empty query returns the category list unchanged.
     */
    private fun filterTools(query: String) {
        val list = when (currentCategory) {
            "All" -> allTools
            "Favorites" -> {
                // Read live from SharedPreferences
                val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
                val favIds = prefs.getStringSet("favorites_set", emptySet()) ?: emptySet()
                allTools.filter { favIds.contains(it.id) }
            }
            else -> allTools.filter { it.category == currentCategory }
        }
        val filteredList = if (query.isEmpty()) {
            list
        } else {
            list.filter { 
                it.name.contains(query, ignoreCase = true) || 
                it.description.contains(query, ignoreCase = true) 
            }
        }
        toolsAdapter.updateList(filteredList)
    }

    /**
     * Clearing the search text here fires the TextWatcher, which shows the dashboard again if a
     * search was open, before the grid list and chip styles are updated.
     */
    private fun filterByCategory(category: String) {
        currentCategory = category
        searchEditText.text.clear()
        val filteredList = if (category == "All") {
            allTools
        } else {
            allTools.filter { it.category == category }
        }
        toolsAdapter.updateList(filteredList)
        updateCategoryButtonStates(category)
    }

    /**
     * Finds each chip's card, icon and label inside its button view by id, then styles the chip
     * whose key equals selectedCategory as active and all others as inactive. A value matching no
     * key, such as "" or "Favorites", leaves every chip inactive.
     */
    private fun updateCategoryButtonStates(selectedCategory: String) {
        val views = mapOf(
            "All" to CategoryViewData(btnCategoryAll, R.id.card_category_all, R.id.iv_category_all, R.id.tv_category_all),
            "Time & Date" to CategoryViewData(btnCategoryTimeDate, R.id.card_category_time_date, R.id.iv_category_time_date, R.id.tv_category_time_date),
            "Calculator" to CategoryViewData(btnCategoryCalculator, R.id.card_category_calculator, R.id.iv_category_calculator, R.id.tv_category_calculator),
            "Utility" to CategoryViewData(btnCategoryUtility, R.id.card_category_utility, R.id.iv_category_utility, R.id.tv_category_utility),
            "Text & Language" to CategoryViewData(btnCategoryTextLanguage, R.id.card_category_text_language, R.id.iv_category_text_language, R.id.tv_category_text_language),
            "Games" to CategoryViewData(btnCategoryGames, R.id.card_category_games, R.id.iv_category_games, R.id.tv_category_games),
            "Device Info" to CategoryViewData(btnCategoryDeviceInfo, R.id.card_category_device_info, R.id.iv_category_device_info, R.id.tv_category_device_info),
            "Other" to CategoryViewData(btnCategoryOther, R.id.card_category_other, R.id.iv_category_other, R.id.tv_category_other)
        )

        val activeTextColor = Color.parseColor("#4F46E5") // Deep Indigo Action Color
        val activeIconTintColor = Color.parseColor("#FFFFFF") // White Foreground
        val inactiveTextColor = Color.parseColor("#64748B") // Sophisticated Slate
        val inactiveBorderColor = Color.parseColor("#E2E8F0")

        views.forEach { (key, vData) ->
            val card = vData.parentView.findViewById<MaterialCardView>(vData.cardId)
            val iv = vData.parentView.findViewById<ImageView>(vData.imageId)
            val tv = vData.parentView.findViewById<TextView>(vData.textId)

            if (key == selectedCategory) {
                // Modern gradient glow style for selected state
                card.setBackgroundResource(R.drawable.category_selected_bg)
                // The card colour is made transparent so the gradient drawable set just above
                // shows through.
                card.setCardBackgroundColor(Color.TRANSPARENT)
                card.strokeWidth = 0
                card.cardElevation = dpToPx(4).toFloat()
                
                iv.imageTintList = android.content.res.ColorStateList.valueOf(activeIconTintColor)
                tv.setTextColor(activeTextColor)
            } else {
                // Inactive professional white card style
                card.setBackgroundResource(0)
                card.setCardBackgroundColor(android.content.res.ColorStateList.valueOf(Color.WHITE))
                card.strokeWidth = dpToPx(1)
                card.setStrokeColor(inactiveBorderColor)
                card.cardElevation = dpToPx(2).toFloat()
                
                // A null tint restores the icon's own colours after the white active tint.
                iv.imageTintList = null
                tv.setTextColor(inactiveTextColor)
            }
        }
    }

    /**
     * Truncates toward zero, so 4 dp at density 2.75 is 11 px and 1 dp at density 0.75 is 0 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Time of the last back press that only showed the hint; it is 0 until the first press.
     */
    private var backPressedTime: Long = 0
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Exits only when this press comes within 2000 ms of the previous hint press. The first
        // press, or one after a longer gap, shows a hint toast and restarts the window from now.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
            // Returns before the timestamp update because the activity is already finishing.
            return
        } else {
            Toast.makeText(baseContext, "Exit \u09b9\u09a4\u09c7 \u0986\u09ac\u09be\u09b0 \u09ac\u09cd\u09af\u09be\u0995 \u09ac\u09be\u099f\u09a8\u09c7 \u099a\u09be\u09aa\u09c1\u09a8", Toast.LENGTH_SHORT).show()
        }
        backPressedTime = System.currentTimeMillis()
    }

    private fun checkBatteryOptimization() {
        // The as? cast makes the method return early if the power service cannot be obtained as a
        // PowerManager.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        val packageName = packageName
        // Prompts only when the app is not already exempt and the one-time flag in battery_prefs
        // is still true; it defaults to true on first run.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val prefs = getSharedPreferences("battery_prefs", Context.MODE_PRIVATE)
            val shouldAsk = prefs.getBoolean("should_ask_battery_opt", true)
            
            if (shouldAsk) {
                showBatteryOptimizationDialog()
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so it closes only through one of the
     * two buttons. Both buttons set should_ask_battery_opt to false, so the dialog appears at most
     * once unless that preference is reset.
     */
    private fun showBatteryOptimizationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enable Auto Background Start")
        builder.setMessage("\u09aa\u09cd\u09af\u09be\u09a1\u09cb\u09ae\u09bf\u099f\u09be\u09b0 \u098f\u09ac\u0982 \u0985\u09a8\u09cd\u09af\u09be\u09a8\u09cd\u09af \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8\u09c0\u09df \u09ab\u09bf\u099a\u09be\u09b0 \u09ac\u09cd\u09af\u09be\u0995\u0997\u09cd\u09b0\u09be\u0989\u09a8\u09cd\u09a1\u09c7 \u09a8\u09bf\u09b0\u09ac\u09bf\u099a\u09cd\u099b\u09bf\u09a8\u09cd\u09a8\u09ad\u09be\u09ac\u09c7 \u099a\u09be\u09b2\u09c1 \u09b0\u09be\u0996\u09a4\u09c7 \u098f\u09ac\u0982 \u0985\u09cd\u09af\u09be\u09aa \u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09b2\u09c7\u0993 \u09b8\u099a\u09b2 \u09b0\u09be\u0996\u09a4\u09c7 \u09ac\u09cd\u09af\u09be\u099f\u09be\u09b0\u09bf\u09b0 \u0985\u09aa\u09cd\u099f\u09bf\u09ae\u09be\u0987\u099c\u09c7\u09b6\u09a8 \u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09c1\u09a8\u0964")
        builder.setPositiveButton("Allow (\u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09bf\u09a8)") { dialog, _ ->
            dialog.dismiss()
            val intent = Intent().apply {
                // Opens the system prompt for this package's exemption. If the intent cannot be
                // resolved, only a toast appears, and the flag is still written below.
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:$packageName")
            }
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Unable to open battery settings", Toast.LENGTH_SHORT).show()
            }
            // Save preference to not ask again
            getSharedPreferences("battery_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("should_ask_battery_opt", false)
                .apply()
        }
        builder.setNegativeButton("Later (\u09aa\u09b0\u09c7)") { dialog, _ ->
            dialog.dismiss()
            // Save preference to not ask again even if canceled
            getSharedPreferences("battery_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("should_ask_battery_opt", false)
                .apply()
        }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Ids of the card, icon and label inside one category button, each resolved with findViewById
     * on parentView.
     */
    private data class CategoryViewData(val parentView: View, val cardId: Int, val imageId: Int, val textId: Int)

    /**
     * Timing for one bubble: duration is one float cycle in ms, amplitudeDp is the peak offset in
     * dp, and delay is the start offset in ms.
     */
    private data class BubbleConfig(val viewId: Int, val duration: Long, val amplitudeDp: Float, val delay: Long)

}
