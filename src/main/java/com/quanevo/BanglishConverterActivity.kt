/*
 * Converts text between Bengali script and Latin-script Banglish, and turns English into Banglish
 * through a network translation. Every edit of the input field goes through the TextWatcher. In
 * the two Bangla modes the output is computed at once, word by word, using a dictionary lookup
 * with a letter-by-letter phonetic fallback. In English mode a shared Runnable is posted on the
 * main-thread Handler; when it fires, a background thread fetches a Bengali translation, which is
 * then romanized by the same Bangla-to-Banglish routine. The checked chip sets currentMode and
 * isBanglaToRoman, which both the watcher and the translation callback read, and a mode change
 * cancels any pending translation and clears both fields.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.ChipGroup
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

class BanglishConverterActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnSwap: ImageButton
    private lateinit var btnClearInput: ImageButton
    private lateinit var btnCopyOutput: ImageButton
    private lateinit var btnShareOutput: ImageButton
    private lateinit var chipGroupMode: ChipGroup
    private lateinit var etInput: EditText
    private lateinit var tvOutput: TextView
    private lateinit var tvInputLabel: TextView
    private lateinit var tvOutputLabel: TextView
    private lateinit var tvCharCount: TextView

    /**
     * True only while currentMode is BANGLA_TO_BANGLISH. The watcher uses it to pick the converter
     * in the two Bangla modes, and the swap button uses it to pick the opposite chip.
     */
    private var isBanglaToRoman = true
    /**
     * Bangla-to-roman lookup, built lazily from the roman-to-Bangla dictionary on first use and
     * then kept for the activity's lifetime; it is null until then.
     */
    private var reverseDictionary: Map<String, String>? = null
    /**
     * Chooses the path onTextChanged takes and is checked again when a translation result arrives;
     * only the chip listener assigns it.
     */
    private var currentMode = Mode.BANGLA_TO_BANGLISH
    /**
     * Bound to the main looper so the delayed translation runs on the UI thread, where it can read
     * etInput.
     */
    private val translationHandler = Handler(Looper.getMainLooper())
    /**
     * One instance is reused so removeCallbacks can match and cancel the pending post, because
     * removeCallbacks compares by identity.
     */
    private val translationRunnable = Runnable { runTranslation() }

    /**
     * One value per chip; the chip listener maps any unknown chip id to BANGLA_TO_BANGLISH.
     */
    private enum class Mode {
        BANGLA_TO_BANGLISH,
        BANGLISH_TO_BANGLA,
        ENGLISH_TO_BANGLISH
    }

    // ==========================================
    // ভাষার ব্যাকরণ ডেটাবেস (Linguistic Data Maps)
    // ==========================================
    private val consonantMap = listOf(
        "\u09a1\u09bc" to "r", "\u09a2\u09bc" to "rh", "\u09af\u09bc" to "y", "ক" to "k", "খ" to "kh", "গ" to "g",
        "ঘ" to "gh", "ঙ" to "ng", "চ" to "ch", "ছ" to "chh", "জ" to "j", "ঝ" to "jh",
        "ঞ" to "ny", "ট" to "t", "ঠ" to "th", "ড" to "d", "ঢ" to "dh", "ণ" to "n",
        "ত" to "t", "থ" to "th", "দ" to "d", "ধ" to "dh", "ন" to "n", "প" to "p",
        "ফ" to "ph", "ব" to "b", "ভ" to "bh", "ম" to "m", "য" to "j", "র" to "r",
        "ল" to "l", "শ" to "sh", "ষ" to "sh", "স" to "s", "হ" to "h", "ৎ" to "t"
    )

    /**
     * Independent vowel letters, matched one character at a time; an independent vowel right after
     * a consonant also suppresses that consonant's inherent "o".
     */
    private val independentVowelMap = listOf(
        "অ" to "o", "আ" to "a", "ই" to "i", "ঈ" to "ee", "উ" to "u", "ঊ" to "oo",
        "ঋ" to "ri", "এ" to "e", "ঐ" to "oi", "ও" to "o", "ঔ" to "ou"
    )

    /**
     * Dependent vowel signs that follow a consonant; each key is a single character.
     */
    private val matraMap = mapOf(
        "া" to "a", "ি" to "i", "ী" to "ee", "ু" to "u", "ূ" to "oo", "ৃ" to "ri",
        "ে" to "e", "ৈ" to "oi", "ো" to "o", "ৌ" to "ou"
    )

    /**
     * Signs, digits and danda marks copied out directly; a consonant followed by one of these
     * counts as word-final and gets no inherent vowel.
     */
    private val specialMap = mapOf(
        "ং" to "ng", "ঃ" to "h", "ঁ" to "n", "০" to "0", "১" to "1", "২" to "2",
        "৩" to "3", "৪" to "4", "৫" to "5", "৬" to "6", "৭" to "7", "৮" to "8",
        "৯" to "9", "।" to ".", "॥" to ".."
    )

    /**
     * In romanization this sign suppresses the inherent vowel and is itself dropped; in the
     * reverse direction it is inserted between consecutive consonants to form a conjunct.
     */
    private val hasanta = "্"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banglish_converter)

        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above the insets controller clears the light-status-bar appearance, so
        // icons are drawn light over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // The legacy flag is cleared on every API level, which covers devices below API 30 where
        // the insets controller is not used.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Views must be assigned before listeners are attached, because the listeners dereference
        // lateinit fields that would throw if still unassigned.
        initViews()
        setupListeners()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnSwap = findViewById(R.id.btn_swap)
        btnClearInput = findViewById(R.id.btn_clear_input)
        btnCopyOutput = findViewById(R.id.btn_copy_output)
        btnShareOutput = findViewById(R.id.btn_share_output)
        chipGroupMode = findViewById(R.id.chip_group_mode)
        etInput = findViewById(R.id.et_input)
        tvOutput = findViewById(R.id.tv_output)
        tvInputLabel = findViewById(R.id.tv_input_label)
        tvOutputLabel = findViewById(R.id.tv_output_label)
        tvCharCount = findViewById(R.id.tv_char_count)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Clearing the field fires the TextWatcher, which also cancels any pending translation and
        // resets the counter; the placeholder is then set again here.
        btnClearInput.setOnClickListener {
            etInput.setText("")
            tvOutput.text = "আউটপুট এখানে দেখাবে..."
        }

        // Toggles between the two Bangla chips; from English mode it selects Bangla-to-Banglish,
        // since isBanglaToRoman is false there. It then moves the current output into the input
        // (after the mode change, which clears the input) and places the cursor at the end.
        btnSwap.setOnClickListener {
            val currentOutput = tvOutput.text.toString()
            if (isBanglaToRoman) {
                chipGroupMode.check(R.id.chip_banglish_to_bangla)
            } else {
                chipGroupMode.check(R.id.chip_bangla_to_banglish)
            }
            if (currentOutput.isNotBlank() && currentOutput != "আউটপুট এখানে দেখাবে..." &&
                currentOutput != "Translating..." &&
                currentOutput != "Translation failed. Check network connection.") {
                etInput.setText(currentOutput)
                etInput.setSelection(currentOutput.length)
            }
        }

        // The queued translation is cancelled before the input is cleared, so a delayed request
        // from the old mode cannot start after the switch.
        chipGroupMode.setOnCheckedChangeListener { _, checkedId ->
            currentMode = when (checkedId) {
                R.id.chip_bangla_to_banglish -> Mode.BANGLA_TO_BANGLISH
                R.id.chip_banglish_to_bangla -> Mode.BANGLISH_TO_BANGLA
                R.id.chip_english_to_banglish -> Mode.ENGLISH_TO_BANGLISH
                else -> Mode.BANGLA_TO_BANGLISH
            }
            isBanglaToRoman = currentMode == Mode.BANGLA_TO_BANGLISH
            translationHandler.removeCallbacks(translationRunnable)
            updateLabels()
            // Clearing the input fires the watcher with blank text, which writes the placeholder
            // and sets the counter to 0.
            etInput.setText("")
            tvOutput.text = "আউটপুট এখানে দেখাবে..."
        }

        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every change, including the programmatic setText calls from the swap, clear
            // and chip handlers.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val input = s?.toString() ?: ""
                // String length counts UTF-16 units, so a Bengali vowel sign or hasanta counts as
                // a character of its own.
                tvCharCount.text = "${input.length} characters"

                // Any earlier delayed translation is dropped first, so in English mode only the
                // last edit in a burst reaches the network.
                translationHandler.removeCallbacks(translationRunnable)

                if (input.isBlank()) {
                    tvOutput.text = "আউটপুট এখানে দেখাবে..."
                } else if (currentMode == Mode.ENGLISH_TO_BANGLISH) {
                    tvOutput.text = "Translating..."
                    // Translation starts only after 800 ms without further typing; each keystroke
                    // restarts this wait.
                    translationHandler.postDelayed(translationRunnable, 800)
                } else {
                    // The Bangla modes convert synchronously on the main thread for every change,
                    // with no delay.
                    tvOutput.text = if (isBanglaToRoman) {
                        convertBanglaToRoman(input)
                    } else {
                        convertRomanToBangla(input)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Copies whatever the output view shows unless it is blank or the placeholder.
        btnCopyOutput.setOnClickListener {
            val text = tvOutput.text.toString()
            if (text.isNotBlank() && text != "আউটপুট এখানে দেখাবে...") {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Banglish", text)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
            }
        }

        // Sends the output through the system share chooser, under the same guard as copying.
        btnShareOutput.setOnClickListener {
            val text = tvOutput.text.toString()
            if (text.isNotBlank() && text != "আউটপুট এখানে দেখাবে...") {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                startActivity(Intent.createChooser(intent, "Share"))
            }
        }
    }

    /**
     * Only label texts and the hint change here; the chip listener calls this after setting
     * currentMode.
     */
    private fun updateLabels() {
        when (currentMode) {
            Mode.BANGLA_TO_BANGLISH -> {
                tvInputLabel.text = "বাংলা লিখুন"
                tvOutputLabel.text = "Banglish Output"
                etInput.hint = "এখানে বাংলা লিখুন..."
            }
            Mode.BANGLISH_TO_BANGLA -> {
                tvInputLabel.text = "Banglish লিখুন"
                tvOutputLabel.text = "বাংলা Output"
                etInput.hint = "Type banglish here... (e.g. ami valo achi)"
            }
            Mode.ENGLISH_TO_BANGLISH -> {
                tvInputLabel.text = "English লিখুন"
                tvOutputLabel.text = "Banglish Output"
                etInput.hint = "Type English here... (e.g. How are you)"
            }
        }
    }

    /**
     * Called by translationRunnable on the main thread; it reads the field at firing time, not the
     * text that scheduled it.
     */
    private fun runTranslation() {
        val input = etInput.text.toString().trim()
        if (input.isBlank()) return
        translateEnglishToBangla(input) { banglaResult ->
            // Skip a result whose mode or text no longer matches what the field shows.
            if (currentMode != Mode.ENGLISH_TO_BANGLISH || etInput.text.toString().trim() != input) {
                return@translateEnglishToBangla
            }
            // An empty result signals failure: translateEnglishToBangla passes an empty string on
            // any exception, and parseGoogleTranslateJson returns one for a response it cannot
            // read.
            if (banglaResult.isNotBlank()) {
                // The Bengali translation is romanized by the same dictionary-plus-phonetic
                // routine used in Bangla-to-Banglish mode.
                val banglishResult = convertBanglaToRoman(banglaResult)
                if (etInput.text.toString().trim().isNotBlank()) {
                    tvOutput.text = banglishResult
                }
            } else {
                tvOutput.text = "Translation failed. Check network connection."
            }
        }
    }

    /**
     * Network I/O runs on a new plain thread, since Android forbids it on the main thread. The
     * callback is delivered on the UI thread, with either the translated text or an empty string
     * if anything throws.
     */
    private fun translateEnglishToBangla(englishText: String, callback: (String) -> Unit) {
        Thread {
            try {
                // The query is URL-encoded so spaces and punctuation survive in the q parameter.
                val encoded = URLEncoder.encode(englishText, "UTF-8")
                val urlStr = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=en&tl=bn&dt=t&q=$encoded"
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                // Connecting and reading may each wait up to 5 seconds before failing into the
                // catch block.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // For an error status getInputStream throws, which also lands in the catch block
                // and yields an empty result.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val banglaText = parseGoogleTranslateJson(response)
                runOnUiThread { callback(banglaText) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { callback("") }
            }
        }.start()
    }

    /**
     * Expects a top-level array whose first element is an array of segments; the first element of
     * each segment is a piece of translated text, and the pieces are joined in order. For example
     * [[["a","x"],["b","y"]]] gives "ab". Any shape mismatch returns an empty string.
     */
    private fun parseGoogleTranslateJson(jsonStr: String): String {
        return try {
            val outerArray = JSONArray(jsonStr)
            val innerArray = outerArray.getJSONArray(0)
            val sb = StringBuilder()
            for (i in 0 until innerArray.length()) {
                sb.append(innerArray.getJSONArray(i).getString(0))
            }
            sb.toString()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Inverts the map on the first call and caches it; later calls ignore the argument. When
     * several roman spellings share one Bangla value, the first in iteration order wins. mapOf
     * keeps insertion order, so ভালো maps back to "valo" rather than "bhalo".
     */
    private fun getBanglaToRomanDict(romanToBanglaDict: Map<String, String>): Map<String, String> {
        if (reverseDictionary == null) {
            val tempMap = HashMap<String, String>()
            for ((roman, bangla) in romanToBanglaDict) {
                val cleanBangla = bangla.lowercase().trim()
                if (!tempMap.containsKey(cleanBangla)) {
                    tempMap[cleanBangla] = roman
                }
            }
            reverseDictionary = tempMap
        }
        // The assertion holds because the branch above assigns the map whenever it is null; all
        // callers run on the main thread.
        return reverseDictionary!!
    }

    /**
     * Splits on runs of whitespace, so newlines and repeated spaces collapse to single spaces in
     * the output. Each word is looked up whole; a word with punctuation attached misses the
     * dictionary and goes through the phonetic routine.
     */
    private fun convertBanglaToRoman(input: String): String {
        val romanToBanglaDict = getRomanToBanglaDict()
        val banglaToRomanDict = getBanglaToRomanDict(romanToBanglaDict)
        val words = input.trim().split(Regex("\\s+"))
        val resultWords = mutableListOf<String>()
        for (word in words) {
            val cleanWord = word.lowercase().trim()
            if (banglaToRomanDict.containsKey(cleanWord)) {
                resultWords.add(banglaToRomanDict[cleanWord]!!)
            } else {
                // The phonetic fallback receives the original word, not the lowercased and trimmed
                // form used for lookup.
                resultWords.add(convertWordToRomanPhonetic(word))
            }
        }
        return resultWords.joinToString(" ")
    }

    /**
     * Romanizes one word by scanning left to right and applying the first rule that fits at each
     * position. In order, the rules are: the two conjuncts, a consonant with ya- or ba-phala, a
     * multi-character consonant key, a single consonant with its sign or hasanta, an independent
     * vowel, a special sign, a bare hasanta (dropped), and anything else (copied). For example, in
     * কথা the ক is first and followed by a consonant, so it gives "ko"; থ takes া, giving "kotha".
     */
    private fun convertWordToRomanPhonetic(word: String): String {
        val res = word
        val out = StringBuilder()
        var i = 0
        while (i < res.length) {
            // Conjuncts ক্ষ and জ্ঞ
            val three = if (i + 3 <= res.length) res.substring(i, i + 3) else null
            // At the start of a word the conjunct is written once; elsewhere its first sound is
            // doubled. For example, পক্ষ gives "po" then "kkh", so "pokkh".
            if (three == "ক${hasanta}ষ") {
                out.append(if (i == 0) "kh" else "kkh")
                i += 3; continue
            }
            if (three == "জ${hasanta}ঞ") {
                out.append(if (i == 0) "gy" else "ggy")
                i += 3; continue
            }

            // Consonant followed by ya-phala or ba-phala
            val c1 = consonantMap.find { it.first == res.substring(i, i + 1) }
            // Phala check: a consonant followed by hasanta plus য or ব adds a y or w glide instead
            // of a conjunct letter.
            if (c1 != null) {
                val next2 = if (i + 3 <= res.length) res.substring(i + 1, i + 3) else null
                // The vowel sign, if any, sits right after the three-character
                // consonant-hasanta-letter group. For example, ব্যা gives "b", "y", "a", so "bya",
                // and consumes four characters.
                val nextMatra = if (i + 3 < res.length) matraMap[res.substring(i + 3, i + 4)] else null

                if (next2 == "${hasanta}য") {
                    out.append(c1.second)
                    if (nextMatra != null) {
                        out.append("y").append(nextMatra)
                        i += 4
                    } else {
                        // Without a vowel sign the glide takes a default "a", so ত্য alone gives
                        // "tya".
                        out.append("ya")
                        i += 3
                    }
                    continue
                }
                if (next2 == "${hasanta}ব") {
                    out.append(c1.second)
                    if (nextMatra != null) {
                        out.append("w").append(nextMatra)
                        i += 4
                    } else {
                        // A ba-phala group that ends the word gets "wo", otherwise "wa"; স্ব alone
                        // gives "swo".
                        val isLast = (i + 3 >= res.length)
                        out.append(if (isLast) "wo" else "wa")
                        i += 3
                    }
                    continue
                }
            }

            // c2 can match only consonantMap keys longer than one character, and it is tried
            // before c3 so such a key is not split into its parts.
            val c2 = if (i + 2 <= res.length) consonantMap.find { it.first == res.substring(i, i + 2) }?.second else null
            val c3 = consonantMap.find { it.first == res.substring(i, i + 1) }?.second

            if (c2 != null) {
                out.append(c2)
                val nextM2 = if (i + 4 <= res.length) res.substring(i + 2, i + 4) else null
                val nextM1 = if (i + 3 <= res.length) res.substring(i + 2, i + 3) else null
                val matra2 = nextM2?.let { matraMap[it] }
                val matra1 = nextM1?.let { matraMap[it] }
                val nextConsonant = nextM1?.let { consonantMap.find { pair -> pair.first == it }?.second }

                // A hasanta after the consonant means no vowel: both characters are consumed and
                // nothing more is appended, so the next consonant follows directly.
                if (nextM1 == hasanta) {
                    i += 3
                } else if (matra2 != null) {
                    out.append(matra2)
                    i += 4
                } else if (matra1 != null) {
                    out.append(matra1)
                    i += 3
                } else {
                    // Inherent vowel "o"
                    val isLast = nextM1 == null || specialMap[nextM1] != null
                    val isFirstOfWord = (i == 0)
                    val nextIsVowel = (nextM1 != null && independentVowelMap.any { it.first == nextM1 })
                    if (!isLast && !nextIsVowel && (isFirstOfWord || nextConsonant == null)) {
                        out.append("o")
                    }
                    i += 2
                }
                continue
            }

            // Single-consonant case, with the same rules at offsets one shorter. In বন্ধু, ব is
            // first and followed by a consonant, so it gives "bo"; ন is followed by hasanta, so it
            // gives "n" alone; ধ takes ু, producing "bondhu".
            if (c3 != null) {
                out.append(c3)
                val nextM2 = if (i + 3 <= res.length) res.substring(i + 1, i + 3) else null
                val nextM1 = if (i + 2 <= res.length) res.substring(i + 1, i + 2) else null
                val matra2 = nextM2?.let { matraMap[it] }
                val matra1 = nextM1?.let { matraMap[it] }
                val nextConsonant = nextM1?.let { consonantMap.find { pair -> pair.first == it }?.second }

                if (nextM1 == hasanta) {
                    i += 2
                } else if (matra2 != null) {
                    out.append(matra2)
                    i += 3
                } else if (matra1 != null) {
                    out.append(matra1)
                    i += 2
                } else {
                    // Inherent vowel "o"
                    val isLast = nextM1 == null || specialMap[nextM1] != null
                    val isFirstOfWord = (i == 0)
                    val nextIsVowel = (nextM1 != null && independentVowelMap.any { it.first == nextM1 })
                    if (!isLast && !nextIsVowel && (isFirstOfWord || nextConsonant == null)) {
                        out.append("o")
                    }
                    i += 1
                }
                continue
            }

            // Reached only when the character is not a consonant; the vowel is written as its own
            // sound.
            val v = independentVowelMap.find { it.first == res.substring(i, i + 1) }
            if (v != null) {
                out.append(v.second)
                i++
                continue
            }

            // Special signs include Bengali digits, which come out as ASCII digits.
            val spec = specialMap[res.substring(i, i + 1)]
            if (spec != null) {
                out.append(spec)
                i++
                continue
            }

            // A hasanta not consumed by a consonant rule is dropped.
            if (res.substring(i, i + 1) == hasanta) {
                i++
                continue
            }

            // Anything unrecognized, such as Latin letters or punctuation, passes through
            // unchanged.
            out.append(res.substring(i, i + 1))
            i++
        }
        return out.toString()
    }

    /**
     * Builds a new map on every conversion call. Keys are lowercase, and some span two or three
     * words for convertRomanToBangla's phrase matching.
     */
    private fun getRomanToBanglaDict(): Map<String, String> {
        return mapOf(
            "ami" to "আমি", "tumi" to "তুমি", "se" to "সে", "apni" to "আপনি", "amar" to "আমার", "tomar" to "তোমার", "tar" to "তার",
            "amader" to "আমাদের", "tomader" to "তোমাদের", "tader" to "তাদের", "valo" to "ভালো", "bhalo" to "ভালো", "kemon" to "কেমন",
            "kemon acho" to "কেমন আছো", "kemon achen" to "কেমন আছেন", "ki" to "কি", "keno" to "কেনো", "kothai" to "কোথা\u09af\u09bc", "kothay" to "কোথা\u09af\u09bc",
            "achi" to "আছি", "acho" to "আছো", "achen" to "আছেন", "hobe" to "হবে", "hoice" to "হ\u09dfেছে", "bhalobasi" to "ভালোবাসি",
            "bhalobasha" to "ভালোবাসা", "valo achi" to "ভালো আছি", "ami valo achi" to "আমি ভালো আছি", "jai" to "যাই", "jao" to "যাও",
            "jacchi" to "যাচ্ছি", "asi" to "আসি", "aschi" to "আসছি", "aso" to "আসো", "bol" to "বল", "bolo" to "বলো", "bolte" to "বলতে",
            "dekh" to "দেখ", "dekho" to "দেখো", "shunte" to "শুনতে", "shono" to "শোনো", "bhai" to "ভাই", "apu" to "আপু", "dada" to "দাদা",
            "didi" to "দিদি", "ma" to "মা", "maa" to "মা", "baba" to "বাবা", "haan" to "হ্যাঁ", "han" to "হ্যাঁ", "na" to "না",
            "thik" to "ঠিক", "thik ache" to "ঠিক আছে", "shuvo" to "শুভ", "subho" to "শুভ", "subho sokkal" to "শুভ সকাল",
            "shuvo sokkal" to "শুভ সকাল", "sokkal" to "সকাল", "bikal" to "বিকাল", "rat" to "রাত", "kal" to "কাল", "aj" to "আজ",
            "din" to "দিন", "mash" to "মাস", "bochor" to "বছর", "desh" to "দেশ", "gaon" to "গ্রাম", "gram" to "গ্রাম", "shohor" to "শহর",
            "rasta" to "রাস্তা", "pani" to "পানি", "khabar" to "খাবার", "bhat" to "ভাত", "mach" to "মাছ", "mangsho" to "মাংস",
            "dal" to "ডাল", "cha" to "চা", "dudh" to "দুধ", "fol" to "ফল", "ghor" to "ঘর", "bari" to "বা\u09a1\u09bcি", "bondhu" to "বন্ধু",
            "shathe" to "সাথে", "shob" to "সব", "onek" to "অনেক", "kichu" to "কিছু", "kicu" to "কিছু", "aro" to "আরো", "r" to "আর",
            "ebong" to "এবং", "kintu" to "কিন্তু", "tai" to "তাই", "tahole" to "তাহলে", "jodi" to "যদি", "karon" to "কারণ",
            "dhonnobad" to "ধন্যবাদ", "sorry" to "দুঃখিত", "dukkhito" to "দুঃখিত", "sundor" to "সুন্দর", "kharap" to "খারাপ", "boro" to "ব\u09a1\u09bc",
            "choto" to "ছোটো", "school" to "স্কুল", "college" to "কলেজ", "hospital" to "হাসপাতাল", "love" to "ভালোবাসা"
        )
    }

    /**
     * Greedy phrase matching: at each position it tries the next three words joined by single
     * spaces, then two, then one, all lowercased, and spells an unmatched word phonetically. "Ami
     * valo achi" hits the three-word key at once, while "ami valo" has no two-word entry and
     * becomes two single-word hits.
     */
    private fun convertRomanToBangla(input: String): String {
        val dictionary = getRomanToBanglaDict()
        val words = input.trim().split(Regex("\\s+"))
        val resultWords = mutableListOf<String>()
        var i = 0
        while (i < words.size) {
            var matched = false
            // The three-word window exists only when at least three words remain.
            val three = if (i + 2 < words.size) words.subList(i, i + 3).joinToString(" ").lowercase() else null
            if (three != null && dictionary.containsKey(three)) {
                resultWords.add(dictionary[three]!!); i += 3; matched = true
            } else {
                val two = if (i + 1 < words.size) words.subList(i, i + 2).joinToString(" ").lowercase() else null
                if (two != null && dictionary.containsKey(two)) {
                    resultWords.add(dictionary[two]!!); i += 2; matched = true
                } else {
                    val single = words[i].lowercase()
                    if (dictionary.containsKey(single)) {
                        resultWords.add(dictionary[single]!!); i++; matched = true
                    }
                }
            }
            // An unmatched word advances the index by one, so every word is emitted exactly once.
            if (!matched) {
                // Original casing is kept for the phonetic pass, which distinguishes T, D, N and R
                // from their lowercase forms.
                resultWords.add(convertWordPhonetic(words[i]))
                i++
            }
        }
        return resultWords.joinToString(" ")
    }

    /**
     * Spells one Latin word in Bengali script. Vowels are tested before consonants and longer keys
     * before shorter ones; lastWasConsonant decides whether a vowel becomes a sign and whether a
     * hasanta joins two consonants. "gram" gives গ, then hasanta and র, then া, then ম. In "jai",
     * জ takes া, and because the sign resets lastWasConsonant, i becomes the independent ই.
     */
    private fun convertWordPhonetic(word: String): String {
        if (word.isBlank()) return ""
        // These tables are rebuilt on every call. "chh" is the only three-letter key, so it is the
        // only match the three-letter check can find, and it is tried before "ch".
        val consonantPhonetic = mapOf(
            "kh" to "খ", "gh" to "ঘ", "ch" to "চ", "chh" to "ছ", "jh" to "ঝ", "th" to "থ", "dh" to "ধ", "ph" to "ফ", "bh" to "ভ", "sh" to "শ",
            "k" to "ক", "g" to "গ", "j" to "জ", "t" to "ত", "d" to "দ", "n" to "ন", "p" to "প", "f" to "ফ", "b" to "ব", "v" to "ভ", "m" to "ম",
            "r" to "র", "l" to "ল", "s" to "স", "h" to "হ", "y" to "\u09af\u09bc", "w" to "ও", "z" to "জ", "T" to "ট", "D" to "ড", "N" to "ণ", "R" to "\u09a1\u09bc"
        )
        val vowelPhonetic = mapOf("a" to "আ", "i" to "ই", "u" to "উ", "e" to "এ", "o" to "ও", "oi" to "ঐ", "ou" to "ঔ", "ee" to "ঈ", "oo" to "ঊ")
        // Vowel signs used when a vowel directly follows a consonant; the keys match
        // vowelPhonetic.
        val matraPhonetic = mapOf("a" to "া", "i" to "ি", "u" to "ু", "e" to "ে", "o" to "ো", "oi" to "ৈ", "ou" to "ৌ", "ee" to "ী", "oo" to "ূ")

        var i = 0
        val result = StringBuilder()
        // Set right after a consonant is written; vowels and unrecognized characters reset it.
        var lastWasConsonant = false
        while (i < word.length) {
            // Two-letter vowels such as oi, ou, ee and oo are checked before single letters, so
            // "boi" uses the sign for oi rather than o followed by i.
            val two = if (i + 2 <= word.length) word.substring(i, i + 2).lowercase() else ""
            val one = word.substring(i, i + 1).lowercase()

            val vowelStr = vowelPhonetic[two]
            val vowelChar = vowelPhonetic[one]

            if (vowelStr != null) {
                if (lastWasConsonant) result.append(matraPhonetic[two]) else result.append(vowelStr)
                lastWasConsonant = false
                i += 2; continue
            }
            if (vowelChar != null) {
                if (lastWasConsonant) result.append(matraPhonetic[one]) else result.append(vowelChar)
                lastWasConsonant = false
                i++; continue
            }

            // Case-sensitive lookup first so that T, D, N and R map to their own letters
            val t2 = if (i + 2 <= word.length) word.substring(i, i + 2) else ""
            val t1 = word.substring(i, i + 1)

            // Vowel lookups above lowercase their input, so uppercase vowels behave like lowercase
            // ones.
            val c3 = if (i + 3 <= word.length) consonantPhonetic[word.substring(i, i + 3).lowercase()] else null
            // The case-sensitive key is tried first, then the lowercase one: "T" finds its own
            // entry, while "K" falls back to the "k" entry.
            val c2 = consonantPhonetic[t2] ?: consonantPhonetic[t2.lowercase()]
            val c1 = consonantPhonetic[t1] ?: consonantPhonetic[t1.lowercase()]

            if (c3 != null) {
                // Two consonants in a row get a hasanta between them so they render as a conjunct.
                if (lastWasConsonant) result.append(hasanta)
                result.append(c3)
                lastWasConsonant = true
                i += 3; continue
            }
            if (c2 != null) {
                if (lastWasConsonant) result.append(hasanta)
                result.append(c2)
                lastWasConsonant = true
                i += 2; continue
            }
            if (c1 != null) {
                if (lastWasConsonant) result.append(hasanta)
                result.append(c1)
                lastWasConsonant = true
                i++; continue
            }

            // Unrecognized characters are copied and clear lastWasConsonant, so no hasanta is
            // inserted across punctuation or digits.
            result.append(t1)
            lastWasConsonant = false
            i++
        }
        return result.toString()
    }
}
