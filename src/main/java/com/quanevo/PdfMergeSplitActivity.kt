/*
 * Lets the user combine several chosen PDFs into one new file, or copy a page range out of one PDF
 * into a new file, using the Android port of PDFBox. Two tabs switch between a merge container and
 * a split container, and a shared progress layout replaces both while work runs. Picker results
 * fill mergePdfUris or splitPdfUri, then a create-document picker supplies the destination, and
 * performMerge or performSplit reads and writes on the IO dispatcher before returning to the main
 * thread to update views. The merge list is shown through the inner adapter, which holds the same
 * list object, so drags and deletes change the merge order directly.
 */
package com.quanevo

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfMergeSplitActivity : AppCompatActivity() {

    /**
     * Decides which container hideProgress restores, and makes a tap on the already active tab do
     * nothing.
     */
    private var isMergeTab = true

    // Merge PDFs variables
    private val mergePdfUris = mutableListOf<Uri>()

    // Split PDF variables
    private var splitPdfUri: Uri? = null
    /**
     * Set from the loaded document and used to size the page spinners; showSplitSelectState resets
     * it to 0.
     */
    private var splitTotalPages: Int = 0

    // Views
    private lateinit var tabMerge: TextView
    private lateinit var tabSplit: TextView
    /**
     * Each tab has a select state shown when nothing is chosen and a list or options state shown
     * once files are loaded; only one of each pair is visible at a time.
     */
    private lateinit var layoutMergeContainer: LinearLayout
    private lateinit var layoutMergeSelectState: LinearLayout
    private lateinit var layoutMergeListState: LinearLayout
    private lateinit var layoutSplitContainer: LinearLayout
    private lateinit var layoutSplitSelectState: LinearLayout
    private lateinit var layoutSplitOptionsState: LinearLayout
    /**
     * Shared by both tabs: showProgress hides both containers and hideProgress brings back the one
     * matching isMergeTab.
     */
    private lateinit var layoutProgressState: LinearLayout
    private lateinit var tvProgressStatus: TextView
    private lateinit var btnBack: ImageButton

    private lateinit var btnSelectMergePdfs: MaterialButton
    private lateinit var btnMergeAddMore: MaterialButton
    private lateinit var btnMergeSave: MaterialButton

    private lateinit var btnSelectSplitPdf: MaterialButton
    private lateinit var btnSplitCancel: MaterialButton
    private lateinit var btnSplitSave: MaterialButton
    private lateinit var tvSplitFileName: TextView
    private lateinit var tvSplitTotalPages: TextView
    private lateinit var spinnerSplitFrom: Spinner
    private lateinit var spinnerSplitTo: Spinner

    private lateinit var rvMergePdfs: RecyclerView
    private lateinit var mergeAdapter: SelectedPdfAdapter

    // File select and save launchers
    private val selectMergeLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A multi-select pick returns its files in clipData, while a single pick sets only
            // data, so both paths are handled; the contains checks keep a file that is picked
            // twice from appearing twice in the merge.
            val data = result.data
            if (data != null) {
                val clipData = data.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        if (!mergePdfUris.contains(uri)) {
                            mergePdfUris.add(uri)
                        }
                    }
                } else {
                    val uri = data.data
                    if (uri != null && !mergePdfUris.contains(uri)) {
                        mergePdfUris.add(uri)
                    }
                }
                // Runs even if every picked URI was already present, so the list view is still
                // refreshed.
                updateMergeUiState()
            }
        }
    }

    /**
     * Launchers are registered as property initializers, so registration happens while the
     * activity is constructed, which the Activity Result API requires before the activity is
     * started.
     */
    private val selectSplitLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The URI is stored before loading so performSplit can read it later; if loading
            // fails, showSplitSelectState clears it again.
            val uri = result.data?.data
            if (uri != null) {
                splitPdfUri = uri
                loadSplitPdfInfo(uri)
            }
        }
    }

    /**
     * The save launchers receive the destination URI the user chose in the create-document screen;
     * no merge or split starts unless the user confirms a location.
     */
    private val saveMergedLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val destUri = result.data?.data
            if (destUri != null) {
                performMerge(destUri)
            }
        }
    }

    private val saveSplitLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val destUri = result.data?.data
            if (destUri != null) {
                performSplit(destUri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_merge_split)

        // Transparent status bar with light status bar icons
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, a value of 0 under the APPEARANCE_LIGHT_STATUS_BARS mask clears
        // that flag, which gives light status bar icons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // The legacy flag is cleared with a bitwise and of its inverse; this block runs on every
        // API level, alongside the newer call.
        @Suppress("DEPRECATION")
        run {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        // Initialize PDFBox engine
        PDFBoxResourceLoader.init(applicationContext)

        // initViews must run first, because the listener and RecyclerView setup read lateinit
        // views and would throw UninitializedPropertyAccessException if those were not yet
        // assigned.
        initViews()
        setupListeners()
        setupRecyclerView()
    }

    private fun initViews() {
        tabMerge = findViewById(R.id.tab_merge)
        tabSplit = findViewById(R.id.tab_split)
        layoutMergeContainer = findViewById(R.id.layout_merge_container)
        layoutMergeSelectState = findViewById(R.id.layout_merge_select_state)
        layoutMergeListState = findViewById(R.id.layout_merge_list_state)
        layoutSplitContainer = findViewById(R.id.layout_split_container)
        layoutSplitSelectState = findViewById(R.id.layout_split_select_state)
        layoutSplitOptionsState = findViewById(R.id.layout_split_options_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)
        tvProgressStatus = findViewById(R.id.tv_progress_status)
        btnBack = findViewById(R.id.btn_back)

        btnSelectMergePdfs = findViewById(R.id.btn_select_merge_pdfs)
        btnMergeAddMore = findViewById(R.id.btn_merge_add_more)
        btnMergeSave = findViewById(R.id.btn_merge_save)

        btnSelectSplitPdf = findViewById(R.id.btn_select_split_pdf)
        btnSplitCancel = findViewById(R.id.btn_split_cancel)
        btnSplitSave = findViewById(R.id.btn_split_save)
        tvSplitFileName = findViewById(R.id.tv_split_file_name)
        tvSplitTotalPages = findViewById(R.id.tv_split_total_pages)
        spinnerSplitFrom = findViewById(R.id.spinner_split_from)
        spinnerSplitTo = findViewById(R.id.spinner_split_to)

        rvMergePdfs = findViewById(R.id.rv_merge_pdfs)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Switching tabs restyles both labels and swaps the visible container; the picked files
        // and loaded split state of each tab are kept.
        tabMerge.setOnClickListener {
            if (!isMergeTab) {
                isMergeTab = true
                tabMerge.setBackgroundResource(R.drawable.circle_background)
                tabMerge.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                tabMerge.setTextColor(Color.parseColor("#EF4444"))
                tabSplit.setBackground(null)
                tabSplit.setTextColor(Color.parseColor("#64748B"))
                layoutMergeContainer.visibility = View.VISIBLE
                layoutSplitContainer.visibility = View.GONE
            }
        }

        tabSplit.setOnClickListener {
            if (isMergeTab) {
                isMergeTab = false
                tabSplit.setBackgroundResource(R.drawable.circle_background)
                tabSplit.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                tabSplit.setTextColor(Color.parseColor("#EF4444"))
                tabMerge.setBackground(null)
                tabMerge.setTextColor(Color.parseColor("#64748B"))
                layoutMergeContainer.visibility = View.GONE
                layoutSplitContainer.visibility = View.VISIBLE
            }
        }

        // Merge actions
        val mergeBtnAction = View.OnClickListener {
            // The same listener serves the first pick and "add more", so later picks are appended
            // to the existing list instead of replacing it; CATEGORY_OPENABLE limits results to
            // URIs that can be opened as streams.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            selectMergeLauncher.launch(intent)
        }
        btnSelectMergePdfs.setOnClickListener(mergeBtnAction)
        btnMergeAddMore.setOnClickListener(mergeBtnAction)

        btnMergeSave.setOnClickListener {
            // A merge needs at least two sources; with fewer, no save location is requested.
            if (mergePdfUris.size < 2) {
                Toast.makeText(this, "Select at least 2 PDF files to merge.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/pdf"
                putExtra(Intent.EXTRA_TITLE, "merged_document.pdf")
            }
            saveMergedLauncher.launch(intent)
        }

        // Split actions
        btnSelectSplitPdf.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            selectSplitLauncher.launch(intent)
        }

        btnSplitCancel.setOnClickListener {
            showSplitSelectState()
        }

        btnSplitSave.setOnClickListener {
            // Spinner positions are 0-based while pages are 1-based: From at position 2 and To at
            // position 4 give pages 3 to 5 and the suggested name extracted_pages_3_to_5.pdf.
            val startPage = spinnerSplitFrom.selectedItemPosition + 1
            val endPage = spinnerSplitTo.selectedItemPosition + 1
            if (startPage > endPage) {
                Toast.makeText(this, "Start page cannot be greater than end page.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/pdf"
                putExtra(Intent.EXTRA_TITLE, "extracted_pages_${startPage}_to_$endPage.pdf")
            }
            saveSplitLauncher.launch(intent)
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets mergePdfUris itself, not a copy, so the delete callback removes from
        // the same list the adapter reads.
        mergeAdapter = SelectedPdfAdapter(mergePdfUris) { position ->
            mergePdfUris.removeAt(position)
            updateMergeUiState()
        }
        rvMergePdfs.layoutManager = LinearLayoutManager(this)
        rvMergePdfs.adapter = mergeAdapter

        // Drag flags allow vertical moves only, and swipe flags of 0 turn swiping off, so onSwiped
        // is never needed.
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Each onMove call moves the dragged row one step past a neighbour; swapping those
                // two entries each time carries the item to its new slot and keeps the list in the
                // order on screen, which is the order performMerge uses.
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition
                // Swap elements in our list
                java.util.Collections.swap(mergePdfUris, fromPosition, toPosition)
                mergeAdapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        })
        touchHelper.attachToRecyclerView(rvMergePdfs)
    }

    /**
     * Called after adds, deletes and a successful merge; an empty list brings back the select
     * state.
     */
    private fun updateMergeUiState() {
        if (mergePdfUris.isEmpty()) {
            layoutMergeSelectState.visibility = View.VISIBLE
            layoutMergeListState.visibility = View.GONE
        } else {
            layoutMergeSelectState.visibility = View.GONE
            layoutMergeListState.visibility = View.VISIBLE
            // Rebinding every row queries names and sizes again, since positions of all rows may
            // have shifted.
            mergeAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Also used after cancel, a failed load and a successful split, so the next split always
     * starts from a fresh pick.
     */
    private fun showSplitSelectState() {
        layoutSplitSelectState.visibility = View.VISIBLE
        layoutSplitOptionsState.visibility = View.GONE
        splitPdfUri = null
        splitTotalPages = 0
    }

    private fun showProgress(msg: String) {
        layoutMergeContainer.visibility = View.GONE
        layoutSplitContainer.visibility = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        tvProgressStatus.text = msg
    }

    private fun hideProgress() {
        layoutProgressState.visibility = View.GONE
        if (isMergeTab) {
            layoutMergeContainer.visibility = View.VISIBLE
        } else {
            layoutSplitContainer.visibility = View.VISIBLE
        }
    }

    // --- PDF OPERATIONS ---

    private fun loadSplitPdfInfo(uri: Uri) {
        showProgress("Reading PDF info...")
        // The coroutine starts on the main thread; only the document read moves to IO, and any
        // exception yields a null result instead of a crash.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                var doc: PDDocument? = null
                try {
                    val name = getFileName(uri) ?: "document.pdf"
                    val inputStream = contentResolver.openInputStream(uri)
                    // use closes the input stream once loading is done; the loaded document stays
                    // open until the finally block closes it.
                    doc = inputStream.use { PDDocument.load(it) }
                    val pagesCount = doc.numberOfPages
                    Pair(name, pagesCount)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } finally {
                    try {
                        doc?.close()
                    } catch (e: Exception) {
                        // ignore close error
                    }
                }
            }

            // Progress is hidden before the result is checked, so the split container is back in
            // both outcomes.
            hideProgress()
            if (result != null) {
                splitTotalPages = result.second
                tvSplitFileName.text = result.first
                tvSplitTotalPages.text = "Total Pages: ${result.second}"

                // Fill spinners with page numbers
                val pageItems = Array(splitTotalPages) { "Page ${it + 1}" }
                val adapterFrom = ArrayAdapter(this@PdfMergeSplitActivity, android.R.layout.simple_spinner_dropdown_item, pageItems)
                val adapterTo = ArrayAdapter(this@PdfMergeSplitActivity, android.R.layout.simple_spinner_dropdown_item, pageItems)
                spinnerSplitFrom.adapter = adapterFrom
                spinnerSplitTo.adapter = adapterTo
                // From stays at position 0 and To is moved to the last page, so the default range
                // is the whole file; for 10 pages, items run from "Page 1" to "Page 10" and To is
                // set to index 9.
                spinnerSplitTo.setSelection(splitTotalPages - 1)

                layoutSplitSelectState.visibility = View.GONE
                layoutSplitOptionsState.visibility = View.VISIBLE
            } else {
                Toast.makeText(this@PdfMergeSplitActivity, "Failed to load PDF file details.", Toast.LENGTH_SHORT).show()
                showSplitSelectState()
            }
        }
    }

    private fun performMerge(saveUri: Uri) {
        showProgress("Merging PDF documents...")
        // A snapshot is merged, so edits to the list while the merge runs do not change what is
        // written.
        val urisToMerge = ArrayList(mergePdfUris)

        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                var outputStream: OutputStream? = null
                // Sources are kept so each can be closed in finally; the merger reads these
                // streams only when mergeDocuments runs.
                var inputStreams = mutableListOf<InputStream>()
                try {
                    val merger = PDFMergerUtility()

                    // Loop through files and add as sources
                    for (uri in urisToMerge) {
                        val stream = contentResolver.openInputStream(uri)
                        // A URI that yields no stream is skipped, so the output may hold fewer
                        // files than were listed.
                        if (stream != null) {
                            inputStreams.add(stream)
                            merger.addSource(stream)
                        }
                    }

                    // Returning false here leaves withContext early; the finally block still
                    // closes the already opened sources.
                    val destStream = contentResolver.openOutputStream(saveUri) ?: return@withContext false
                    outputStream = destStream
                    merger.setDestinationStream(destStream)
                    merger.mergeDocuments(null)
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } finally {
                    try {
                        outputStream?.close()
                    } catch (e: Exception) {}
                    inputStreams.forEach {
                        try {
                            it.close()
                        } catch (e: Exception) {}
                    }
                }
            }

            hideProgress()
            if (success) {
                Toast.makeText(this@PdfMergeSplitActivity, "PDF files merged successfully!", Toast.LENGTH_LONG).show()
                // After success the list is emptied and the merge tab goes back to its select
                // state.
                mergePdfUris.clear()
                updateMergeUiState()
            } else {
                Toast.makeText(this@PdfMergeSplitActivity, "Failed to merge PDF files.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun performSplit(saveUri: Uri) {
        // With no source loaded, nothing happens and no progress is shown.
        val sourceUri = splitPdfUri ?: return
        showProgress("Extracting pages...")
        // The range is read again here rather than passed from the click handler, using the same
        // position plus one rule.
        val startPage = spinnerSplitFrom.selectedItemPosition + 1
        val endPage = spinnerSplitTo.selectedItemPosition + 1

        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                var doc: PDDocument? = null
                var newDoc: PDDocument? = null
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                try {
                    inputStream = contentResolver.openInputStream(sourceUri) ?: return@withContext false
                    // The stream is closed right after loading; the finally block closes it again
                    // inside its own try.
                    doc = PDDocument.load(inputStream)
                    inputStream.close()

                    newDoc = PDDocument()
                    // Add selected pages only
                    for (i in startPage..endPage) {
                        // Page i maps to index i - 1, and pages past the end are skipped; for a
                        // 4-page file with range 3 to 5, only indices 2 and 3 are added.
                        if (i <= doc.numberOfPages) {
                            newDoc.addPage(doc.getPage(i - 1))
                        }
                    }

                    outputStream = contentResolver.openOutputStream(saveUri) ?: return@withContext false
                    // Pages added to newDoc still belong to doc, so doc must stay open until this
                    // save completes; both are closed only in finally.
                    newDoc.save(outputStream)
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } finally {
                    try {
                        doc?.close()
                    } catch (e: Exception) {}
                    try {
                        newDoc?.close()
                    } catch (e: Exception) {}
                    try {
                        inputStream?.close()
                    } catch (e: Exception) {}
                    try {
                        outputStream?.close()
                    } catch (e: Exception) {}
                }
            }

            hideProgress()
            if (success) {
                Toast.makeText(this@PdfMergeSplitActivity, "Pages extracted successfully!", Toast.LENGTH_LONG).show()
                // On success the tab resets to its pick state; on failure the options and chosen
                // range stay for another try.
                showSplitSelectState()
            } else {
                Toast.makeText(this@PdfMergeSplitActivity, "Failed to extract pages.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // --- Helper functions ---

    fun getFileName(uri: Uri): String? {
        // Reads DISPLAY_NAME from the provider and falls back to the URI's last path segment, so
        // it can still return null when neither exists.
        var name: String? = null
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) {
                    name = it.getString(index)
                }
            }
        }
        return name ?: uri.lastPathSegment
    }

    private fun getFileSizeString(uri: Uri): String {
        var size: Long = 0
        val cursor = contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0) {
                    size = it.getLong(index)
                }
            }
        }

        // A missing SIZE column, an empty cursor or a zero size all give an empty string.
        if (size <= 0) return ""
        val kb = size / 1024.0
        val mb = kb / 1024.0
        // 1,572,864 bytes give 1536.0 KB and 1.5 MB, shown as "1.50 MB"; 512,000 bytes give 500.0
        // KB and about 0.49 MB, shown as "500.0 KB".
        return if (mb >= 1) {
            "%.2f MB".format(mb)
        } else {
            "%.1f KB".format(kb)
        }
    }

    // --- Inner adapter class for Merge list RecyclerView ---

    inner class SelectedPdfAdapter(
        private val list: List<Uri>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SelectedPdfAdapter.ViewHolder>() {

        inner class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val pdfName: TextView = view.findViewById(R.id.tv_pdf_name)
            val pdfSize: TextView = view.findViewById(R.id.tv_pdf_size)
            val deleteBtn: ImageButton = view.findViewById(R.id.btn_delete_pdf)
            val dragHandle: ImageView = view.findViewById(R.id.iv_drag_handle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selected_pdf, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val uri = list[position]
            // Each bind queries the content resolver for the name and size.
            holder.pdfName.text = getFileName(uri) ?: "document.pdf"
            holder.pdfSize.text = getFileSizeString(uri)

            holder.deleteBtn.setOnClickListener {
                // The position is read at click time, not captured at bind time, because drags
                // move rows without rebinding them.
                val clickedPosition = holder.bindingAdapterPosition
                // Position is unknown while the list is being re-laid out
                if (clickedPosition != RecyclerView.NO_POSITION) {
                    onDeleteClick(clickedPosition)
                }
            }
        }

        /**
         * Reads the shared list's size, so it reflects removals made through the delete callback.
         */
        override fun getItemCount(): Int = list.size
    }
}
