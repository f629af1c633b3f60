/*
 * Shows every tool from ToolProvider as swipeable pages, one page per entry in categories, with a
 * row of chips kept in step with the visible page. The search text, sort choice and grid/list flag
 * are fields shared by all pages. Each change to them calls notifyActiveAdaptersChanged, so bound
 * pages rebuild their lists through getFilteredToolsForCategory, and the count label and empty
 * state are recomputed for currentCategory. Tapping a tool records it in a recently used list kept
 * in shared preferences, then opens its screen by id; the adapter's other callback toggles the
 * tool's id in a favourites set. onCreate must bind views before listeners, chips and pager use
 * them.
 */
package com.quanevo

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.card.MaterialCardView

class AllToolsActivity : AppCompatActivity() {

    /**
     * These are lateinit views set only in initViews; touching any of them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var searchEditText: EditText
    private lateinit var btnClearSearch: ImageButton
    private lateinit var categoriesContainer: LinearLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var layoutEmptyState: View
    private lateinit var tvToolCount: TextView
    private lateinit var btnGridToggle: ImageButton

    /**
     * Assigned in setupViewPager, so the search, sort, grid and favourite callbacks that call it
     * must not fire before onCreate reaches that step.
     */
    private lateinit var pagerAdapter: CategoryPagerAdapter

    private var allTools: List<Tool> = listOf()
    /**
     * List order defines page order: page i shows categories[i], and chip tags use the same
     * strings. Every name except "All" is compared with Tool.category by exact equality, so a tool
     * whose category matches none of them shows only under "All".
     */
    private val categories = listOf("All", "Time & Date", "Calculator", "Utility", "Text & Language", "Games", "Device Info", "Other")
    
    /**
     * Starts from the intent extra and is then updated only by onPageSelected; chip state and the
     * count label are derived from it.
     */
    private var currentCategory = "All"
    private var searchQuery = ""
    private var isGridView = true
    /**
     * Holds the popup item title as text, which getFilteredToolsForCategory matches literally; any
     * other text keeps provider order.
     */
    private var currentSortOrder = "Default Order"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeImmersive()
        setContentView(R.layout.activity_all_tools)

        // Fetch data
        allTools = ToolProvider.getTools()

        // Preselected category passed in the intent
        currentCategory = intent.getStringExtra("selected_category") ?: "All"

