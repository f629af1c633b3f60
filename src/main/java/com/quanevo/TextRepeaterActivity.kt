/*
 * Repeats the user's text a chosen number of times, with optional index prefixes and separators,
 * and lets the result be copied, shared or saved as a .txt file. onCreate binds the views,
 * attaches listeners, reads the saved theme id and applies the colors, then refreshes the two
 * input counters. Generation checks the input on the main thread and plays a fixed progress
 * animation. It then builds the string on Dispatchers.Default and writes it into the output field,
 * whose watcher recomputes the line and character labels. The output field is the only state that
 * generation shares with copy, share and save, and each of those three stops with a toast when it
 * is empty.
 */
package com.quanevo

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.io.File
import java.io.OutputStreamWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every view reference is lateinit and assigned in initViews, so any listener or method that
 * touches a view must run after that call in onCreate.
 */
class TextRepeaterActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadSavedStates and applyThemeColors, which read and write it.
     */
    private lateinit var prefs: SharedPreferences

    // Top toolbar items
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnHistory: ImageButton
    private lateinit var btnMore: ImageButton

    // Input views
    private lateinit var etText: EditText
    private lateinit var btnClearText: ImageButton
    private lateinit var tvCharCounter: TextView

    // Settings views
    private lateinit var etCount: EditText
    private lateinit var btnClearCount: ImageButton
    private lateinit var tvTotalTimesLabel: TextView
    /**
     * The switches and etCustomSep are read only when text is generated; their state is not saved
     * anywhere by this class.
     */
    internal lateinit var swNewLine: SwitchCompat
    internal lateinit var swSpace: SwitchCompat
    internal lateinit var swIndex: SwitchCompat
    internal lateinit var swCustomSep: SwitchCompat
    /**
     * Shown only while swCustomSep is checked; its visibility before the first toggle comes from
     * the layout.
     */
    private lateinit var layoutCustomSeparator: View
    internal lateinit var etCustomSep: EditText
    private lateinit var tvSepCharCounter: TextView
    private lateinit var btnResetAll: View

    // Progress and button views
    private lateinit var btnGenerate: CardView
    private lateinit var layoutBtnGenerateGradient: LinearLayout
    private lateinit var tvProgressStatus: TextView
    private lateinit var progressRepeater: LinearProgressIndicator
    private lateinit var tvProgressPercent: TextView

    // Output section
    private lateinit var tvResultLines: TextView
    private lateinit var tvResultChars: TextView
    private lateinit var etOutput: EditText
    private lateinit var btnCopy: View
    private lateinit var btnShare: View
    private lateinit var btnSaveTxt: View
    private lateinit var btnClear: View

    // Theme elements
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout

    // Active theme id
    private var activeThemeId: Int = 1

    companion object {
        private const val PREFS_NAME = "repeater_prefs"
        private const val KEY_THEME = "repeater_theme_id"
    }

    /**
     * Order matters: views must exist before listeners are attached, the saved id must be loaded
     * before applyThemeColors stores it again, and the counters run last so they reflect whatever
     * the layout put in the fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_repeater)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        initViews()
        setupListeners()
        loadSavedStates()
        applyThemeColors(activeThemeId)
        updateCharCounter()
        updateTotalRepetitionsLabel()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnHistory = findViewById(R.id.btn_history)
        btnMore = findViewById(R.id.btn_more)

        etText = findViewById(R.id.et_repeater_text)
        btnClearText = findViewById(R.id.btn_clear_text)
        tvCharCounter = findViewById(R.id.tv_char_counter)

        etCount = findViewById(R.id.et_repeater_count)
        btnClearCount = findViewById(R.id.btn_clear_count)
        tvTotalTimesLabel = findViewById(R.id.tv_total_times_label)

        swNewLine = findViewById(R.id.sw_repeater_newline)
        swSpace = findViewById(R.id.sw_repeater_space)
        swIndex = findViewById(R.id.sw_repeater_index)
        swCustomSep = findViewById(R.id.sw_repeater_custom_sep)
        layoutCustomSeparator = findViewById(R.id.layout_custom_separator)
        etCustomSep = findViewById(R.id.et_repeater_custom_sep)
        tvSepCharCounter = findViewById(R.id.tv_sep_char_counter)
        btnResetAll = findViewById(R.id.btn_reset_all)

        btnGenerate = findViewById(R.id.btn_repeater_generate)
        layoutBtnGenerateGradient = findViewById(R.id.layout_btn_generate_gradient)
        tvProgressStatus = findViewById(R.id.tv_progress_status)
        progressRepeater = findViewById(R.id.progress_repeater)
        tvProgressPercent = findViewById(R.id.tv_progress_percent)

        tvResultLines = findViewById(R.id.tv_result_lines)
        tvResultChars = findViewById(R.id.tv_result_chars)
        etOutput = findViewById(R.id.et_repeater_output)
        btnCopy = findViewById(R.id.btn_repeater_copy)
        btnShare = findViewById(R.id.btn_repeater_share)
        btnSaveTxt = findViewById(R.id.btn_repeater_save_txt)
        btnClear = findViewById(R.id.btn_repeater_clear)

        rootLayout = findViewById(R.id.repeater_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        // Status bar padding and header background
        com.quanevo.StatusBarUtil.applyStatusBarPadding(appBarLayout)
        com.quanevo.StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        // Back button
        btnBack.setOnClickListener { finish() }

        // History feedback
        btnHistory.setOnClickListener {
            Toast.makeText(this, "History feature coming soon!", Toast.LENGTH_SHORT).show()
        }

        // More options menu
        btnMore.setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            // Neither item does more than show a toast with its own title.
            popup.menu.add("Clear Cache")
            popup.menu.add("About Text Repeater")
            popup.setOnMenuItemClickListener { item ->
                Toast.makeText(this, "${item.title} clicked", Toast.LENGTH_SHORT).show()
                // Returning true marks the click as handled.
                true
            }
            popup.show()
        }

        // Clear text
        btnClearText.setOnClickListener {
            // setText also fires the etText watcher, so the counter is refreshed there too.
            etText.setText("")
            updateCharCounter()
        }

        // Clear times count
        btnClearCount.setOnClickListener {
            etCount.setText("")
            updateTotalRepetitionsLabel()
        }

        // Reset all options
        btnResetAll.setOnClickListener {
            etText.setText("")
            // "10" is the default repetition count; the etCount watcher updates the total label
            // from it.
            etCount.setText("10")
            swNewLine.isChecked = false
            swSpace.isChecked = false
            swIndex.isChecked = false
            // Unchecking fires the checked-change listener below, which hides the separator row.
            swCustomSep.isChecked = false
            etCustomSep.setText("")

            // Clear results area
            etOutput.setText("")
            tvResultLines.text = "Lines: 0"
            tvResultChars.text = "Characters: 0"
            progressRepeater.progress = 0
            tvProgressPercent.text = "0%"
            tvProgressStatus.text = "Ready to generate"

            Toast.makeText(this, "All options reset to default", Toast.LENGTH_SHORT).show()
        }

        // Custom separator visibility
        swCustomSep.setOnCheckedChangeListener { _, isChecked ->
            layoutCustomSeparator.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Main generate button with progress
        btnGenerate.setOnClickListener {
            generateRepeatedText()
        }

        // Copy to clipboard
        btnCopy.setOnClickListener {
            copyToClipboard()
        }

        // Android share sheet
        btnShare.setOnClickListener {
            shareRepeatedText()
        }

        // Save plain-text (.txt) file to the Downloads folder
        btnSaveTxt.setOnClickListener {
            saveAsTextFile()
        }

        // Erase output screen results
        btnClear.setOnClickListener {
            etOutput.setText("")
            tvResultLines.text = "Lines: 0"
            tvResultChars.text = "Characters: 0"
            progressRepeater.progress = 0
            tvProgressPercent.text = "0%"
            tvProgressStatus.text = "Ready to generate"
            Toast.makeText(this, "Output cleared!", Toast.LENGTH_SHORT).show()
        }

        // Text watchers
        etText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit, including setText calls made from code.
                updateCharCounter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateTotalRepetitionsLabel()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etCustomSep.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Counts UTF-16 chars, so a single emoji made of a surrogate pair shows as 2.
                val len = s?.length ?: 0
                tvSepCharCounter.text = "$len / 50"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        etOutput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Update line and character counters
                val content = s?.toString() ?: ""
                tvResultChars.text = "Characters: ${content.length}"
                if (content.isEmpty()) {
                    tvResultLines.text = "Lines: 0"
                } else {
                    // One more line than there are newlines, so "a\nb" gives 2 and "a\n" also
                    // gives 2; the empty case is handled apart so it shows 0, not 1.
                    val linesCount = content.count { it == '\n' } + 1
                    tvResultLines.text = "Lines: $linesCount"
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun updateCharCounter() {
        val len = etText.text.length
        // Length is in UTF-16 chars, like the separator counter.
        tvCharCounter.text = "$len / 5000"
    }

    private fun updateTotalRepetitionsLabel() {
        val countStr = etCount.text?.toString()?.trim() ?: ""
        // Text that is not a number, or one too large for Int such as "99999999999", gives null
        // and is shown as 0. Values above 5000 still show here, although generation rejects them.
        val count = countStr.toIntOrNull() ?: 0
        tvTotalTimesLabel.text = "Total: $count times"
    }

    private fun loadSavedStates() {
        // Falls back to 1 when no id has been stored yet.
        activeThemeId = prefs.getInt(KEY_THEME, 1)
    }

    private fun generateRepeatedText() {
        val textToRepeat = etText.text.toString()
        // The count is trimmed but the text is not, so text made only of spaces is accepted and
        // repeated.
        val countStr = etCount.text.toString().trim()

        if (textToRepeat.isEmpty()) {
            Toast.makeText(this, "Please enter some text to repeat", Toast.LENGTH_SHORT).show()
            return
        }

        if (countStr.isEmpty()) {
            Toast.makeText(this, "Please enter number of repetitions", Toast.LENGTH_SHORT).show()
            return
        }

        val count = countStr.toIntOrNull()
        // Accepts only 1 to 5000; "0", "-3" and "abc" all end here with the same toast.
        if (count == null || count <= 0 || count > 5000) {
            Toast.makeText(this, "Please enter a valid repetition count (1 - 5000)", Toast.LENGTH_SHORT).show()
            return
        }

        // Disable the button while generating
        btnGenerate.isEnabled = false
        tvProgressStatus.text = "Repeating..."

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            // Progress animation in ten steps
            for (i in 1..10) {
                // Ten steps of 30 ms take about 300 ms whatever the count, so the bar reaches 100%
                // before the string is built.
                delay(30) // 300ms animation total
                val percent = i * 10
                progressRepeater.progress = percent
                tvProgressPercent.text = "$percent%"
            }

            val repeatedResult = withContext(Dispatchers.Default) {
                val sb = StringBuilder()
                
                val useNewline = swNewLine.isChecked
                val useSpace = swSpace.isChecked
                val useIndex = swIndex.isChecked
                val useCustomSep = swCustomSep.isChecked
                val customSepStr = if (useCustomSep) etCustomSep.text.toString() else ""

                // Example: text "hi", count 3, index and space on, custom separator "," gives "1.
                // hi, 2. hi, 3. hi". With only the newline switch on it gives "hi\nhi\nhi", which
                // the output watcher counts as 3 lines.
                for (i in 1..count) {
                    // 1. Line/index prepends
                    if (useIndex) {
                        sb.append("$i. ")
                    }
                    
                    // 2. Base item
                    sb.append(textToRepeat)
                    
                    // 3. Separators unless this is the last repetition
                    if (i < count) {
                        // When several options are on, they are added in a fixed order: custom
                        // separator, then space, then newline. A checked custom switch with an
                        // empty separator adds nothing.
                        if (useCustomSep && customSepStr.isNotEmpty()) {
                            sb.append(customSepStr)
                        }
                        if (useSpace) {
                            sb.append(" ")
                        }
                        if (useNewline) {
                            sb.append("\n")
                        }
                    }
                }
                sb.toString()
            }

            // Fires the output watcher, which fills in the Lines and Characters labels.
            etOutput.setText(repeatedResult)
            tvProgressStatus.text = "Completed"
            btnGenerate.isEnabled = true
            Toast.makeText(this@TextRepeaterActivity, "Generated successfully!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copyToClipboard() {
        val outputText = etOutput.text.toString()
        if (outputText.isEmpty()) {
            Toast.makeText(this, "Output is empty!", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // "Repeated Text" is the clip's label; only outputText is the copied content.
        val clip = android.content.ClipData.newPlainText("Repeated Text", outputText)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
    }

    private fun shareRepeatedText() {
        val outputText = etOutput.text.toString()
        if (outputText.isEmpty()) {
            Toast.makeText(this, "Output is empty!", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, outputText)
        }
        // The chooser makes the system show the app picker each time instead of using a saved
        // default.
        startActivity(Intent.createChooser(intent, "Share Repeated Text via"))
    }

    // Before Q the file is written into the public Downloads folder, which needs the storage
    // permission; once it is granted the save runs again.
    private val requestStoragePermissionLauncher = storagePermissionLauncher("Storage permission is required to save the file") { saveAsTextFile() }

    private fun saveAsTextFile() {
        val outputText = etOutput.text.toString()
        if (outputText.isEmpty()) {
            Toast.makeText(this, "No content to save!", Toast.LENGTH_SHORT).show()
            return
        }
        // When this returns true the save stops here; the launcher's callback calls saveAsTextFile
        // again.
        if (awaitsStoragePermission(requestStoragePermissionLauncher)) return

        val timestamp = System.currentTimeMillis()
        // A name such as RepeatedText_<millis>.txt, built from the current time in milliseconds.
        val filename = "RepeatedText_$timestamp.txt"

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            // RELATIVE_PATH is only set from API 29 on; older releases do not get the subfolder and
            // name the file's path in Downloads instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AllSmartTools")
            } else {
                put(MediaStore.MediaColumns.DATA, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename).path)
            }
        }

        val resolver = contentResolver
        // Insert creates the entry before anything is written; a null uri means nothing was
        // created.
        // The Downloads collection exists from API 29 on; older releases insert into the files
        // collection.
        val collection = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")
        // Returns the new entry's uri, which both the write and the cleanup below use.
        val uri = resolver.insert(collection, values)

        if (uri != null) {
            try {
                // The outer use closes the stream, and the inner use closes the writer, which
                // flushes buffered text into the stream; without those closes, text could stay
                // unwritten.
                resolver.openOutputStream(uri).use { stream ->
                    if (stream != null) {
                        OutputStreamWriter(stream).use { writer ->
                            writer.write(outputText)
                        }
                    }
                }
                Toast.makeText(this, "Saved successfully to Downloads/AllSmartTools!", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Removes the entry created by insert so a failed write does not leave a partial
                // file behind.
                resolver.delete(uri, null, null)
                Toast.makeText(this, "Failed to save file", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Failed to create text file", Toast.LENGTH_SHORT).show()
        }
    }

    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // apply() stores the id asynchronously and does not report failure.
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        // 1. Blue -> pink gradient on the generate button
        layoutBtnGenerateGradient.background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    android.graphics.Color.parseColor("#2563EB"),
                    android.graphics.Color.parseColor("#EC4899")
                )
        ).apply {
            // Converts 16 dp to pixels; at density 2.0 the radius is 32 px.
            cornerRadius = 16f * resources.displayMetrics.density
        }

        // 2. Header background
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)

        // 3. White toolbar text and icon tints
        tvToolbarTitle.setTextColor(0xFFFFFFFF.toInt()) // #FFFFFF
        // The same opaque white as the title is used for all three toolbar icons.
        btnBack.imageTintList = android.content.res.ColorStateList.valueOf(0xFFFFFFFF.toInt())
        btnHistory.imageTintList = android.content.res.ColorStateList.valueOf(0xFFFFFFFF.toInt())
        btnMore.imageTintList = android.content.res.ColorStateList.valueOf(0xFFFFFFFF.toInt())

        // 4. Transparent status bar with light icons
        window.statusBarColor = Color.TRANSPARENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Passing 0 for the masked APPEARANCE_LIGHT_STATUS_BARS bit clears it, so status bar
            // icons are drawn light over the header.
            window.insetsController?.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
