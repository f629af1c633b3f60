/*
 * Shows a two-column grid of short text notes kept as one Gson JSON list in private
 * SharedPreferences, with live search and a bottom-sheet dialog for creating, editing, deleting
 * and sharing them. Every change goes through allNotes, which is written back whole and then
 * reloaded, sorted and copied into displayedNotes. The adapter reads displayedNotes directly, so
 * that list is only ever refilled in place. onCreate must bind views and build the adapter before
 * the first load, because filling the list notifies the adapter.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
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
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class QuickNoteActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate under the "quick_notes_pref" name; loadSavedNotes and
     * saveNotesToStorage both use the "saved_notes_list" key in it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private val gson = Gson()

    // Views
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var cardSearch: androidx.cardview.widget.CardView
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var etSearchNotes: EditText
    private lateinit var btnClearSearch: ImageButton
    private lateinit var layoutEmptyNotes: LinearLayout
    private lateinit var rvNotes: RecyclerView
    private lateinit var fabAddNote: FloatingActionButton

    private lateinit var notesAdapter: NotesAdapter
    /**
     * Master copy of every stored note, newest timestamp first after each load; search results are
     * derived from it and never written back.
     */
    private val allNotes = mutableListOf<Note>()
    /**
     * Same list instance the adapter was built with, so it is cleared and refilled rather than
     * replaced; a new list object would leave the grid showing stale rows.
     */
    private val displayedNotes = mutableListOf<Note>()
    /**
     * Selects the accent colour in getAccentColor; onCreate sets it to 1 through applyThemeColors.
     */
    private var activeThemeId = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_note)

        sharedPreferences = getSharedPreferences("quick_notes_pref", Context.MODE_PRIVATE)

        // Views first, since the listeners and applyThemeColors reference them; the adapter must
        // exist before loadSavedNotes, whose updateDisplayList calls notesAdapter and would throw
        // on an uninitialised lateinit.
        initViews()
        setupListeners()
        setupRecyclerView()

        loadSavedNotes()
        applyThemeColors(1)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        etSearchNotes = findViewById(R.id.et_search_notes)
        btnClearSearch = findViewById(R.id.btn_clear_search)
        layoutEmptyNotes = findViewById(R.id.layout_empty_notes)
        rvNotes = findViewById(R.id.rv_notes)
        fabAddNote = findViewById(R.id.fab_add_note)
        rootLayout = findViewById(R.id.quick_note_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        
        // Apply status bar padding and background using StatusBarUtil
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        
        cardSearch = findViewById(R.id.card_search)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        fabAddNote.setOnClickListener {
            showEditNoteDialog(null) // null means create new note
        }

        btnClearSearch.setOnClickListener {
            etSearchNotes.text.clear()
        }

        // Live filtering search
        etSearchNotes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The query is trimmed before filtering, so "  milk " searches for "milk". Clearing
            // the text, including through the clear button, reaches here with an empty query,
            // which restores the full list and hides that button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s.toString().trim()
                filterNotes(query)
                btnClearSearch.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupRecyclerView() {
        // Tapping a card opens the same dialog as the FAB, but with the tapped note so it opens in
        // edit mode.
        notesAdapter = NotesAdapter(displayedNotes) { note ->
            showEditNoteDialog(note)
        }
        rvNotes.layoutManager = GridLayoutManager(this, 2) // Grid layout with 2 columns for note blocks
        rvNotes.adapter = notesAdapter
    }

    /**
     * Rebuilds allNotes from storage. Missing or unparsable JSON leaves it empty, because addAll
     * runs only after fromJson succeeds. Sorting by descending timestamp turns stored times 100,
     * 300, 200 into 300, 200, 100, so a just-edited note moves to the front.
     */
    private fun loadSavedNotes() {
        allNotes.clear()
        val json = sharedPreferences.getString("saved_notes_list", null)
        if (json != null) {
            val type = object : TypeToken<List<Note>>() {}.type
            try {
                val list = gson.fromJson<List<Note>>(json, type)
                allNotes.addAll(list)
            } catch (e: Exception) {
                // Ignore JSON issues
            }
        }
        // Sort notes by latest updated first
        if (allNotes.size > 1) {
            allNotes.sortByDescending { it.timestamp }
        }
        updateDisplayList(allNotes)
    }

    /**
     * Serialises the whole list on every change; apply() writes asynchronously, and the in-memory
     * list is already current for the reload that follows.
     */
    private fun saveNotesToStorage() {
        val json = gson.toJson(allNotes)
        sharedPreferences.edit().putString("saved_notes_list", json).apply()
    }

    /**
     * Copies rather than aliases the argument, so passing allNotes or a filter result never ties
     * the adapter to those lists. It swaps the grid for the empty-state layout when nothing is
     * left, whether because no notes are stored or because the search matched none.
     */
    private fun updateDisplayList(list: List<Note>) {
        displayedNotes.clear()
        displayedNotes.addAll(list)
        notesAdapter.notifyDataSetChanged()

        if (displayedNotes.isEmpty()) {
            rvNotes.visibility = View.GONE
            layoutEmptyNotes.visibility = View.VISIBLE
        } else {
            layoutEmptyNotes.visibility = View.GONE
            rvNotes.visibility = View.VISIBLE
        }
    }

    /**
     * Matches the query as a case-insensitive substring of either title or content, so "milk"
     * matches a title "Buy Milk" or a note that only mentions milk in its body.
     */
    private fun filterNotes(query: String) {
        if (query.isEmpty()) {
            updateDisplayList(allNotes)
        } else {
            val filtered = allNotes.filter { note ->
                note.title.contains(query, ignoreCase = true) || note.content.contains(query, ignoreCase = true)
            }
            updateDisplayList(filtered)
        }
    }

    /**
     * A null argument opens the dialog in create mode; otherwise it opens in edit mode for that
     * note. A fresh view and fresh listeners are built on each call, and each listener captures
     * the noteToEdit passed here.
     */
    private fun showEditNoteDialog(noteToEdit: Note?) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_edit_note, null)
        dialog.setContentView(view)

        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val etTitle = view.findViewById<EditText>(R.id.et_note_title)
        val etContent = view.findViewById<EditText>(R.id.et_note_content)
        val btnDelete = view.findViewById<MaterialButton>(R.id.btn_dialog_delete)
        val btnShare = view.findViewById<MaterialButton>(R.id.btn_dialog_share)
        val btnSave = view.findViewById<MaterialButton>(R.id.btn_dialog_save)

        // Color swatches
        val colWhite = view.findViewById<View>(R.id.layout_note_color_white)
        val colYellow = view.findViewById<View>(R.id.layout_note_color_yellow)
        val colBlue = view.findViewById<View>(R.id.layout_note_color_blue)
        val colGreen = view.findViewById<View>(R.id.layout_note_color_green)
        val colRed = view.findViewById<View>(R.id.layout_note_color_red)
        val colPurple = view.findViewById<View>(R.id.layout_note_color_purple)

        val checkWhite = view.findViewById<ImageView>(R.id.iv_check_white)
        val checkYellow = view.findViewById<ImageView>(R.id.iv_check_yellow)
        val checkBlue = view.findViewById<ImageView>(R.id.iv_check_blue)
        val checkGreen = view.findViewById<ImageView>(R.id.iv_check_green)
        val checkRed = view.findViewById<ImageView>(R.id.iv_check_red)
        val checkPurple = view.findViewById<ImageView>(R.id.iv_check_purple)

        // Maps each swatch's colour string to its check mark, so the key stored in Note.colorHex
        // decides which check is shown.
        val checks = mapOf(
            "#F1F5F9" to checkWhite,
            "#FEF08A" to checkYellow,
            "#BFDBFE" to checkBlue,
            "#BBF7D0" to checkGreen,
            "#FECACA" to checkRed,
            "#E9D5FF" to checkPurple
        )

        // Captured and changed by updateColorSelection, and read by the save listener when
        // clicked, so save stores whatever swatch was picked last.
        var selectedColorHex = "#F1F5F9"

        // Shows only the check whose key equals hex. A stored colour that matches no key shows no
        // check, but it stays in selectedColorHex and is saved back unchanged unless a swatch is
        // tapped.
        val updateColorSelection: (String) -> Unit = { hex ->
            selectedColorHex = hex
            for ((key, imageView) in checks) {
                imageView.visibility = if (key == hex) View.VISIBLE else View.GONE
            }
        }

        colWhite.setOnClickListener { updateColorSelection("#F1F5F9") }
        colYellow.setOnClickListener { updateColorSelection("#FEF08A") }
        colBlue.setOnClickListener { updateColorSelection("#BFDBFE") }
        colGreen.setOnClickListener { updateColorSelection("#BBF7D0") }
        colRed.setOnClickListener { updateColorSelection("#FECACA") }
        colPurple.setOnClickListener { updateColorSelection("#E9D5FF") }

        // Apply active theme color to the save button
        val accentColor = getAccentColor()

        btnSave.backgroundTintList = ColorStateList.valueOf(accentColor)

        // Prefill dialog values if editing
        if (noteToEdit != null) {
            tvTitle.text = "Edit Note"
            etTitle.setText(noteToEdit.title)
            etContent.setText(noteToEdit.content)
            updateColorSelection(noteToEdit.colorHex)
            btnDelete.visibility = View.VISIBLE
            btnShare.visibility = View.VISIBLE
        } else {
            tvTitle.text = "New Note"
            updateColorSelection("#F1F5F9")
            btnDelete.visibility = View.GONE
            btnShare.visibility = View.GONE
        }

        // The note is removed by list equality with the captured object, then the list is stored
        // and reloaded so the grid and sort order refresh before the dialog closes.
        btnDelete.setOnClickListener {
            if (noteToEdit != null) {
                allNotes.remove(noteToEdit)
                saveNotesToStorage()
                loadSavedNotes()
                Toast.makeText(this, getString(R.string.note_deleted_success), Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }

        // Shares the current text in the fields, including unsaved edits, as title, a blank line,
        // then content; it does nothing when the title is blank.
        btnShare.setOnClickListener {
            val title = etTitle.text.toString().trim()
            val content = etContent.text.toString().trim()
            if (title.isNotEmpty()) {
                val shareText = "$title\n\n$content"
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(sendIntent, "Share Note"))
            }
        }

        btnSave.setOnClickListener {
            val title = etTitle.text.toString().trim()
            val content = etContent.text.toString().trim()

            // A blank title blocks saving, whether creating or editing; content may be empty.
            if (title.isEmpty()) {
                Toast.makeText(this, getString(R.string.note_empty_title_warning), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (noteToEdit != null) {
                // Update existing note
                val index = allNotes.indexOfFirst { it.id == noteToEdit.id }
                if (index != -1) {
                    allNotes[index] = Note(
                        noteToEdit.id,
                        title,
                        content,
                        System.currentTimeMillis(),
                        selectedColorHex
                    )
                }
            } else {
                // Create new note
                val newNote = Note(
                    id = UUID.randomUUID().toString(),
                    title = title,
                    content = content,
                    timestamp = System.currentTimeMillis(),
                    colorHex = selectedColorHex
                )
                allNotes.add(newNote)
            }

            saveNotesToStorage()
            // Reloading after the write re-sorts and shows the full list, whatever search text is
            // still in the box.
            loadSavedNotes()
            Toast.makeText(this, getString(R.string.note_saved_success), Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun getAccentColor(): Int {
        // Theme 1 gives "#2196F3"; any id other than 2 or 3 also falls back to that colour.
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }
    }

    /**
     * Stores the theme id first because getAccentColor reads it, then tints the FAB and styles the
     * header for white text and icons.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        val window = window
        val windowInsetsController = window.decorView
        val accentColor = getAccentColor()

        // Set FAB tints
        fabAddNote.backgroundTintList = ColorStateList.valueOf(accentColor)

        // Configure header and status bar
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, clearing APPEARANCE_LIGHT_STATUS_BARS through the insets controller
        // draws light status-bar icons over the header; the call is skipped when the controller is
        // null. The systemUiVisibility flag below does the same for older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clear LIGHT_STATUS_BAR flag (0x2000)
        windowInsetsController.systemUiVisibility = windowInsetsController.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    // Adapter for RecyclerView Grid layout
    private class NotesAdapter(
        private val notes: List<Note>,
        private val onNoteClick: (Note) -> Unit
    ) : RecyclerView.Adapter<NotesAdapter.NoteViewHolder>() {

        /**
         * The item layout's root view must be a CardView, or the cast fails when the holder is
         * created.
         */
        class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cardView: CardView = view as CardView
            val tvTitle: TextView = view.findViewById(R.id.tv_note_title)
            val tvContent: TextView = view.findViewById(R.id.tv_note_content)
            val tvDate: TextView = view.findViewById(R.id.tv_note_date)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_note, parent, false)
            return NoteViewHolder(view)
        }

        /**
         * Binds from the list the adapter holds by position, so the position must be in range of
         * the last notifyDataSetChanged. The click lambda captures this note object, and delete
         * then relies on it to remove the note by equality.
         */
        override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
            val note = notes[position]
            holder.tvTitle.text = note.title
            holder.tvContent.text = note.content
            
            // The date format follows the device locale, so a timestamp renders as, say, "Mar 05,
            // 2024" in English; only the date is shown, not the time.
            val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
            holder.tvDate.text = sdf.format(Date(note.timestamp))
 
            // Apply card background color, falling back to white on an invalid hex
            try {
                // Color.parseColor throws on a malformed string, so a bad stored colorHex shows
                // the default swatch colour instead of crashing the bind.
                holder.cardView.setCardBackgroundColor(Color.parseColor(note.colorHex))
            } catch (e: Exception) {
                holder.cardView.setCardBackgroundColor(Color.parseColor("#F1F5F9"))
            }
 
            holder.itemView.setOnClickListener {
                onNoteClick(note)
            }
        }

        override fun getItemCount(): Int = notes.size
    }
}