        // initViews must run first because the later steps read the lateinit views. Chips are
        // built before the pager so onPageSelected can find them by tag.
        initViews()
        setupListeners()
        setupCategoryChips()
        setupViewPager()
        // The start page set before the callback was registered gets no onPageSelected.
        updateToolsCountAndEmptyState()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        searchEditText = findViewById(R.id.search_edit_text)
        btnClearSearch = findViewById(R.id.btn_clear_search)
        categoriesContainer = findViewById(R.id.layout_categories_container)
        viewPager = findViewById(R.id.view_pager)
        layoutEmptyState = findViewById(R.id.layout_empty_state)
        tvToolCount = findViewById(R.id.tv_tool_count)
        btnGridToggle = findViewById(R.id.btn_grid_toggle)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // findViewById returns null when the layout has no view with this id, and the safe call
        // then simply registers no listener.
        findViewById<View>(R.id.btn_voice_search_all)?.setOnClickListener {
            Toast.makeText(this, "Voice Search coming soon!", Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(R.id.btn_camera_search)?.setOnClickListener {
            val intent = Intent(this, QrScannerActivity::class.java)
            startActivity(intent)
        }

        findViewById<View>(R.id.btn_filter)?.setOnClickListener { anchorView ->
            val popup = PopupMenu(this, anchorView)
            // These titles are also the sort keys, so renaming one here also requires changing the
            // matching branch in getFilteredToolsForCategory.
            popup.menu.add("Default Order")
            popup.menu.add("Alphabetical (A - Z)")
            popup.menu.add("Alphabetical (Z - A)")
            popup.menu.add("Category Group")

            popup.setOnMenuItemClickListener { menuItem ->
                currentSortOrder = menuItem.title.toString()
                // This rebinds every page with the new order and refreshes the count label for the
                // current page.
                filterTools() // Refresh pages with sorting
                Toast.makeText(this, "Sorted by: $currentSortOrder", Toast.LENGTH_SHORT).show()
                true
            }
            popup.show()
        }

        btnGridToggle.setOnClickListener {
            // The flag is read in onBindViewHolder as a span count of 2 or 1, so the pages must be
            // rebound for the change to show.
            isGridView = !isGridView
            updateGridLayout()
        }

        // EditText TextWatcher for search input
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed, but the clear button tests the raw text: typing only
                // spaces shows the button while the search still matches everything.
                searchQuery = s.toString().trim()
                btnClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                filterTools()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clear search button click
        btnClearSearch.setOnClickListener {
            // Clearing fires onTextChanged, which empties the query, hides the button and
            // refreshes the pages, so nothing else is needed here.
            searchEditText.text.clear()
        }
    }

    private fun setupViewPager() {
        pagerAdapter = CategoryPagerAdapter()
        viewPager.adapter = pagerAdapter

        // Set initial selected category page
        val startPosition = categories.indexOf(currentCategory)
        if (startPosition != -1) {
            viewPager.setCurrentItem(startPosition, false)
        }

        // Register page change callback to sync chips
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The position is always a valid index because getItemCount returns
                // categories.size.
                currentCategory = categories[position]
                updateChipsUI()
                // Scroll chips container horizontally to center active chip
                val activeChip = categoriesContainer.findViewWithTag<View>(currentCategory)
                if (activeChip != null) {
                    // This centres the chip on screen. For example, a chip at left 600 with width
                    // 200 on a 1080-pixel-wide screen gives 600 - 540 + 100 = 160.
                    val scrollPos = activeChip.left - (resources.displayMetrics.widthPixels / 2) + (activeChip.width / 2)
                    findViewById<HorizontalScrollView>(R.id.category_scroll_view)?.smoothScrollTo(scrollPos, 0)
                }
                updateToolsCountAndEmptyState()
            }
        })
    }

    private fun setupCategoryChips() {
        // Removing old children first means a repeated call rebuilds the row instead of appending
        // a second set of chips.
        categoriesContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)

        for (category in categories) {
            val chipView = inflater.inflate(R.layout.item_category_chip, categoriesContainer, false)
            val chipCard = chipView.findViewById<MaterialCardView>(R.id.card_chip)
            val chipName = chipView.findViewById<TextView>(R.id.tv_chip_name)

            chipName.text = category
            // The String tag is what updateChipsUI casts back and what onPageSelected looks up
            // with findViewWithTag.
            chipView.tag = category

            updateChipVisualState(chipCard, chipName, category == currentCategory)

            chipView.setOnClickListener {
                // Tapping the active chip does nothing. Otherwise the pager animates to the page,
                // and its onPageSelected callback updates currentCategory, the chips and the
                // count.
                if (currentCategory != category) {
                    val position = categories.indexOf(category)
                    if (position != -1) {
                        viewPager.setCurrentItem(position, true)
                    }
                }
            }
            categoriesContainer.addView(chipView)
        }
    }

    private fun updateChipsUI() {
        for (i in 0 until categoriesContainer.childCount) {
            val chipView = categoriesContainer.getChildAt(i)
            // The cast relies on every child having been added by setupCategoryChips with a String
            // tag.
            val category = chipView.tag as String
            val chipCard = chipView.findViewById<MaterialCardView>(R.id.card_chip)
            val chipName = chipView.findViewById<TextView>(R.id.tv_chip_name)

            updateChipVisualState(chipCard, chipName, category == currentCategory)
        }
    }

    private fun updateChipVisualState(card: MaterialCardView, chipText: TextView, isSelected: Boolean) {
        // The selected chip uses the chip_active_bg drawable, no stroke and white bold text. The
        // unselected chip clears that background resource and uses a white card, a 2-pixel grey
        // stroke and regular grey text.
        if (isSelected) {
            // Active pill background
            card.setBackgroundResource(R.drawable.chip_active_bg)
            card.setCardBackgroundColor(Color.TRANSPARENT)
            card.strokeWidth = 0
            card.cardElevation = 4f
            chipText.setTextColor(Color.WHITE)
            chipText.typeface = Typeface.DEFAULT_BOLD
        } else {
            // Inactive standard card chip
            card.setBackgroundResource(0)
            card.setCardBackgroundColor(Color.WHITE)
            card.strokeWidth = 2
            card.setStrokeColor(Color.parseColor("#E2E8F0")) // Light grey border
            card.cardElevation = 0.5f
            chipText.setTextColor(Color.parseColor("#475569")) // Dark Slate Grey
            chipText.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Filters by category, then by search. The query is matched case-insensitively against name or
     * description, and an empty query keeps every tool. For example, the query "calc" on
     * "Calculator" keeps only that category's tools whose name or description contains it. The
     * result is a new list, so allTools is never changed.
     */
    private fun getFilteredToolsForCategory(category: String): List<Tool> {
        // 1. Filter by category chip
        val filtered = if (category == "All") {
            allTools
        } else {
            allTools.filter { it.category == category }
        }.filter { searchQuery.isEmpty() ||
                    it.name.contains(searchQuery, ignoreCase = true) ||
                    it.description.contains(searchQuery, ignoreCase = true) }
         .toMutableList()

        // 2. Sort based on current order selection
        when (currentSortOrder) {
            "Alphabetical (A - Z)" -> {
                if (filtered.size > 1) {
                    // sortBy is stable, so tools with equal keys keep ToolProvider order. Under
                    // "Category Group" this keeps provider order inside each category.
                    filtered.sortBy { it.name }
                }
            }
            "Alphabetical (Z - A)" -> {
                if (filtered.size > 1) {
                    filtered.sortByDescending { it.name }
                }
            }
            "Category Group" -> {
                if (filtered.size > 1) {
                    filtered.sortBy { it.category }
                }
            }
            else -> {
                // Default Order (preserves ToolProvider defaults)
            }
        }
        return filtered
    }

    /**
     * The label reads, for example, "60 Tools" on "All" or "3 in Games" on another category. A
     * count of 0 shows the empty-state view.
     */
    private fun updateToolsCountAndEmptyState() {
        // Calculate count for current visible tab category
        val toolsList = getFilteredToolsForCategory(currentCategory)
        val toolsCount = toolsList.size

        // Update tool count label
        val labelText = when (currentCategory) {
            "All" -> "$toolsCount Tools"
            else -> "$toolsCount in ${currentCategory}"
        }
        tvToolCount.text = labelText

        // Show or hide empty state
        layoutEmptyState.visibility = if (toolsCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Every page is rebound before the label and empty state are recomputed for the page the user
     * is looking at.
     */
    private fun filterTools() {
        // Notify all displayed pages to refresh search filters counts/lists
        pagerAdapter.notifyActiveAdaptersChanged()
        updateToolsCountAndEmptyState()
    }

    /**
     * Only the icon changes here; the span count itself is applied when pages are rebound.
     */
    private fun updateGridLayout() {
        if (isGridView) {
            btnGridToggle.setImageResource(R.drawable.ic_grid)
        } else {
            btnGridToggle.setImageResource(android.R.drawable.ic_menu_agenda)
        }
        pagerAdapter.notifyActiveAdaptersChanged()
    }

    private fun toggleFavorite(tool: Tool) {
        val prefs = getSharedPreferences("favorites_prefs", MODE_PRIVATE)
        // getStringSet returns a set that must not be modified, so it is copied before editing. A
        // missing key gives an empty set.
        val favList = prefs.getStringSet("favorites_set", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

        if (favList.contains(tool.id)) {
            favList.remove(tool.id)
            Toast.makeText(this, "${tool.name} removed from favorites", Toast.LENGTH_SHORT).show()
        } else {
            favList.add(tool.id)
            Toast.makeText(this, "${tool.name} added to favorites", Toast.LENGTH_SHORT).show()
        }

        // apply writes the preference asynchronously, and the pages are then rebound to reflect
        // the new favourite state.
        prefs.edit().putStringSet("favorites_set", favList).apply()

        // Notify pages to refresh
        pagerAdapter.notifyActiveAdaptersChanged()
    }

    /**
     * Keeps a comma-separated list of tool ids, newest first, capped at 8. For example, "a,b,c"
     * with toolId "b" becomes "b,a,c". An empty stored string splits to one empty item, which the
     * filter drops.
     */
    private fun recordToolUsage(toolId: String) {
        val prefs = getSharedPreferences("recently_used_prefs", MODE_PRIVATE)
        val recentListStr = prefs.getString("recently_used_list", "") ?: ""

        // Convert comma separated string to mutable list of strings
        val recentList = recentListStr.split(",").filter { it.isNotEmpty() }.toMutableList()

        // Remove if already there so we can move it to top
        recentList.remove(toolId)

        // Add to index 0 (top)
        recentList.add(0, toolId)

        // Limit to 8 recently used tools
        val trimmedList = recentList.take(8)

        // Save back to shared prefs
        prefs.edit().putString("recently_used_list", trimmedList.joinToString(",")).apply()
    }

    /**
     * Usage is recorded before the lookup, so ids without a screen still move to the front of the
     * recently used list.
     */
    private fun launchToolActivity(tool: Tool) {
        // Record usage before launching
        recordToolUsage(tool.id)

        // Maps a tool id to its activity; any id not listed yields null.
        val activityIntent = when (tool.id) {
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

        if (activityIntent != null) {
            startActivity(activityIntent)
        } else {
            // For an unmapped id, nothing is started and a short "(Preview)" toast is shown
            // instead.
            Toast.makeText(this, "${tool.name} (Preview)", Toast.LENGTH_SHORT).show()
        }
    }

    // ------------------ Pager Adapter for Category Pages ------------------
    inner class CategoryPagerAdapter : RecyclerView.Adapter<CategoryPagerAdapter.PageViewHolder>() {

        /**
         * Each page holds its own RecyclerView, which gets a fresh layout manager and adapter on
         * every bind.
         */
        inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val pageRecyclerView: RecyclerView = itemView.findViewById(R.id.page_recycler_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_page, parent, false)
            return PageViewHolder(view)
        }

        /**
         * Rebuilding the layout manager and list on each bind is how grid mode, search and sort
         * changes reach a page.
         */
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val categoryName = categories[position]
            val spanCount = if (isGridView) 2 else 1

            holder.pageRecyclerView.layoutManager = GridLayoutManager(this@AllToolsActivity, spanCount)
            val toolsList = getFilteredToolsForCategory(categoryName)

            val adapter = ToolsAdapter(
                toolsList,
                { tool -> launchToolActivity(tool) },
                { tool ->
                    toggleFavorite(tool)
                    true
                }
            )
            holder.pageRecyclerView.adapter = adapter
        }

        override fun getItemCount(): Int = categories.size

        /**
         * notifyDataSetChanged marks every page for rebinding; pages not currently bound get fresh
         * lists whenever they are next bound.
         */
        fun notifyActiveAdaptersChanged() {
            notifyDataSetChanged()
        }
    }

    /**
     * Lets content draw under the status and navigation bars and makes both bars transparent. On
     * API 30 and later it clears the light-status-bar appearance flag by passing 0 with that mask,
     * so the status bar icons are drawn light.
     */
    private fun makeImmersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0, 
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }

        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
    }
}
