/*
 * Shows a two-tab screen that shares one toolbar: a grid of predefined emoticons, filtered by
 * category and by search text, and a builder that composes an emoticon from five rows of part
 * chips. onCreate binds every view, wires the back, reset and tab listeners, builds each tab's
 * chips and the grid adapter, then shows the library tab. In the library, the category chips and
 * the search field write shared state (selectedCategory, searchQuery) and call filterEmoticons,
 * which rebuilds the adapter's list from the full static list. In the creator, each chip's id
 * equals its index in the matching part list, so the checked id reads the part string straight
 * back when the preview is rebuilt. Copy and share helpers are used by the creator buttons and by
 * every grid card.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout

/**
 * Holds all UI state in fields; every lateinit view below must be bound by initViews before any
 * listener or setup method touches it.
 */
class EmoticonsLibraryActivity : AppCompatActivity() {

    // UI elements - Common
    private lateinit var btnBack: ImageButton
    /**
     * What reset does depends on the selected tab: position 0 resets the library filters, any
     * other position resets the creator.
     */
    private lateinit var btnReset: ImageButton
    /**
     * Only position 0 means the library; every other tab position shows the creator.
     */
    private lateinit var tabLayout: TabLayout
    
    // UI elements - Library Tab
    private lateinit var layoutLibrary: View
    /**
     * Each text change here updates searchQuery through a TextWatcher and refilters at once.
     */
    private lateinit var etSearch: EditText
    /**
     * Visible only while the trimmed query is non-empty.
     */
    private lateinit var btnClearSearch: ImageButton
    /**
     * Filled at runtime with one chip per entry of categories, in the same order.
     */
    private lateinit var cgCategories: ChipGroup
    private lateinit var rvEmoticons: RecyclerView
    
    // UI elements - Creator Tab
    private lateinit var layoutCreator: View
    /**
     * Copy and share read this view's text, so they always act on whatever the preview currently
     * shows.
     */
    private lateinit var tvCreatorPreview: TextView
    private lateinit var btnCreatorCopy: View
    private lateinit var btnCreatorShare: View
    private lateinit var btnCreatorRandom: ImageButton
    
    // Chip groups
    private lateinit var cgLeftArm: ChipGroup
    /**
     * Each part group holds its chips in the same order as its part list, with chip id equal to
     * index. getSelectedComponent, selectChipByValue and randomlySelectChip all rely on that
     * order.
     */
    private lateinit var cgLeftEye: ChipGroup
    private lateinit var cgMouth: ChipGroup
    private lateinit var cgRightEye: ChipGroup
    private lateinit var cgRightArm: ChipGroup
    
    /**
     * Assigned in setupLibraryTab. filterEmoticons dereferences it, so filtering before that point
     * would throw, because it is lateinit.
     */
    private lateinit var emoticonsAdapter: EmoticonsAdapter

    // State
    private var selectedCategory = "All"
    /**
     * Stored trimmed. An empty value turns the search test off.
     */
    private var searchQuery = ""

    /**
     * Index 0 must stay "All": the reset handler checks child 0 and sets selectedCategory to the
     * literal "All".
     */
    private val categories = listOf("All", "Joy", "Love", "Sad", "Angry", "Surprised", "Greetings", "Animals", "Action")

