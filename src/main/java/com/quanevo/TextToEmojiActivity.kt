/*
 * Turns typed text into block-letter art made of emoji, drawing each character from a five-row
 * bitmap where every '1' becomes the foreground emoji and every '0' the background emoji. onCreate
 * binds the views, wires the listeners and adds the preset chips, in that order. Every edit of the
 * three text fields and every orientation or thickness change reruns generateEmojiArt, which
 * rebuilds the whole preview and the per-letter cards from scratch using the two layout fields.
 * Copy and share read the art back from the preview TextView rather than from a stored result.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class TextToEmojiActivity : AppCompatActivity() {

    /**
     * All lateinit view fields are assigned in initViews; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var btnReset: ImageButton
    
    private lateinit var etInputText: EditText
    private lateinit var etFgEmoji: EditText
    private lateinit var etBgEmoji: EditText

    private lateinit var cgFgEmoji: ChipGroup
    private lateinit var cgBgEmoji: ChipGroup

    private lateinit var tvOutputPreview: TextView
    private lateinit var btnCopy: ImageButton
    private lateinit var btnShare: ImageButton

    // Individual letter breakdown cards
    private lateinit var cardIndividualLetters: View
    private lateinit var llLettersContainer: LinearLayout

    // Grid configuration chips
    private lateinit var cgOrientation: ChipGroup
    private lateinit var cgThickness: ChipGroup
    
    /**
     * Read by generateEmojiArt on every render and set by the orientation chip listener and by
     * reset; false places letters side by side.
     */
    private var isVerticalLayout = false
    /**
     * Repeat count applied to every bitmap row and every cell, so 1, 2 or 3 scales a letter to 1x,
     * 2x or 3x in both directions; it also sets the width of the horizontal gap.
     */
    private var thicknessFactor = 1

    // Foreground emoji presets for one-tap choice
    private val fgPresets = listOf("❤️", "😂", "🔥", "👑", "💀", "🌟", "👍", "✨")
    // Background emoji presets; " ]" stands for a plain space
    private val bgPresets = listOf("None", "🤍", "🖤", "💬", "⬜", "⬛", "🚫", " ]")

    // 5-row bitmaps of the supported characters ('1' = foreground cell)
    private val letterMap = mapOf(
        'A' to arrayOf("01110", "10001", "11111", "10001", "10001"),
        'B' to arrayOf("11110", "10001", "11110", "10001", "11110"),
        'C' to arrayOf("01111", "10000", "10000", "10000", "01111"),
        'D' to arrayOf("11110", "10001", "10001", "10001", "11110"),
        'E' to arrayOf("11111", "10000", "11110", "10000", "11111"),
        'F' to arrayOf("11111", "10000", "11110", "10000", "10000"),
        'G' to arrayOf("01111", "10000", "10011", "10001", "01111"),
        'H' to arrayOf("10001", "10001", "11111", "10001", "10001"),
        'I' to arrayOf("11111", "00100", "00100", "00100", "11111"),
        'J' to arrayOf("11111", "00010", "00010", "10010", "01100"),
        'K' to arrayOf("10001", "10010", "11100", "10010", "10001"),
        'L' to arrayOf("10000", "10000", "10000", "10000", "11111"),
        'M' to arrayOf("10001", "11011", "10101", "10001", "10001"),
        'N' to arrayOf("10001", "11001", "10101", "10011", "10001"),
        'O' to arrayOf("01110", "10001", "10001", "10001", "01110"),
        'P' to arrayOf("11110", "10001", "11110", "10000", "10000"),
        'Q' to arrayOf("01110", "10001", "10101", "10010", "01101"),
        'R' to arrayOf("11110", "10001", "11110", "10010", "10001"),
        'S' to arrayOf("01111", "10000", "01110", "00001", "11110"),
        'T' to arrayOf("11111", "00100", "00100", "00100", "00100"),
        'U' to arrayOf("10001", "10001", "10001", "10001", "01110"),
        'V' to arrayOf("10001", "10001", "10001", "01010", "00100"),
        'W' to arrayOf("10001", "10001", "10101", "11011", "10001"),
        'X' to arrayOf("10001", "01010", "00100", "01010", "10001"),
        'Y' to arrayOf("10001", "01010", "00100", "00100", "00100"),
        'Z' to arrayOf("11111", "00010", "00100", "01000", "11111"),
        '0' to arrayOf("01110", "10011", "10101", "11001", "01110"),
        '1' to arrayOf("00100", "01100", "00100", "00100", "01110"),
        '2' to arrayOf("01110", "10001", "00010", "01000", "11111"),
        '3' to arrayOf("11111", "00010", "01110", "00010", "11111"),
        '4' to arrayOf("10001", "10001", "11111", "00001", "00001"),
        '5' to arrayOf("11111", "10000", "11110", "00001", "11110"),
        '6' to arrayOf("01110", "10000", "11110", "10001", "01110"),
        '7' to arrayOf("11111", "00001", "00010", "00100", "01000"),
        '8' to arrayOf("01110", "10001", "01110", "10001", "01110"),
        '9' to arrayOf("01110", "10001", "01111", "00001", "01110"),
        ' ' to arrayOf("000", "000", "000", "000", "000"),
        '?' to arrayOf("01110", "10001", "00110", "00000", "00100"),
        '!' to arrayOf("00100", "00100", "00100", "00000", "00100"),
        '+' to arrayOf("00100", "00100", "11111", "00100", "00100"),
        '-' to arrayOf("00000", "00000", "11111", "00000", "00000")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_to_emoji)

        // Transparent status bar, light status bar appearance cleared
        window.statusBarColor = Color.TRANSPARENT
        // Passing 0 as the value with APPEARANCE_LIGHT_STATUS_BARS as the mask clears only that
        // bit on API 30 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0, 
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Runs on every API level; the and with the inverted flag removes only the
        // light-status-bar bit and keeps all other visibility flags.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Order matters: setupListeners and populateChips dereference the lateinit views that
        // initViews assigns.
        initViews()
        setupListeners()
        populateChips()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnReset = findViewById(R.id.btn_reset)
        
        etInputText = findViewById(R.id.et_input_text)
        etFgEmoji = findViewById(R.id.et_fg_emoji)
        etBgEmoji = findViewById(R.id.et_bg_emoji)

        cgFgEmoji = findViewById(R.id.cg_fg_emoji)
        cgBgEmoji = findViewById(R.id.cg_bg_emoji)

        btnCopy = findViewById(R.id.btn_copy)
        btnShare = findViewById(R.id.btn_share)
        tvOutputPreview = findViewById(R.id.tv_output_preview)

        cardIndividualLetters = findViewById(R.id.card_individual_letters)
        llLettersContainer = findViewById(R.id.ll_letters_container)

        cgOrientation = findViewById(R.id.cg_orientation)
        cgThickness = findViewById(R.id.cg_thickness)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Each setText fires the shared text watcher, and check() may fire the chip listeners, so
        // the art can be regenerated several times. The fields are also set directly because
        // check() on a chip that is already checked may not fire its listener. The final explicit
        // call guarantees one render with the reset state.
        btnReset.setOnClickListener {
            etInputText.setText("")
            etFgEmoji.setText("❤️")
            etBgEmoji.setText("None")
            cgOrientation.check(R.id.chip_horizontal)
            cgThickness.check(R.id.chip_thickness_normal)
            isVerticalLayout = false
            thicknessFactor = 1
            generateEmojiArt()
        }

        // Real-time listener hooks
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // One watcher instance serves all three fields, so any keystroke in the input,
            // foreground or background field rerenders everything.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                generateEmojiArt()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        etInputText.addTextChangedListener(textWatcher)
        etFgEmoji.addTextChangedListener(textWatcher)
        etBgEmoji.addTextChangedListener(textWatcher)

        // Any id other than chip_vertical, including a cleared selection, means horizontal.
        cgOrientation.setOnCheckedChangeListener { _, checkedId ->
            isVerticalLayout = (checkedId == R.id.chip_vertical)
            generateEmojiArt()
        }

        cgThickness.setOnCheckedChangeListener { _, checkedId ->
            thicknessFactor = when (checkedId) {
                R.id.chip_thickness_bold -> 2
                R.id.chip_thickness_mega -> 3
                else -> 1
            }
            generateEmojiArt()
        }

        btnCopy.setOnClickListener {
            val content = tvOutputPreview.text.toString()
            // This placeholder must match the text set in generateEmojiArt character for
            // character; otherwise the placeholder itself would be copied.
            if (content.isNotBlank() && content != "Your emoji art will be generated here...") {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("EmojiArt", content)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
            }
        }

        btnShare.setOnClickListener {
            val content = tvOutputPreview.text.toString()
            // Uses the same placeholder check as copy, so nothing is shared before some art
            // exists.
            if (content.isNotBlank() && content != "Your emoji art will be generated here...") {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, content)
                }
                startActivity(Intent.createChooser(shareIntent, "Share Emoji Art"))
            }
        }
    }

    private fun populateChips() {
        // Foreground preset buttons
        for (emoji in fgPresets) {
            // These chips are plain buttons, not a selection. A click writes into etFgEmoji, and
            // the text watcher then rerenders, so the field stays free for custom input.
            val chip = Chip(this).apply {
                text = emoji
                isCheckable = false
                setOnClickListener {
                    etFgEmoji.setText(emoji)
                }
            }
            cgFgEmoji.addView(chip)
        }

        // Background preset chips
        for (emoji in bgPresets) {
            val chip = Chip(this).apply {
                // The sentinel is shown as the label "Space" and written to the field as a single
                // space; every other preset is shown and written unchanged.
                text = if (emoji == " ]") "Space" else emoji
                isCheckable = false
                setOnClickListener {
                    etBgEmoji.setText(if (emoji == " ]") " " else emoji)
                }
            }
            cgBgEmoji.addView(chip)
        }
    }

    /**
     * Renders the current input, emoji choices, orientation and thickness into the preview, then
     * rebuilds one card per non-whitespace character. Nothing is cached, so each call costs time
     * in proportion to the input length times the square of the thickness.
     */
    private fun generateEmojiArt() {
        val rawInput = etInputText.text.toString()
        // Empty or whitespace-only input restores the placeholder, hides the card section and
        // clears old cards before returning early.
        if (rawInput.isBlank()) {
            tvOutputPreview.text = "Your emoji art will be generated here..."
            cardIndividualLetters.visibility = View.GONE
            llLettersContainer.removeAllViews()
            return
        }

        // An empty foreground field defaults to the heart, so '1' cells are never empty. An empty
        // background field or "None" in any letter case becomes two spaces; any other text,
        // including a single space, is used as typed.
        val fg = etFgEmoji.text.toString().ifEmpty { "❤️" }
        val bg = etBgEmoji.text.toString().let {
            if (it.isEmpty() || it.equals("None", ignoreCase = true)) "  " else it
        }

        // Uppercasing lets lowercase letters match the map keys. Characters missing from the map,
        // such as '.', are drawn with the '?' bitmap.
        val normalizedInput = rawInput.uppercase()
        val builder = StringBuilder()

        if (isVerticalLayout) {
            // VERTICAL RENDERING
            for (colCharIdx in normalizedInput.indices) {
                val char = normalizedInput[colCharIdx]
                if (char.isWhitespace()) {
                    // In vertical mode, whitespace becomes 2t blank lines instead of using the ' '
                    // bitmap; for example, t=2 gives four newlines.
                    repeat(thicknessFactor * 2) { builder.append("\n") }
                    continue
                }

                // The non-null assertion relies on letterMap containing '?'.
                val grid = letterMap[char] ?: letterMap['?']!!
                // Each bitmap row is emitted t times and each cell t times. For example, "A" at
                // t=2 gives 10 lines of 10 cells, followed by 2 gap lines.
                for (row in 0 until 5) {
                    for (tRow in 0 until thicknessFactor) {
                        val rowPattern = grid[row]
                        for (col in rowPattern.indices) {
                            val cell = if (rowPattern[col] == '1') fg else bg
                            for (tCol in 0 until thicknessFactor) {
                                builder.append(cell)
                            }
                        }
                        builder.append("\n")
                    }
                }
                // Gap between letters (vertical)
                repeat(thicknessFactor) { builder.append("\n") }
            }
        } else {
            // HORIZONTAL RENDERING (Side by Side)
            for (row in 0 until 5) {
                // The row loop is outermost so that each output line crosses every character. Per
                // line, each character adds its width times t cells plus t background cells. For
                // example, "HI" at t=1 gives 5 lines of 5+1+5+1 = 12 cells. A space uses its
                // three-column blank bitmap, giving 3t+t cells.
                for (tRow in 0 until thicknessFactor) {
                    for (charIdx in normalizedInput.indices) {
                        val char = normalizedInput[charIdx]
                        val grid = letterMap[char] ?: letterMap['?']!!
                        val rowPattern = grid[row]

                        for (col in rowPattern.indices) {
                            val cell = if (rowPattern[col] == '1') fg else bg
                            for (tCol in 0 until thicknessFactor) {
                                builder.append(cell)
                            }
                        }
                        
                        // Calculate letter padding gap (horizontal spacing)
                        // Spacing gap should scale with thickness as well
                        for (tCol in 0 until thicknessFactor) {
                            // The gap is appended after every character, including the last, so
                            // every line ends with t background cells.
                            builder.append(bg)
                        }
                    }
                    builder.append("\n")
                }
            }
        }

        val finalArtString = builder.toString()
        // The preview holds the full string that copy and share read back.
        tvOutputPreview.text = finalArtString

        // ============================================
        // Build individual breakdown card items
        // ============================================
        llLettersContainer.removeAllViews()
        // removeAllViews runs before the cards are re-added, so rerenders never stack duplicate
        // cards; the section becomes visible only for non-blank input.
        cardIndividualLetters.visibility = View.VISIBLE

        for (char in normalizedInput) {
            // Whitespace gets no card, while unknown characters get a '?' card labelled with the
            // original character.
            if (char.isWhitespace()) continue
            
            val grid = letterMap[char] ?: letterMap['?']!!
            val letterArtBuilder = StringBuilder()
            
            // Uses the same scaling as the vertical path but adds no trailing gap lines, so the
            // card holds exactly 5t lines.
            for (row in 0 until 5) {
                for (tRow in 0 until thicknessFactor) {
                    val rowPattern = grid[row]
                    for (col in rowPattern.indices) {
                        val cell = if (rowPattern[col] == '1') fg else bg
                        for (tCol in 0 until thicknessFactor) {
                            letterArtBuilder.append(cell)
                        }
                    }
                    letterArtBuilder.append("\n")
                }
            }
            
            val letterArtString = letterArtBuilder.toString()
            
            // Inflate item view dynamically
            val itemView = layoutInflater.inflate(R.layout.item_emoji_letter, llLettersContainer, false)
            val tvBadge = itemView.findViewById<TextView>(R.id.tv_letter_badge)
            val tvPreview = itemView.findViewById<TextView>(R.id.tv_letter_preview)
            val btnCopyLetter = itemView.findViewById<ImageButton>(R.id.btn_copy_letter)
            
            tvBadge.text = char.toString()
            tvPreview.text = letterArtString
            
            // The lambda captures this card's own letterArtString and char, so each button copies
            // only its letter as built at the time of this render.
            btnCopyLetter.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("EmojiLetter", letterArtString)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Copied letter '$char'!", Toast.LENGTH_SHORT).show()
            }
            
            llLettersContainer.addView(itemView)
        }
    }
}
