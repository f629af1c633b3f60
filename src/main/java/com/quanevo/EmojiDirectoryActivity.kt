/*
 * Runs a screen that builds an emoji catalogue in memory, shows one category at a time in a
 * six-column grid, and lets the user tap tiles to copy each glyph and append it to a text board.
 * The board can be trimmed, cleared, copied or shared. onCreate binds the views, fills allEmojis
 * once from code-point ranges, flag letter pairs and literal string lists, then wires the
 * listeners before the first filterEmojis call. filterEmojis rebuilds filteredEmojis, the same
 * list instance the adapter reads, either from the selected tab or, when a search query is
 * present, from every category. boardText is the only board state, and each change to it is
 * followed by updateBoardView.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

class EmojiDirectoryActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnReset: ImageButton
    private lateinit var tvBoardText: TextView
    private lateinit var btnBoardBackspace: ImageButton
    private lateinit var btnBoardClear: MaterialButton
    private lateinit var btnBoardShare: MaterialButton
    private lateinit var btnBoardCopy: MaterialButton
    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageButton
    private lateinit var tabLayout: TabLayout
    private lateinit var rvEmojis: RecyclerView

    private lateinit var emojiAdapter: EmojiAdapter

    /**
     * Internal category keys, matched by position against categoriesBangla. Both lists have 11
     * entries, and the tab listener reads categories[tab.position], so an entry added to one list
     * needs its partner at the same index in the other.
     */
    private val categories = listOf(
        "Smileys", "People", "Animals", "Food", "Travel", "Activities", "Objects", "Symbols", "Flags", "Special", "Premium"
    )

    /**
     * Tab labels only. They are never compared with EmojiItem.category, which always holds the
     * English key.
     */
    private val categoriesBangla = listOf(
        "হাসি (Smileys)", "মানুষ (People)", "পশুপাখি (Animals)", "খাবার (Food)", "ভ্রমণ (Travel)",
        "বিনোদন (Activities)", "জিনিসপত্র (Objects)", "প্রতীক (Symbols)", "পতাকা (Flags)", "স্পেশাল (Special)",
        "\u09AA\u09CD\u09B0\u09BF\u09AE\u09BF\u09DF\u09BE\u09AE (Premium)"
    )

    /**
     * Starts as categories[0], the first tab, so the grid shown before any tab event agrees with
     * the tab strip.
     */
    private var selectedCategory = "Smileys"
    /**
     * Trimmed text from etSearch. A non-empty value makes filterEmojis ignore selectedCategory and
     * search all categories.
     */
    private var searchQuery = ""

    /**
     * Concatenated glyphs from tapped tiles. It is shown only through tvBoardText, so
     * updateBoardView must run after each change.
     */
    private var boardText = ""

    /**
     * Tags are lowercase words matched by case-insensitive substring in filterEmojis. An empty tag
     * list leaves the item reachable only through its tab or by its glyph.
     */
    data class EmojiItem(val emoji: String, val category: String, val tags: List<String>)

    /**
     * Filled once by loadEmojiData. Its order is the order of the add calls, and filtering keeps
     * that order, so it is also the grid order.
     */
    private val allEmojis = ArrayList<EmojiItem>()
    /**
     * Passed by reference to EmojiAdapter, so it must be cleared and refilled in place rather than
     * replaced.
     */
    private val filteredEmojis = ArrayList<EmojiItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji_directory)

        /**
         * Makes the status bar see-through, then clears the light-status-bar appearance on API 30
         * and later, and the legacy flag on every level, so the status icons draw light.
         */
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        /**
         * Order matters. The lateinit views must be bound before any listener uses them, and
         * setupSearchAndTabs creates emojiAdapter, which filterEmojis calls notifyDataSetChanged
         * on.
         */
        initViews()
        loadEmojiData()
        setupBoardListeners()
        setupSearchAndTabs()
        filterEmojis()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnReset = findViewById(R.id.btn_reset)
        tvBoardText = findViewById(R.id.tv_board_text)
        btnBoardBackspace = findViewById(R.id.btn_board_backspace)
        btnBoardClear = findViewById(R.id.btn_board_clear)
        btnBoardShare = findViewById(R.id.btn_board_share)
        btnBoardCopy = findViewById(R.id.btn_board_copy)
        etSearch = findViewById(R.id.et_search)
        btnClearSearch = findViewById(R.id.btn_clear_search)
        tabLayout = findViewById(R.id.tab_layout)
        rvEmojis = findViewById(R.id.rv_emojis)
    }

    private fun loadEmojiData() {
        // Clearing first keeps a second call from doubling every entry.
        allEmojis.clear()

        // 1. Smileys & Emotion
        addEmojiRange(0x1F600..0x1F64F, "Smileys")
        // Tags come from getEmojiTags, keyed by code point alone, so the category argument decides
        // only the tab, not the search words.
        addEmojiRange(0x1F910..0x1F917, "Smileys")
        addEmojiRange(0x1F920..0x1F92F, "Smileys")
        addEmojiRange(0x1F970..0x1F97A, "Smileys")

        // Heart symbols
        addEmojiRange(0x1F493..0x1F49F, "Smileys")
        addEmojiCode(0x2764, "Smileys") // Heart
        addEmojiRange(0x1FAE0..0x1FAE7, "Smileys")

        // 2. People & Body
        addEmojiRange(0x1F440..0x1F492, "People")
        addEmojiRange(0x1F918..0x1F91F, "People") // Hand gestures
        addEmojiRange(0x1F9D0..0x1F9FF, "People")
        // Gesture symbols
        addEmojiRange(0x270A..0x270D, "People")
        addEmojiRange(0x1FAF0..0x1FAF6, "People")

        // 3. Animals & Nature
        addEmojiRange(0x1F400..0x1F43E, "Animals")
        addEmojiRange(0x1F980..0x1F9AE, "Animals")
        // Overlaps the Travel range 0x1F301..0x1F31F below. addEmojiRange adds without checking
        // existing entries, so those code points appear as two items, one per tab, and twice in
        // search results.
        addEmojiRange(0x1F300..0x1F320, "Animals")
        addEmojiRange(0x1F330..0x1F346, "Animals")
        addEmojiRange(0x1FAA0..0x1FAA8, "Animals")
        addEmojiRange(0x1FAB0..0x1FABC, "Animals")

        // 4. Food & Drinks
        addEmojiRange(0x1F347..0x1F353, "Food")
        addEmojiRange(0x1F354..0x1F37F, "Food")
        addEmojiRange(0x1F950..0x1F96F, "Food")
        addEmojiRange(0x1F9C0..0x1F9C9, "Food")
        addEmojiRange(0x1FAC0..0x1FAD6, "Food")

        // 5. Travel & Places
        addEmojiRange(0x1F680..0x1F6C5, "Travel")
        addEmojiRange(0x1F3E0..0x1F3F0, "Travel")
        addEmojiRange(0x1F301..0x1F31F, "Travel")
        // These code points also sit inside the Animals range 0x1F980..0x1F9AE. They get animal
        // tags from getEmojiTags and appear under both tabs.
        addEmojiRange(0x1F98A..0x1F991, "Travel")

        // 6. Activities & Sports
        addEmojiRange(0x1F380..0x1F39F, "Activities")
        addEmojiRange(0x1F3A0..0x1F3C4, "Activities")
        addEmojiRange(0x1F940..0x1F94F, "Activities")

        // 7. Objects
        addEmojiRange(0x1F4A0..0x1F4FA, "Objects")
        addEmojiRange(0x1F500..0x1F54E, "Objects")
        // Overlaps the People range 0x1F9D0..0x1F9FF for 0x1F9E0..0x1F9FF, so each of those code
        // points yields one People item and one Objects item.
        addEmojiRange(0x1F9E0..0x1F9FF, "Objects")
        addEmojiRange(0x1FA70..0x1FA86, "Objects")
        addEmojiRange(0x1FA90..0x1FA9F, "Objects")

        // 8. Symbols
        addEmojiRange(0x2600..0x26FF, "Symbols")
        addEmojiRange(0x2700..0x27BF, "Symbols")
        // Falls entirely inside the Objects range 0x1F500..0x1F54E. Every code point here is a
        // second item under Symbols, tagged from the object branch of getEmojiTags.
        addEmojiRange(0x1F500..0x1F53D, "Symbols")

        // 9. Flags
        val countryCodes = listOf(
            "BD", "US", "IN", "GB", "CA", "AU", "JP", "DE", "FR", "BR", "AR",
            "ES", "IT", "CN", "RU", "SA", "AE", "PK", "KR", "TR", "MY", "SG",
            "QA", "ZA", "EG", "MX", "CH", "SE", "NO", "DK", "FI", "NL", "BE",
            "PT", "NZ", "IE", "PL", "UA", "GR", "ID", "TH", "VN", "PH", "LK",
            "NP", "AF", "IQ", "IR", "IL", "CL", "CO", "PE", "VE", "MA", "KE",
            "NG", "GH", "ZW", "JM", "CU", "IS", "DZ", "AO", "AT", "BH", "BY",
            "KH", "CM", "CR", "HR", "CY", "CZ", "EC", "EE", "ET", "GE", "GH",
            "GT", "HN", "HU", "IS", "JO", "KZ", "KW", "LV", "LB", "LY", "LT",
            "LU", "MO", "MG", "MV", "MT", "MC", "MN", "ME", "MA", "MM", "NA",
            "NG", "OM", "PA", "PY", "PE", "RO", "SN", "RS", "SK", "SI", "LK",
            "SD", "SY", "TW", "TZ", "TN", "UG", "UY", "UZ", "YE", "ZM"
        ).distinct()

        // Each letter maps to a regional indicator symbol; two of them form a flag
        for (code in countryCodes) {
            // Works on the list after distinct(), which drops the repeated codes such as "GH" and
            // keeps the first position. For "BD", 'B' - 'A' = 1, so char1 is 0x1F1E7, and 'D'
            // gives char2 as 0x1F1E9.
            val char1 = code[0].code - 'A'.code + 0x1F1E6
            val char2 = code[1].code - 'A'.code + 0x1F1E6
            // Each regional indicator lies above 0xFFFF, so each getEmojiString call yields a
            // surrogate pair, and a flag string has length 4.
            val emojiStr = getEmojiString(char1) + getEmojiString(char2)
            // The lowercased code becomes a tag, so searching "bd" or "BD" finds this flag,
            // because tag matching ignores case.
            allEmojis.add(EmojiItem(emojiStr, "Flags", listOf("flag", "country", "nation", code.lowercase())))
        }

        // 10. Special/Rare Symbols
        val rareSymbols = listOf(
            "\uD80C\uDD8F", "\uD80C\uDCE0", "\uD80C\uDD53", "\uD80C\uDD97",
            "\uD80C\uDD88", "\uD80C\uDD3F", "\uD80C\uDD43", "\uD80C\uDD5F", "\uD80C\uDDA4",
            "\uD80C\uDDA3", "\uD80C\uDDA6", "\uD80C\uDC79", "\uD80C\uDC7A", "\uD80C\uDC10",
            "\uD80C\uDC21", "\uD80C\uDC20", "\uD80C\uDC89", "\uD80C\uDDE2",
            "\uD80C\uDDDA", "\uD80C\uDE54", "\uD80C\uDE82", "\uD80C\uDCE1",
            "\uD80C\uDCE9", "\uD80C\uDCEC", "\uD80C\uDD99", "\uD80C\uDD8C",
            "\uD80C\uDD93",

            "✦", "✧", "★", "☆", "\u2604\uFE0E", "🪐",
            "❂", "❃", "✿", "❀", "\u2748", "\u2749", "\u274A",
            "☣", "☠", "☤", "☥", "☮", "☯", "☸",
            "☽", "☾", "☼", "☀", "☁", "☂", "☃", "☄",
            "☇", "☈",

            "( \u0361\u00B0 \u035C\u0296 \u0361\u00B0)", "( \u0360\u00B0 \u035F\u0296 \u0361\u00B0)",
            "( \u0361\u00B0 <thead> <tbody> <tfoot>)",
            "( \u0361\u0298 \u035C\u0296 \u0361\u0298)", "\u0CA0_\u0CA0", "\u00AF\\_(\u30C4)_/\u00AF",
            "(\u0E07'\u0300-'\u0301)\u0E07", "(\u0361o\u203FO\u0361)", "\u30D8( ^o^)\u30CE",
            "(\u2283\uFF61\u2022\u0301\u203F\u2022\u0300\uFF61)\u2283", "\u1566(\u00F2_\u00F3)\u1564",
            "\u0295\u2022\u1D25\u2022\u0294",

            "\u2699\uFE0E", "\u2693\uFE0E", "\u2696\uFE0E", "\u2708\uFE0E", "\u2709\uFE0E",
            "\u2702\uFE0E", "\u270F\uFE0E", "\u2712\uFE0E",

            "✓", "✔", "✗", "✘", "✚", "✝", "✞", "✟", "✠", "✡",
            "✦", "✧", "✩", "✪", "✫", "✬", "✭", "✮", "✯", "✰", "✨",

            "❶", "❷", "❸", "❹", "❺", "❻", "❼", "❽",
            "❾", "❿", "➀", "➁", "➂", "➃", "➄", "➅", "➆",
            "➇", "➈", "➉", "Ⅰ", "Ⅱ", "Ⅲ", "Ⅳ", "Ⅴ", "Ⅵ", "Ⅶ", "Ⅷ", "Ⅸ", "Ⅹ", "Ⅺ", "Ⅻ"
        )

        // Builds tags per literal. Unlike the code-point ranges, these strings are kept exactly as
        // written, including repeats that occur in the list.
        for (sym in rareSymbols) {
            val tags = ArrayList<String>()
            tags.addAll(listOf("rare", "secret", "special", "unusual"))
            // length counts UTF-16 units. A single character above 0xFFFF, such as a surrogate
            // pair, has length 2 and takes the else branch. Multi-character text such as the
            // parenthesised faces goes here.
            if (sym.length > 2) {
                tags.add("lenny"); tags.add("face"); tags.add("text")
            } else {
                // codePointAt reads a whole surrogate pair as one code point, so the range checks
                // below see the real value rather than the high surrogate.
                val code = sym.codePointAt(0)
                if (code in 0x13000..0x1342F) {
                    tags.addAll(listOf("egyptian", "hieroglyph", "ancient", "history", "picture"))
                } else if (code in 0x2600..0x27BF) {
                    tags.addAll(listOf("aesthetic", "star", "symbol", "decoration", "bullet"))
                } else {
                    tags.add("symbol")
                }
            }
            // Every literal here is filed under "Special", whatever tags it received.
            allEmojis.add(EmojiItem(sym, "Special", tags))
        }

        // 11. Premium / Combination Symbols
        val premiumSymbols = listOf(
            "\u2570( \u0361\u00B0 \u035C\u0296 \u0361\u00B0 )\u3064\u2500\u2500\u2606*:\u30FB\uFF9F",
            "(\u2283\uFF61\u2022\u0301\u203F\u2022\u0300\uFF61)\u2283 \uD83D\uDC96",
            "(\u3065\uFFE3 \u00B3\uFFE3)\u3065 \uD83C\uDF39",
            "\u00AF\\_(\u30C4)_/\u00AF \uD83E\uDD37\u200D\u2642\uFE0F",
            "(\u273F \u2665\u203F\u2665) \uD83D\uDC90",
            "\uFF08\u3063\u30FB\u2200\u30FB\uFF09\u3063 \uD83C\uDF55",
            "\u30D8\uFF08\u3002\u25A1\u00B0\uFF09\u30D8 \uD83D\uDC8A",
            "(\u0E07'\u0300-'\u0301)\u0E07 \uD83E\uDD4A",
            "\u0295\u2022\u1D25\u2022\u0294 \uD83C\uDF6F",
            "(=^\uFF65^=) \uD83D\uDC1F",
            "\u2728\uD83E\uDD8B\uD83E\uDD40\u2728",
            "\u263E\u2708\uFE0E\u2601\uFE0E",
            "\uD83D\uDD4A\uFE0F\u2728\uD83E\uDD0D",
            "\uD83C\uDF0A\u2600\uFE0F\uD83C\uDF34",
            "\u2615\uD83C\uDF41\uD83C\uDF42",
            "\uD83E\uDE90\u2728\uD83C\uDF0C",
            "\uD83D\uDC51\uD83D\uDD25\uD83D\uDC51",
            "\uD83C\uDF77\u2728\uD83D\uDDA4",
            "\uD83E\uDDF8\uD83C\uDF80\uD83C\uDF6D",
            "\uD83E\uDD84\uD83D\uDCAB\uD83C\uDF38",
            "\uD83C\uDFA7\uD83C\uDFB6\uD83D\uDDA4",
            "\uD83C\uDFAE\uD83E\uDD64\uD83C\uDF7F",
            "\uD83C\uDFE1\uD83D\uDC69\u200D\u2764\uFE0F\u200D\uD83D\uDC68\u2728",
            "\uD83D\uDC8D\u2764\uFE0F\uD83D\uDD25",
            "\uD83D\uDE80\uD83C\uDF0C\uD83D\uDCAB",
            "\uD83D\uDEB6\u200D\u2642\uFE0F\uD83D\uDCA8\uD83D\uDE93",
            "\uD83E\uDDD1\u200D\uD83D\uDCBB\u2615\uD83D\uDD25",
            "\uD83C\uDF93\uD83D\uDCBC\uD83D\uDE80",
            "\uD83D\uDECC\uD83D\uDCA4\u23F0",
            "\uD83C\uDF27\uFE0F\u2615\uD83D\uDCD6",
            "\uD83C\uDFCB\uFE0F\u200D\u2642\uFE0F\uD83D\uDCAA\uD83D\uDD25",
            "\uD83D\uDE97\uD83D\uDCA8\uD83D\uDEE3\uFE0F",
            "\uD83C\uDF05\uD83E\uDDD8\u200D\u2640\uFE0F\u2728",
            "\uD83C\uDF55\uD83C\uDFAC\uD83D\uDECB\uFE0F",
            "\uD83E\uDD69\uD83D\uDD25\uD83C\uDF7A",
            "\uD83D\uDED2\uD83D\uDECD\uFE0F\uD83D\uDCB3",
            "\uD83E\uDD73\uD83C\uDF89\uD83C\uDF81",
            "\u2500\u2500\u2500 \u22C6\u22C5\u2606\u22C5\u22C6 \u2500\u2500\u2500",
            "\u2500\u2500\u2500\u203B \u00B7\u2746\u00B7 \u203B\u2500\u2500\u2500",
            "\u2022\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2022",
            "\u2606.\uFF61.:*\u3000\u3000.\uFF61.:*\u2606",
            "\u2605\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501",
            "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2605",
            "\u2727\uFF65\uFF9F: *\u2727\uFF65\uFF9F:*",
            "*:\uFF65\uFF9F\u2727*:\uFF65\uFF9F\u2727"
        )

        // Checks run in order and the first match wins. A divider that also contains parentheses
        // is still tagged only as a divider.
        for (sym in premiumSymbols) {
            val tags = ArrayList<String>()
            tags.addAll(listOf("premium", "combo", "art", "aesthetic", "secret", "special"))
            if (sym.contains("──") || sym.contains("━━")) {
                tags.addAll(listOf("divider", "border", "line", "decor"))
            } else if (sym.contains("(") && sym.contains(")")) {
                tags.addAll(listOf("lenny", "face", "magic", "text"))
            } else if (sym.length > 8) {
                tags.addAll(listOf("status", "scene", "story"))
            } else {
                tags.addAll(listOf("mix", "pair"))
            }
            allEmojis.add(EmojiItem(sym, "Premium", tags))
        }
    }

    /**
     * IntRange is inclusive at both ends, so 0x1FAE0..0x1FAE7 adds 8 items. Unassigned code points
     * inside a range are still added and render as whatever the font supplies.
     */
    private fun addEmojiRange(range: IntRange, category: String) {
        for (code in range) {
            allEmojis.add(EmojiItem(getEmojiString(code), category, getEmojiTags(code)))
        }
    }

    private fun addEmojiCode(code: Int, category: String) {
        allEmojis.add(EmojiItem(getEmojiString(code), category, getEmojiTags(code)))
    }

    /**
     * Character.toChars returns one char for values up to 0xFFFF and a surrogate pair above that.
     * It throws for values outside the Unicode range, which none of the literal ranges here reach.
     */
    private fun getEmojiString(codePoint: Int): String {
        return String(Character.toChars(codePoint))
    }

    /**
     * The first matching branch wins, though 0x1F301..0x1F31F also get the place tags after it,
     * and a code point with no branch gets an empty list. Such an
     * item can only be found through its tab or by pasting the glyph itself. For example,
     * 0x1F9D0..0x1F9DF, added under People, fall in no branch.
     */
    private fun getEmojiTags(code: Int): List<String> {
        // A fresh list is built per call, so items never share a mutable tag list.
        val tags = ArrayList<String>()
        when (code) {
            in 0x1F600..0x1F64F -> tags.addAll(listOf("smiley", "face", "happy", "laugh", "grin", "angry", "cry", "sad", "expression"))
            in 0x1F910..0x1F92F, in 0x1F970..0x1F97F, in 0x1FAE0..0x1FAE7 -> tags.addAll(listOf("smiley", "face", "happy", "laugh", "grin", "angry", "cry", "sad", "expression", "love", "heart", "emotion"))
            in 0x1F493..0x1F49F -> tags.addAll(listOf("heart", "love", "romance", "valentine"))
            in 0x1F440..0x1F492 -> tags.addAll(listOf("people", "hand", "finger", "gesture", "eye", "body", "clothes"))
            in 0x1FAF0..0x1FAF6 -> tags.addAll(listOf("hand", "finger", "gesture", "love", "heart"))
            in 0x1F400..0x1F43F, in 0x1F980..0x1F9AE, in 0x1FAA0..0x1FAA8 -> tags.addAll(listOf("animal", "nature", "pet", "wildlife", "dog", "cat", "bird", "fish", "insect"))
            in 0x1F300..0x1F32C, in 0x1FAB0..0x1FABC -> tags.addAll(listOf("nature", "weather", "star", "sky", "flower", "tree", "plant", "leaf"))
            in 0x1F330..0x1F346 -> tags.addAll(listOf("plant", "flower", "tree", "nature", "leaf"))
            in 0x1F347..0x1F37F, in 0x1F950..0x1F96F, in 0x1F9C0..0x1F9C9, in 0x1FAC0..0x1FAD6 -> tags.addAll(listOf("food", "drink", "fruit", "vegetable", "meal", "beverage", "snack", "sweet"))
            in 0x1F680..0x1F6C5 -> tags.addAll(listOf("vehicle", "travel", "transport", "car", "train", "plane", "ship"))
            in 0x1F3E0..0x1F3F0, in 0x1F301..0x1F31F -> tags.addAll(listOf("building", "house", "place", "home", "city", "earth", "sky", "moon", "star"))
            in 0x1F380..0x1F39F -> tags.addAll(listOf("celebration", "party", "activity", "gift", "holiday"))
            in 0x1F3A0..0x1F3C9, in 0x1F940..0x1F94F -> tags.addAll(listOf("sports", "music", "art", "game", "entertainment", "medal"))
            in 0x1F4A0..0x1F4FA -> tags.addAll(listOf("object", "office", "money", "tool", "letter"))
            in 0x1F500..0x1F570, in 0x1F9E0..0x1F9FF, in 0x1FA70..0x1FA86, in 0x1FA90..0x1FA9F -> tags.addAll(listOf("object", "tool", "device", "clock", "light", "clothing", "medical", "toy"))
            in 0x2600..0x26FF, in 0x2700..0x27BF -> tags.addAll(listOf("symbol", "arrow", "star", "heart", "mark", "warning", "weather", "game"))
        }
        // The when already matched 0x1F300..0x1F32C for these values, so the place tags are added
        // here. For example, 0x1F310 ends with both the weather list and this list, with "sky" and
        // "star" appearing only once.
        if (code in 0x1F301..0x1F31F) tags.addAll(listOf("building", "house", "place", "home", "city", "earth", "moon"))
        return tags
    }

    private fun setupBoardListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Clearing etSearch fires onTextChanged, which refilters. Selecting tab 0 fires
        // onTabSelected only if another tab was selected; otherwise selectedCategory is already
        // "Smileys".
        btnReset.setOnClickListener {
            etSearch.text.clear()
            tabLayout.getTabAt(0)?.select()
            clearBoard()
            Toast.makeText(this, "Reset completed", Toast.LENGTH_SHORT).show()
        }

        btnBoardBackspace.setOnClickListener {
            if (boardText.isNotEmpty()) {
                // Works in code points so a surrogate pair is never split. A flag is two code
                // points, and a joined sequence is several, so each press removes only the last
                // one.
                val len = boardText.codePointCount(0, boardText.length)
                if (len > 0) {
                    // offsetByCodePoints(0, len - 1) is the char index where the last code point
                    // starts. With "ab" plus one pair, len is 3 and the offset is 2, so the pair
                    // is dropped whole.
                    val newLen = boardText.offsetByCodePoints(0, len - 1)
                    boardText = boardText.substring(0, newLen)
                    updateBoardView()
                }
            }
        }

        btnBoardClear.setOnClickListener {
            clearBoard()
        }

        btnBoardCopy.setOnClickListener {
            // The copy and share buttons both refuse an empty board with a toast rather than
            // sending an empty string.
            if (boardText.isNotEmpty()) {
                copyToClipboard(boardText)
            } else {
                Toast.makeText(this, "Board is empty", Toast.LENGTH_SHORT).show()
            }
        }

        btnBoardShare.setOnClickListener {
            if (boardText.isNotEmpty()) {
                shareText(boardText)
            } else {
                Toast.makeText(this, "Board is empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shared by the clear button and the reset button.
     */
    private fun clearBoard() {
        boardText = ""
        updateBoardView()
    }

    private fun updateBoardView() {
        tvBoardText.text = boardText
    }

    private fun setupSearchAndTabs() {
        // Setup tabs
        for (cat in categoriesBangla) {
            // Tabs are added in categoriesBangla order, which ties tab.position to the index into
            // categories.
            tabLayout.addTab(tabLayout.newTab().setText(cat))
        }

        // Attached after the tabs exist, so adding them fires no callback here.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Reselecting the current tab does nothing, since onTabReselected is empty.
                selectedCategory = categories[tab.position]
                filterEmojis()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Search text change
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming means input made only of spaces counts as empty, so the tab filter
                // stays in force.
                searchQuery = s?.toString()?.trim() ?: ""
                // The clear button shows only while a non-empty trimmed query exists.
                btnClearSearch.visibility = if (searchQuery.isNotEmpty()) View.VISIBLE else View.GONE
                filterEmojis()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Clear search
        btnClearSearch.setOnClickListener {
            // Clearing the text routes through onTextChanged, which resets searchQuery and hides
            // this button.
            etSearch.text.clear()
        }

        // RecyclerView
        emojiAdapter = EmojiAdapter(filteredEmojis) { item ->
            copyToClipboard(item.emoji)
            boardText += item.emoji
            updateBoardView()
        }

        val spanCount = 6 // 6 columns for emojis
        rvEmojis.layoutManager = GridLayoutManager(this, spanCount)
        rvEmojis.adapter = emojiAdapter
    }

    /**
     * With a query, category is ignored. Glyph matching is case-sensitive substring, and tag
     * matching ignores case. For example, "cat" on the Food tab returns animal items tagged "cat".
     */
    private fun filterEmojis() {
        filteredEmojis.clear()
        val filtered = allEmojis.filter { item ->
            val matchesCategory = if (searchQuery.isNotEmpty()) true else item.category == selectedCategory
            val matchesSearch = if (searchQuery.isEmpty()) true else {
                // Substring matching lets short queries hit many tags. For example, "he" matches
                // "heart" and "weather".
                item.emoji.contains(searchQuery) || item.tags.any { tag -> tag.contains(searchQuery, ignoreCase = true) }
            }
            matchesCategory && matchesSearch
        }
        // Refills the list instance the adapter holds. Assigning a new list to filteredEmojis
        // would leave the adapter showing the old one.
        filteredEmojis.addAll(filtered)
        // A full refresh, because the list is rebuilt wholesale with no per-item change tracking.
        emojiAdapter.notifyDataSetChanged()
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Emoji" is the clip label. The copied content is the text argument.
        val clip = ClipData.newPlainText("Emoji", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copied: $text", Toast.LENGTH_SHORT).show()
    }

    private fun shareText(text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser lets the user pick a target app each time for the plain-text intent.
        startActivity(Intent.createChooser(shareIntent, "Share Emoji"))
    }

    /**
     * An inner class, so bind can read the outer activity's members. The adapter only reads the
     * list it is given and never changes it.
     */
    inner class EmojiAdapter(
        private val list: List<EmojiItem>,
        private val onEmojiClick: (EmojiItem) -> Unit
    ) : RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {

        inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji_text)

            /**
             * Runs for each recycled view. Setting the listener here replaces the previous one, so
             * a tap always acts on the item currently bound.
             */
            fun bind(item: EmojiItem) {
                tvEmoji.text = item.emoji
                itemView.setOnClickListener {
                    onEmojiClick(item)
                    // Quick pulse animation
                    itemView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).withEndAction {
                        itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                    }.start()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            // attachToRoot is false because RecyclerView attaches the view itself; parent is
            // passed only for layout parameters.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_emoji_tile, parent, false)
            return EmojiViewHolder(view)
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            holder.bind(list[position])
        }

        /**
         * Reads the shared filteredEmojis, so the count follows each refill after
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = list.size
    }
}