    // Pre-defined static list of emoticons
    private val allEmoticons = listOf(
        // Joy
        EmoticonItem("(✿◕‿◕✿)", "Joy", listOf("happy", "joy", "smile", "flower")),
        EmoticonItem("(◕‿◕)", "Joy", listOf("happy", "smile", "basic")),
        EmoticonItem("(*^▽^*)", "Joy", listOf("happy", "laugh", "excited")),
        EmoticonItem("(•◡•)", "Joy", listOf("happy", "smile", "cute")),
        EmoticonItem("(─‿─)", "Joy", listOf("happy", "smug", "satisfied")),
        EmoticonItem("\\(^o^)/", "Joy", listOf("happy", "excited", "hands")),
        EmoticonItem("(o^▽^o)", "Joy", listOf("happy", "laugh", "cute")),
        EmoticonItem("(✿◠‿◠)", "Joy", listOf("happy", "flower", "cute")),
        EmoticonItem("(⌒▽⌒)", "Joy", listOf("happy", "laugh")),
        EmoticonItem("(•‿•)", "Joy", listOf("happy", "smile")),
        EmoticonItem("(☆▽☆)", "Joy", listOf("happy", "star", "excited")),
        EmoticonItem("(＾▽＾)", "Joy", listOf("happy", "laugh")),

        // Love
        EmoticonItem("(♥ω♥*)", "Love", listOf("love", "heart", "kiss")),
        EmoticonItem("(✿ ♥‿♥)", "Love", listOf("love", "heart", "flower")),
        EmoticonItem("(づ￣ ³￣)づ", "Love", listOf("love", "kiss", "hug")),
        EmoticonItem("(っ◕‿◕)っ", "Love", listOf("love", "hug", "cute")),
        EmoticonItem("(づ◡﹏◡)づ", "Love", listOf("love", "hug", "sad")),
        EmoticonItem("(っ.❛ ᴗ ❛.)っ", "Love", listOf("love", "hug")),
        EmoticonItem("(♡°▽°♡)", "Love", listOf("love", "heart")),
        EmoticonItem("(ღ─‿─ღ)", "Love", listOf("love", "cute", "satisfied")),
        EmoticonItem("(◕‿◕)♡", "Love", listOf("love", "heart", "cute")),
        EmoticonItem("(´｡• ᵕ •｡`) ♡", "Love", listOf("love", "heart", "cute", "blush")),
        EmoticonItem("(*♡∀♡)", "Love", listOf("love", "heart", "excited")),
        EmoticonItem("╰(*´︶`*)╯♡", "Love", listOf("love", "heart", "hug", "happy")),

        // Sad
        EmoticonItem("(ಥ_ಥ)", "Sad", listOf("sad", "cry", "tear")),
        EmoticonItem("(╥﹏╥)", "Sad", listOf("sad", "cry", "hurt")),
        EmoticonItem("(╯︵╰,)", "Sad", listOf("sad", "disappointed")),
        EmoticonItem("(╥_╥)", "Sad", listOf("sad", "cry")),
        EmoticonItem("(｡•́︿•̀｡)", "Sad", listOf("sad", "pout")),
        EmoticonItem("(ಥ﹏ಥ)", "Sad", listOf("sad", "cry")),
        EmoticonItem("(；﹏；)", "Sad", listOf("sad", "cry")),
        EmoticonItem("(╯_╰)", "Sad", listOf("sad")),
        EmoticonItem("(ノ_<。)", "Sad", listOf("sad", "cry")),
        EmoticonItem("(T_T)", "Sad", listOf("sad", "cry")),
        EmoticonItem("(｡╯3╰｡)", "Sad", listOf("sad", "kiss")),
        EmoticonItem("(っ◞‸◟c)", "Sad", listOf("sad", "hug", "cute")),

        // Angry
        EmoticonItem("(ಠ_ಠ)", "Angry", listOf("angry", "disapproval", "stare")),
        EmoticonItem("(怒°益°)怒", "Angry", listOf("angry", "rage", "screaming")),
        EmoticonItem("(╯°□°）╯︵ ┻━┻", "Angry", listOf("angry", "table", "flip", "rage")),
        EmoticonItem("(凸ಠ益ಠ)凸", "Angry", listOf("angry", "finger", "rage")),
        EmoticonItem("(눈_눈)", "Angry", listOf("angry", "unimpressed", "stare")),
        EmoticonItem("(；￣Д￣)", "Angry", listOf("angry", "disappointed", "stare")),
        EmoticonItem("(╬ಠ益ಠ)", "Angry", listOf("angry", "rage", "vein")),
        EmoticonItem("(⇀─↼)", "Angry", listOf("angry", "annoyed")),
        EmoticonItem("(`皿´)", "Angry", listOf("angry", "bite")),
        EmoticonItem("(╬ﾟДﾟ)凸", "Angry", listOf("angry", "finger")),
        EmoticonItem("ಠ╭╮ಠ", "Angry", listOf("angry", "pout")),
        EmoticonItem("٩(╬ʘ益ʘ╬)۶", "Angry", listOf("angry", "screaming", "rage")),

        // Surprised
        EmoticonItem("(⊙_⊙)", "Surprised", listOf("surprised", "shocked", "blank")),
        EmoticonItem("(ﾟДﾟ)", "Surprised", listOf("surprised", "shocked")),
        EmoticonItem("(o_O)", "Surprised", listOf("surprised", "confused", "eye")),
        EmoticonItem("(O_O)", "Surprised", listOf("surprised", "shocked", "eyes")),
        EmoticonItem("w(ﾟoﾟ)w", "Surprised", listOf("surprised", "shocked", "screaming")),
        EmoticonItem("(⚆_⚆)", "Surprised", listOf("surprised", "shocked", "stare")),
        EmoticonItem("(°ロ°) !", "Surprised", listOf("surprised", "shocked")),
        EmoticonItem("(◎◎)", "Surprised", listOf("surprised", "glasses")),
        EmoticonItem("(☉_☉)", "Surprised", listOf("surprised", "blank")),
        EmoticonItem("(⊙﹏⊙)", "Surprised", listOf("surprised", "sweat", "nervous")),

        // Greetings
        EmoticonItem("(✿◠‿◠)ﾉ", "Greetings", listOf("greetings", "hello", "hi", "wave")),
        EmoticonItem("(o_ _)o", "Greetings", listOf("greetings", "bow", "bye")),
        EmoticonItem("(^-^*)/", "Greetings", listOf("greetings", "hello", "wave")),
        EmoticonItem("(￣▽￣)ノ", "Greetings", listOf("greetings", "hello", "wave")),
        EmoticonItem("(*ﾟ▽ﾟ)ﾉ", "Greetings", listOf("greetings", "hello", "wave")),
        EmoticonItem("( ´ ▽ ` )ﾉ", "Greetings", listOf("greetings", "hello", "wave")),
        EmoticonItem("( ﾟ▽ﾟ)/", "Greetings", listOf("greetings", "hello", "wave")),
        EmoticonItem("(≧◡≦) ♡", "Greetings", listOf("greetings", "love")),
        EmoticonItem("(^ _ ^)/", "Greetings", listOf("greetings", "hello")),
        EmoticonItem("(✿`□´)ノ", "Greetings", listOf("greetings", "angry")),

        // Animals
        EmoticonItem("(=^･^=)", "Animals", listOf("animals", "cat", "meow")),
        EmoticonItem("(ᵔᴥᵔ)", "Animals", listOf("animals", "bear", "dog")),
        EmoticonItem("( ´(00)ˋ )", "Animals", listOf("animals", "pig")),
        EmoticonItem("(⌒Θ⌒)", "Animals", listOf("animals", "bird")),
        EmoticonItem("(=;ｪ;=)", "Animals", listOf("animals", "cat", "sad")),
        EmoticonItem("(=^ ◡ ^=)", "Animals", listOf("animals", "cat", "happy")),
        EmoticonItem("ʕ•ᴥ•ʔ", "Animals", listOf("animals", "bear")),
        EmoticonItem("(=^ᆺ^=)", "Animals", listOf("animals", "cat")),
        EmoticonItem("(=^‥^=)", "Animals", listOf("animals", "cat")),
        EmoticonItem("( =ω= )", "Animals", listOf("animals", "cat", "smug")),

        // Action
        EmoticonItem("¯\\_(ツ)_/¯", "Action", listOf("action", "shrug", "whatever")),
        EmoticonItem("(ヘ･_─)シ", "Action", listOf("action", "sword", "fight")),
        EmoticonItem("\u033f\u033f \u033f\u033f \u033f'\u033f'\\\u0335\u0347\u033f\u033f\\\u0437= ( \u2580 \u035c\u035e\u0296\u2580) =\u03b5/\u0335\u0347\u033f\u033f/\u2019\u033f\u2019\u033f \u033f \u033f\u033f \u033f\u033f", "Action", listOf("action", "gun", "cool")),
        EmoticonItem("( ˘ ³˘)♥", "Action", listOf("action", "kiss", "love")),
        EmoticonItem("( \u30fb_\u30fb)\u30ce \u2694\ufe0f", "Action", listOf("action", "knight", "sword")),
        EmoticonItem("(╯°□°)╯︵ ┻━┻", "Action", listOf("action", "table", "flip", "angry")),
        EmoticonItem("┬─┬ノ( º _ ºノ)", "Action", listOf("action", "table", "respect")),
        EmoticonItem("ヘ(.^ ── ^.)ヘ", "Action", listOf("action", "running", "happy")),
        EmoticonItem("(ﾉಥ益ಥ)ﾉ", "Action", listOf("action", "rage", "screaming")),
        EmoticonItem("(*_*)", "Action", listOf("action", "dizzy", "dead"))
    )

