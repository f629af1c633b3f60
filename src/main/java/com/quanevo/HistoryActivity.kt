/*
 * Shows the user's recently used tools as a two-column grid, read from a comma-separated id string
 * in SharedPreferences and matched against the full catalogue from ToolProvider. Tapping a tool
 * moves it to the front of that stored list, refreshes the grid and opens the tool's screen.
 * Long-pressing a tool toggles it in a separate favorites set. A clear action wipes the stored
 * list after confirmation. onCreate must load the catalogue, find the views and build the adapter
 * before loadHistory runs, because loadHistory reads all three.
 */
package com.quanevo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HistoryActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnClearHistory: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmptyState: View
    
    private lateinit var adapter: ToolsAdapter

    /**
     * Every stored history id is resolved against this catalogue, and ids with no matching tool
     * are skipped.
     */
    private var allTools: List<Tool> = emptyList()
    /**
     * Reused across calls: loadHistory clears and refills it in stored order, most recent first.
     * The clear-history guard reads it to decide whether there is anything to clear.
     */
    private val historyTools = mutableListOf<Tool>()

    /**
     * Order matters here: the adapter is a lateinit field that loadHistory passes data to, so
     * calling loadHistory before setupRecyclerView would throw. makeImmersive runs before
     * setContentView and needs only the window, which exists after super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeImmersive()
        setContentView(R.layout.activity_history)

        // 1. Initialize tools list
        allTools = ToolProvider.getTools()

        // 2. Initialize views
        initViews()

        // 3. Set up listeners
        setupListeners()

        // 4. Set up RecyclerView
        setupRecyclerView()

        // 5. Load history
        loadHistory()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnClearHistory = findViewById(R.id.btn_clear_history)
        recyclerView = findViewById(R.id.history_recycler_view)
        layoutEmptyState = findViewById(R.id.layout_empty_state)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Checks the in-memory list from the last loadHistory, not the stored string. When the
        // list is empty, loadHistory also hides this button, so the toast covers any click that
        // still arrives.
        btnClearHistory.setOnClickListener {
            if (historyTools.isEmpty()) {
                Toast.makeText(this, "History is already empty", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showClearHistoryDialog()
        }
    }

    /**
     * Starts empty and is filled by loadHistory. The long-click lambda returns true so the long
     * press counts as handled after the favorite toggle.
     */
    private fun setupRecyclerView() {
        adapter = ToolsAdapter(
            tools = emptyList(),
            onToolClick = { tool -> launchToolActivity(tool) },
            onToolLongClick = { tool -> 
                toggleFavorite(tool)
                true
            }
        )
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = adapter
    }

    /**
     * Rebuilds the grid from storage. For example, a stored "calculator,,flashlight,xyz" splits
     * into four parts, and the filter drops the empty one. If no tool has id "xyz", historyTools
     * ends up as [calculator, flashlight]. An empty or missing value splits to a single empty
     * string and yields the empty state.
     */
    private fun loadHistory() {
        val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
        val currentListStr = prefs.getString("recently_used_list", "") ?: ""
        val ids = currentListStr.split(",").filter { it.isNotEmpty() }

        historyTools.clear()
        for (id in ids) {
            // This is a linear search over the catalogue, and the first tool whose id matches
            // wins.
            val tool = allTools.find { it.id == id }
            if (tool != null) {
                historyTools.add(tool)
            }
        }

        // In the empty branch the adapter is not given a new list. It keeps whatever it last held,
        // and the RecyclerView is hidden instead.
        if (historyTools.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmptyState.visibility = View.VISIBLE
            btnClearHistory.visibility = View.GONE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmptyState.visibility = View.GONE
            btnClearHistory.visibility = View.VISIBLE
            adapter.updateList(historyTools)
        }
    }

    private fun showClearHistoryDialog() {
        AlertDialog.Builder(this)
            .setTitle("Clear History")
            .setMessage("Are you sure you want to clear your usage history?")
            .setPositiveButton("Clear") { _, _ ->
                val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
                // SharedPreferences.apply updates the in-memory value at once and writes to disk
                // later. That lets the loadHistory call below already read the empty string and
                // switch to the empty state.
                prefs.edit().putString("recently_used_list", "").apply()
                loadHistory()
                Toast.makeText(this, "History cleared successfully", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Keeps the list in most-recent-first order with no repeats and at most 8 entries. For
     * example, stored "a,b,c" with toolId "b" becomes [a,c], then [b,a,c], and is saved as
     * "b,a,c". With 8 entries stored and a new id, the list grows to 9, and take(8) drops the
     * last, oldest id.
     */
    private fun recordToolUsage(toolId: String) {
        val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
        val currentListStr = prefs.getString("recently_used_list", "") ?: ""
        
        val currentList = currentListStr.split(",").filter { it.isNotEmpty() }.toMutableList()
        // This removes only the first occurrence. Because every write goes through this step, the
        // stored string never gains a second copy of an id.
        currentList.remove(toolId)
        currentList.add(0, toolId)
        
        val limitedList = currentList.take(8)
        
        prefs.edit()
            .putString("recently_used_list", limitedList.joinToString(","))
            .apply()
    }

    private fun launchToolActivity(tool: Tool) {
        // Recording happens before the intent is chosen, so tools with no mapped screen still
        // enter the history. The loadHistory call then re-sorts the grid while this activity stays
        // underneath the launched one.
        recordToolUsage(tool.id)
        loadHistory() // Refresh so the list reflects the new order

        // Maps each known tool id to its screen. Any id not listed here falls to null and gets the
        // preview toast instead of a launch.
        val intent = when (tool.id) {
            "nickname_generator" -> Intent(this, NickNameGeneratorActivity::class.java)
            "storage_cleanup" -> Intent(this, StorageCleanupActivity::class.java)
            "text_repeater" -> Intent(this, TextRepeaterActivity::class.java)
            "banglish_converter" -> Intent(this, BanglishConverterActivity::class.java)
            "pdf_merge_split" -> Intent(this, PdfMergeSplitActivity::class.java)
            "age_calculator" -> Intent(this, AgeCalculatorActivity::class.java)
            "speaker_cleaner" -> Intent(this, SpeakerCleanerActivity::class.java)
            "image_to_text" -> Intent(this, ImageToTextActivity::class.java)
            "image_ratio" -> Intent(this, ImageRatioChangerActivity::class.java)
            "battery_info" -> Intent(this, BatteryInfoActivity::class.java)
            "snake_game" -> Intent(this, SnakeGameActivity::class.java)
            "device_info" -> Intent(this, DeviceInfoActivity::class.java)
            "todo_list" -> Intent(this, TodoListActivity::class.java)
            "love_test" -> Intent(this, LoveTestActivity::class.java)
            "emoticons_library" -> Intent(this, EmoticonsLibraryActivity::class.java)
            "emoji_directory" -> Intent(this, EmojiDirectoryActivity::class.java)
            "flashlight" -> Intent(this, FlashlightActivity::class.java)
            "calculator" -> Intent(this, CalculatorActivity::class.java)
            "magnifying_glass" -> Intent(this, MagnifyingGlassActivity::class.java)
            "image_converter" -> Intent(this, ImageFormatConverterActivity::class.java)
            "text_to_speech" -> Intent(this, TextToSpeechActivity::class.java)
            "qr_scanner" -> Intent(this, QrScannerActivity::class.java)
            "currency_converter" -> Intent(this, CurrencyConverterActivity::class.java)
            "unit_converter" -> Intent(this, UnitConverterActivity::class.java)
            "bangla_calendar" -> Intent(this, BanglaCalendarActivity::class.java)
            "pdf_to_word" -> Intent(this, PdfToWordActivity::class.java)
            "collage_maker" -> Intent(this, CollageMakerActivity::class.java)
            "calendar" -> Intent(this, CalendarActivity::class.java)
            "bangla_caption" -> Intent(this, BanglaCaptionActivity::class.java)
            "password_generator" -> Intent(this, PasswordGeneratorActivity::class.java)
            "morse_code" -> Intent(this, MorseCodeActivity::class.java)
            "digital_time" -> Intent(this, DigitalClockActivity::class.java)
            "analog_time" -> Intent(this, AnalogClockActivity::class.java)
            "ram_info" -> Intent(this, RamInfoActivity::class.java)
            "discount" -> Intent(this, DiscountCalculatorActivity::class.java)
            "cpu_info" -> Intent(this, CpuInfoActivity::class.java)
            "interest" -> Intent(this, InterestCalculatorActivity::class.java)
            "photo_watermark" -> Intent(this, PhotoWatermarkActivity::class.java)
            "bmi_calculator" -> Intent(this, BmiCalculatorActivity::class.java)
            "word_to_pdf" -> Intent(this, WordToPdfActivity::class.java)
            "image_to_pdf" -> Intent(this, ImageToPdfActivity::class.java)
            "tic_tac_toe" -> Intent(this, TicTacToeMenuActivity::class.java)
            "storage_info" -> Intent(this, StorageInfoActivity::class.java)
            "compass" -> Intent(this, CompassActivity::class.java)
            "game_2048" -> Intent(this, Game2048Activity::class.java)
            "pedometer" -> Intent(this, PedometerActivity::class.java)
            "text_to_emoji" -> Intent(this, TextToEmojiActivity::class.java)
            "emoji_kitchen" -> Intent(this, EmojiKitchenActivity::class.java)
            "wifi_analyzer" -> Intent(this, WifiAnalyzerActivity::class.java)
            "leap_year" -> Intent(this, LeapYearActivity::class.java)
            "fuel_calculator" -> Intent(this, FuelCalculatorActivity::class.java)
            "stopwatch" -> Intent(this, StopwatchActivity::class.java)
            "quick_note" -> Intent(this, QuickNoteActivity::class.java)
            "qr_generator" -> Intent(this, QrGeneratorActivity::class.java)
            "heart_rate" -> Intent(this, HeartRateActivity::class.java)
            "water_sort" -> Intent(this, WaterSortActivity::class.java)
            "internet_speed" -> Intent(this, InternetSpeedActivity::class.java)
            "voice_recorder" -> Intent(this, VoiceRecorderActivity::class.java)
            "metal_detector" -> Intent(this, MetalDetectorActivity::class.java)
            else -> null
        }

        if (intent != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "${tool.name} (Preview)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the favorites set, flips membership of tool.id and writes the whole set back. It edits
     * a mutable copy rather than the set returned by the preferences. If the key is absent, the
     * default empty set makes the first long press an add.
     */
    private fun toggleFavorite(tool: Tool) {
        val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
        val favorites = prefs.getStringSet("favorites_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        if (favorites.contains(tool.id)) {
            favorites.remove(tool.id)
            Toast.makeText(this, "${tool.name} removed from favorites", Toast.LENGTH_SHORT).show()
        } else {
            favorites.add(tool.id)
            Toast.makeText(this, "${tool.name} added to favorites", Toast.LENGTH_SHORT).show()
        }
        prefs.edit().putStringSet("favorites_set", favorites).apply()
    }

    /**
     * Reads the dark_mode preference, which defaults to false and so gives light bars with dark
     * icons. The layout flags let content draw behind the status and navigation bars.
     */
    private fun makeImmersive() {
        val prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        val isDarkMode = prefs.getBoolean("dark_mode", false)
        
        @Suppress("DEPRECATION")
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    
        if (!isDarkMode) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The light navigation bar flag only exists from API 26, so older versions get dark
            // navigation icons only through their defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = flags
        
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // From API 30 the status bar icon style is also set through the insets controller. The
        // second argument is the mask, so only the light-status-bar bit changes. Passing 0 in dark
        // mode clears it, and passing the same constant in light mode sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                if (isDarkMode) 0 else android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        
        // This sits outside the version checks and so applies on every API level, pairing with the
        // transparent status bar set above.
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
    }
}
