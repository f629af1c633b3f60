/*
 * Shows the user's favorite tools in a two-column grid and lets them open or unfavorite each one.
 * The full tool catalog is loaded once in onCreate. onResume then filters it against the id set
 * stored under favorites_set, so the grid is rebuilt each time the screen returns to the front.
 * Opening a tool first pushes its id onto a comma-separated recently used list, then starts the
 * activity mapped to that id. Removing a tool rewrites the stored set and reloads the grid. Setup
 * must finish before onResume, because loadFavorites uses the lateinit adapter.
 */
package com.quanevo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FavoritesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmptyState: View
    private lateinit var btnBack: ImageButton
    private lateinit var adapter: ToolsAdapter
    
    /**
     * Catalog snapshot taken in onCreate. Favorites are looked up in it, so a stored id with no
     * matching tool never appears in the grid.
     */
    private var allTools: List<Tool> = emptyList()
    /**
     * Reused list that loadFavorites clears and refills; its order follows the catalog, not the
     * order in which ids were saved.
     */
    private val favoriteTools = mutableListOf<Tool>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeImmersive()
        setContentView(R.layout.activity_favorites)

        allTools = ToolProvider.getTools()

        initViews()
        setupListeners()
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Reloaded here rather than in onCreate, so favorites changed on another screen show up
        // when the user comes back.
        loadFavorites()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        recyclerView = findViewById(R.id.favorites_recycler_view)
        layoutEmptyState = findViewById(R.id.layout_empty_state)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // Starts with an empty list and gets real data from loadFavorites in onResume. The first
        // callback opens a tool; the second unfavorites it and returns true to the adapter.
        adapter = ToolsAdapter(
            emptyList(),
            { launchToolActivity(it) },
            { removeFavorite(it); true }
        )
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = adapter
    }

    private fun loadFavorites() {
        val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
        // A missing key yields an empty set, which leads to the empty-state branch below.
        val favoriteIds = prefs.getStringSet("favorites_set", emptySet()) ?: emptySet()

        favoriteTools.clear()
        allTools.forEach {
            if (favoriteIds.contains(it.id)) {
                favoriteTools.add(it)
            }
        }

        // With no favorites the adapter is not given a new list; the grid is only hidden and the
        // empty-state layout shown.
        if (favoriteTools.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmptyState.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmptyState.visibility = View.GONE
            adapter.updateList(favoriteTools)
        }
    }

    private fun removeFavorite(tool: Tool) {
        val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
        // A mutable copy is edited, because the set returned by SharedPreferences should not be
        // modified in place.
        val favoriteIds = prefs.getStringSet("favorites_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

        // An id that is not stored is ignored, with no write, no toast and no reload.
        if (favoriteIds.contains(tool.id)) {
            favoriteIds.remove(tool.id)
            prefs.edit().putStringSet("favorites_set", favoriteIds).apply()
            Toast.makeText(this, "${tool.name} removed from favorites", Toast.LENGTH_SHORT).show()
            // Reloading rebuilds the grid and switches to the empty state once the last favorite
            // is gone.
            loadFavorites()
        }
    }

    private fun recordToolUsage(toolId: String) {
        val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
        val currentListStr = prefs.getString("recently_used_list", "") ?: ""
        // The stored format is ids joined by commas, most recent first. Splitting an empty string
        // gives one blank entry, which the filter drops.
        val currentList = currentListStr.split(",").filter { it.isNotEmpty() }.toMutableList()

        // Remove if already exists to move it to the top
        currentList.remove(toolId)
        // Add to front
        currentList.add(0, toolId)
        
        // Keep only top 8
        val limitedList = currentList.take(8)

        // For stored "a,b,c" and toolId "b", the list becomes [b, a, c] and is saved as "b,a,c";
        // once eight ids are stored, a new one pushes the oldest off the end.
        prefs.edit().putString("recently_used_list", limitedList.joinToString(",")).apply()
    }

    private fun launchToolActivity(tool: Tool) {
        // Usage is recorded before the lookup, so a tool with no mapped screen still enters the
        // recently used list.
        recordToolUsage(tool.id)
        // Maps each known tool id to its screen; any id not listed here yields null.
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
            // A tool with no mapped screen only shows a short preview toast.
            Toast.makeText(this, "${tool.name} (Preview)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Lays content under the status and navigation bars. In light mode (dark_mode false or unset)
     * it adds the light-bar flags so the system icons draw dark.
     */
    private fun makeImmersive() {
        val prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        val isDarkMode = prefs.getBoolean("dark_mode", false)
        var flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        
        if (!isDarkMode) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // The light navigation bar flag is applied only on API 26 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the light status bar appearance is also set or cleared through
            // the insets controller, with the mask limiting the change to that one flag.
            window.insetsController?.setSystemBarsAppearance(if (isDarkMode) 0 else android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
    }
}