    // Creator constants
    private val leftArms = listOf("(", "[", "\\", "✿", "┌", "ヘ", "~", "└", "ヽ", "*", "d", "")
    /**
     * Part lists are read by index. leftArms and rightArms end with an empty string, which shows
     * as an "Empty" chip and adds nothing to the preview. The defaults "(", "◕", "‿" and ")" must
     * exist in their lists, or no chip starts checked and reset cannot select one.
     */
    private val leftEyes = listOf("•", "^", "◕", "ಠ", "ಥ", "◉", "⊙", "￣", "T", "x", "*", "°", ">", "◡")
    private val mouths = listOf("_", "‿", ".", "v", "﹏", "ω", "\u11ba", "益", "Д", "◡", "o", "∀", "ヮ", "\u1d55")
    /**
     * Same length and order as leftEyes, except index 12, which holds "<" where leftEyes holds
     * ">".
     */
    private val rightEyes = listOf("•", "^", "◕", "ಠ", "ಥ", "◉", "⊙", "￣", "T", "x", "*", "°", "<", "◡")
    private val rightArms = listOf(")", "]", "/", "✿", "┐", "シ", "~", "┘", "ﾉ", "*", "b", "")

    /**
     * Setup order matters: views are bound first, then listeners, then the tabs. setupCreatorTab
     * ends by building the first preview.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoticons_library)
        
        // Transparent status bar with light icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // On API 30 and up, passing 0 for the light-status-bar mask clears that appearance, which
        // gives light icons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Runs on every version and clears the older light-status-bar flag bit with a mask, so the
        // icons are light on pre-R devices too.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Must come first, since every later step reads the lateinit views.
        initViews()
        setupCommonListeners()
        setupLibraryTab()
        setupCreatorTab()

        // Default tab
        showLibraryTab()
    }

    /**
     * The two creator action buttons are typed as plain View, so any view type in the layout can
     * serve as them.
     */
    private fun initViews() {
        // Common
        btnBack = findViewById(R.id.btn_back)
        btnReset = findViewById(R.id.btn_reset)
        tabLayout = findViewById(R.id.tab_layout)
        
        // Library Tab
        layoutLibrary = findViewById(R.id.layout_library)
        etSearch = findViewById(R.id.et_search)
        btnClearSearch = findViewById(R.id.btn_clear_search)
        cgCategories = findViewById(R.id.cg_categories)
        rvEmoticons = findViewById(R.id.rv_emoticons)
        
        // Creator Tab
        layoutCreator = findViewById(R.id.layout_creator)
        tvCreatorPreview = findViewById(R.id.tv_creator_preview)
        btnCreatorCopy = findViewById(R.id.btn_creator_copy)
        btnCreatorShare = findViewById(R.id.btn_creator_share)
        btnCreatorRandom = findViewById(R.id.btn_creator_random)
        
        cgLeftArm = findViewById(R.id.cg_left_arm)
        cgLeftEye = findViewById(R.id.cg_left_eye)
        cgMouth = findViewById(R.id.cg_mouth)
        cgRightEye = findViewById(R.id.cg_right_eye)
        cgRightArm = findViewById(R.id.cg_right_arm)
    }

    /**
     * Wires controls that belong to neither tab: back, reset and tab switching.
     */
    private fun setupCommonListeners() {
        // Back Button
        btnBack.setOnClickListener {
            finish()
        }

        // Reset Button
        btnReset.setOnClickListener {
            // The library branch clears the text, which fires the TextWatcher and refilters on its
            // own.
            if (tabLayout.selectedTabPosition == 0) {
                // Library reset
                etSearch.text.clear()
                // Select "All" category chip
                val allChip = cgCategories.getChildAt(0) as? Chip
                // Checking "All" fires its listener only if it was not already checked. The next
                // two lines therefore repeat the state change and filter, so reset also works when
                // "All" was already selected. Filtering can thus run up to three times.
                allChip?.isChecked = true
                selectedCategory = "All"
                filterEmoticons()
                Toast.makeText(this, "Filters reset", Toast.LENGTH_SHORT).show()
            } else {
                // Creator reset
                resetCreatorToDefault()
                Toast.makeText(this, "Reset to default", Toast.LENGTH_SHORT).show()
            }
        }

        // TabLayout listener
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tab switching only toggles visibility, so search text, category and creator picks
            // are kept across switches.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    showLibraryTab()
                } else {
                    showCreatorTab()
                }
            }
            // Reselecting the current tab or leaving one needs no action.
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * Hides the creator and shows the library; no state is reset.
     */
    private fun showLibraryTab() {
        layoutLibrary.visibility = View.VISIBLE
        layoutCreator.visibility = View.GONE
    }

    /**
     * The mirror of showLibraryTab.
     */
    private fun showCreatorTab() {
        layoutLibrary.visibility = View.GONE
        layoutCreator.visibility = View.VISIBLE
    }

    // --- Emoticon Library Tab Logic ---

    private fun setupLibraryTab() {
        // Build Category Chips
        categories.forEachIndexed { index, category ->
            val chip = layoutInflater.inflate(R.layout.layout_category_chip, cgCategories, false) as Chip
            chip.text = category
            // Chip id is the category index
            chip.id = index 
            // Set before the listener is attached, so the initial check of "All" runs no filter
            // while the adapter does not exist yet.
            chip.isChecked = (category == selectedCategory)
            // Every chip group uses ids from 0 upward, so they repeat across groups. With saving
            // off, recreated chips take the checked state set here instead of restored state.
            chip.isSaveEnabled = false
            // Only a check acts. The uncheck event of the previously selected chip is ignored.
            chip.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedCategory = category
                    filterEmoticons()
                }
            }
            cgCategories.addView(chip)
        }

        // Setup search field
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming means "  cat " searches for "cat", and whitespace-only input behaves
                // like an empty query.
                searchQuery = s?.toString()?.trim() ?: ""
                btnClearSearch.visibility = if (searchQuery.isNotEmpty()) View.VISIBLE else View.GONE
                // Filters on every keystroke over the full static list.
                filterEmoticons()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clear search click
        btnClearSearch.setOnClickListener {
            // Clearing fires onTextChanged with empty text, which hides this button and shows the
            // unfiltered list.
            etSearch.text.clear()
        }

        // Adapter setup
        emoticonsAdapter = EmoticonsAdapter(allEmoticons)
        // Two columns.
        rvEmoticons.layoutManager = GridLayoutManager(this, 2)
        rvEmoticons.adapter = emoticonsAdapter
    }

    /**
     * Keeps items that pass both tests. The search is a case-insensitive substring match on the
     * text, the category or any tag. For example, with category "All", the query "sad" returns
     * every Sad item plus the Love hug "(づ◡﹏◡)づ" and the Animals "(=;ｪ;=)", because both carry a
     * "sad" tag.
     */
    private fun filterEmoticons() {
        val filtered = allEmoticons.filter { item ->
            // Category filter
            val matchesCategory = selectedCategory == "All" || item.category.equals(selectedCategory, ignoreCase = true)
            
            // Search filter
            val matchesSearch = if (searchQuery.isEmpty()) {
                // An empty query lets every item in the category through.
                true
            } else {
                // Substring matching means short queries are broad: "cat" also matches any tag or
                // category that merely contains those letters.
                item.text.contains(searchQuery, ignoreCase = true) ||
                item.category.contains(searchQuery, ignoreCase = true) ||
                item.tags.any { it.contains(searchQuery, ignoreCase = true) }
            }

            matchesCategory && matchesSearch
        }
        // Replaces the whole list. A filter with no matches leaves an empty grid.
        emoticonsAdapter.updateList(filtered)
    }

    // --- Emoticon Creator Tab Logic ---

    private fun setupCreatorTab() {
        // Populate chips
        populateChipGroup(cgLeftArm, leftArms, "(", "Left Arm")
        // These defaults, the fallbacks in updateCreatorPreview and the values in
        // resetCreatorToDefault are the same strings and must be changed together.
        populateChipGroup(cgLeftEye, leftEyes, "◕", "Left Eye")
        populateChipGroup(cgMouth, mouths, "‿", "Mouth")
        populateChipGroup(cgRightEye, rightEyes, "◕", "Right Eye")
        populateChipGroup(cgRightArm, rightArms, ")", "Right Arm")

        // Setup buttons
        btnCreatorCopy.setOnClickListener {
            // Copies the shown preview text, not a recomputed value.
            val text = tvCreatorPreview.text.toString()
            copyToClipboard(text)
        }

        btnCreatorShare.setOnClickListener {
            val text = tvCreatorPreview.text.toString()
            shareText(text)
        }

        // Picks a random chip in every group, then rebuilds the preview.
        btnCreatorRandom.setOnClickListener {
            randomizeCreator()
        }

        // Run initial preview construction
        updateCreatorPreview()
    }

    /**
     * Clears the group first, so calling it again does not duplicate chips. Each chip's id is its
     * list index, which getSelectedComponent maps straight back to the string. groupLabel is
     * accepted but not read.
     */
    private fun populateChipGroup(cg: ChipGroup, list: List<String>, defaultVal: String, @Suppress("UNUSED_PARAMETER") groupLabel: String) {
        cg.removeAllViews()
        list.forEachIndexed { index, item ->
            val displayStr = if (item.isEmpty()) "Empty" else item
            // Reuses the category chip layout for every part chip.
            val chip = layoutInflater.inflate(R.layout.layout_category_chip, cg, false) as Chip
            chip.text = displayStr
            chip.id = index
            // Only a chip whose value equals defaultVal starts checked. If defaultVal is not in
            // the list, none is, and the preview falls back to the fallback string.
            chip.isChecked = (item == defaultVal)
            chip.isSaveEnabled = false

            // Listen to change, compose mixed sequence
            chip.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Only the newly checked chip triggers a rebuild, and an uncheck alone changes
                    // nothing. Posted: the group records the new chip only after this listener
                    // returns.
                    cg.post { updateCreatorPreview() }
                }
            }
            // Children are added in list order, so the child index equals the list index.
            cg.addView(chip)
        }
    }

    /**
     * Maps the group's checked id back to a part. For example, a checked id of 1 in cgMouth
     * returns mouths[1], which is "‿". View.NO_ID is -1, so the >= 0 check already excludes it. No
     * selection, or an id outside the list, yields the fallback.
     */
    private fun getSelectedComponent(cg: ChipGroup, list: List<String>, fallback: String): String {
        val checkedId = cg.checkedChipId
        return if (checkedId != View.NO_ID && checkedId >= 0 && checkedId < list.size) {
            list[checkedId]
        } else {
            fallback
        }
    }

    private fun updateCreatorPreview() {
        val leftArm = getSelectedComponent(cgLeftArm, leftArms, "(")
        val leftEye = getSelectedComponent(cgLeftEye, leftEyes, "◕")
        val mouth = getSelectedComponent(cgMouth, mouths, "‿")
        val rightEye = getSelectedComponent(cgRightEye, rightEyes, "◕")
        val rightArm = getSelectedComponent(cgRightArm, rightArms, ")")

        // Concatenates with no separators. The defaults give "(◕‿◕)". Picking the empty entries
        // for both arms gives "◕‿◕".
        val composed = "$leftArm$leftEye$mouth$rightEye$rightArm"
        tvCreatorPreview.text = composed
    }

    /**
     * Checks each default chip, then rebuilds at once. Any chip whose state actually changed also
     * posts its own rebuild, which runs after the groups record the change.
     */
    private fun resetCreatorToDefault() {
        selectChipByValue(cgLeftArm, leftArms, "(")
        selectChipByValue(cgLeftEye, leftEyes, "◕")
        selectChipByValue(cgMouth, mouths, "‿")
        selectChipByValue(cgRightEye, rightEyes, "◕")
        selectChipByValue(cgRightArm, rightArms, ")")
        updateCreatorPreview()
    }

    /**
     * Finds the chip by its list position, which equals its child index. A value missing from the
     * list leaves the group as it is.
     */
    private fun selectChipByValue(cg: ChipGroup, list: List<String>, value: String) {
        val index = list.indexOf(value)
        if (index != -1) {
            val chip = cg.getChildAt(index) as? Chip
            chip?.isChecked = true
        }
    }

    /**
     * Each part is chosen independently, so the result may include an empty arm.
     */
    private fun randomizeCreator() {
        randomlySelectChip(cgLeftArm, leftArms)
        randomlySelectChip(cgLeftEye, leftEyes)
        randomlySelectChip(cgMouth, mouths)
        randomlySelectChip(cgRightEye, rightEyes)
        randomlySelectChip(cgRightArm, rightArms)
        updateCreatorPreview()
    }

    private fun randomlySelectChip(cg: ChipGroup, list: List<String>) {
        if (list.isNotEmpty()) {
            // Uses Kotlin's default Random over the valid indices. If it picks the chip that is
            // already checked, nothing changes and that part stays the same.
            val randomIndex = list.indices.random()
            val chip = cg.getChildAt(randomIndex) as? Chip
            chip?.isChecked = true
        }
    }

    // --- Utility Actions ---

    private fun copyToClipboard(text: String) {
        // Blank text is ignored with no toast.
        if (text.isNotBlank()) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // "Emoticon" is only the clip's label. The emoticon itself is the clip text.
            val clip = ClipData.newPlainText("Emoticon", text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Copied to clipboard: $text", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareText(text: String) {
        if (text.isNotBlank()) {
            // A plain-text send intent with the emoticon as EXTRA_TEXT.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Wrapping in a chooser makes the system show the app picker each time.
            startActivity(Intent.createChooser(intent, "Share Emoticon"))
        }
    }

    // --- Inner Models and Adapter ---

    data class EmoticonItem(
        val text: String,
        val category: String,
        val tags: List<String>
    )

    /**
     * An inner class, so its holders can call the activity's copyToClipboard, shareText and
     * getColor.
     */
    inner class EmoticonsAdapter(private var list: List<EmoticonItem>) :
        RecyclerView.Adapter<EmoticonsAdapter.EmoticonViewHolder>() {

        fun updateList(newList: List<EmoticonItem>) {
            this.list = newList
            // Rebinds every visible card, since the filtered list can change in any way.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmoticonViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_emoticon_card, parent, false)
            return EmoticonViewHolder(view)
        }

        override fun onBindViewHolder(holder: EmoticonViewHolder, position: Int) {
            // position is always below getItemCount, which reads the same list.
            val item = list[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int = list.size

        /**
         * Nested inner, so it reaches both the adapter and the activity.
         */
        inner class EmoticonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvText: TextView = itemView.findViewById(R.id.tv_emoticon_text)
            val btnCopy: LinearLayout = itemView.findViewById(R.id.btn_copy)
            val btnShare: LinearLayout = itemView.findViewById(R.id.btn_share)
            val ivCopyIcon: ImageView = itemView.findViewById(R.id.iv_copy_icon)
            val tvCopyText: TextView = itemView.findViewById(R.id.tv_copy_text)

            /**
             * Listeners are set again on every bind because holders are recycled, so each tap acts
             * on the item currently bound.
             */
            fun bind(item: EmoticonItem) {
                tvText.text = item.text

                // Copy action
                btnCopy.setOnClickListener {
                    copyToClipboard(item.text)
                    // Highlight state temporarily
                    ivCopyIcon.setImageResource(R.drawable.ic_welcome)
                    // Tints the icon green to mark the copy.
                    ivCopyIcon.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#4CAF50"))
                    tvCopyText.text = "Copied!"
                    tvCopyText.setTextColor(android.graphics.Color.parseColor("#4CAF50"))

                    // Reset back after 1.2s
                    btnCopy.postDelayed({
                        // Runs 1200 ms after the tap on the same views, whatever item they show by
                        // then, and restores the default copy icon, label and color.
                        ivCopyIcon.setImageResource(R.drawable.ic_copy)
                        ivCopyIcon.imageTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.primary_color))
                        tvCopyText.text = "Copy"
                        tvCopyText.setTextColor(getColor(R.color.primary_color))
                    }, 1200)
                }

                // Share action
                btnShare.setOnClickListener {
                    // Uses the same share flow as the creator tab.
                    shareText(item.text)
                }
            }
        }
    }
}
