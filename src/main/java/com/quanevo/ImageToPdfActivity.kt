/*
 * Collects images from the system picker, shows them in a three-column grid where they can be
 * dragged into a new order or deleted, and writes one PDF page per image to a document the user
 * creates. Picked URIs go into selectedImageUris, which the grid adapter also reads, so any change
 * to it must be followed by an adapter notification. Convert asks for a destination, then
 * generateAndWritePdf reads the spinner choices and runs buildPdf off the main thread. buildPdf
 * decodes each image through loadCompressBitmap and draws it onto a page. updateUiState and
 * showProgress switch between the select, edit and progress layouts.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.ArrayList

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageToPdfActivity : AppCompatActivity() {

    /**
     * Only one of these three layouts is meant to be visible at a time; updateUiState and
     * showProgress set all three together.
     */
    private lateinit var layoutSelectState: LinearLayout
    private lateinit var layoutEditState: LinearLayout
    private lateinit var layoutProgressState: LinearLayout

    private lateinit var btnBack: ImageButton
    private lateinit var btnSelectImages: MaterialButton
    private lateinit var btnAddMore: MaterialButton
    private lateinit var btnConvertPdf: MaterialButton

    /**
     * buildPdf writes to this from its background loop by switching to the main dispatcher for
     * each update.
     */
    lateinit var tvProgressStatus: TextView
    private lateinit var rvSelectedImages: RecyclerView
    private lateinit var spinnerPageSize: Spinner
    private lateinit var spinnerOrientation: Spinner
    private lateinit var spinnerQuality: Spinner
    private lateinit var spinnerMargin: Spinner

    private lateinit var imageAdapter: SelectedImagesAdapter
    /**
     * List order is page order. The adapter holds this same instance, so removing or inserting
     * here changes what the grid shows once it is notified.
     */
    private val selectedImageUris = mutableListOf<Uri>()

    /**
     * A multi-select result arrives in clipData and a single pick in data. URIs already in the
     * list are skipped, so picking A and B while A is present adds only B. A cancelled pick
     * changes nothing.
     */
    private val selectImagesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.let { data ->
                val clipData = data.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        if (!selectedImageUris.contains(uri)) {
                            selectedImageUris.add(uri)
                        }
                    }
                } else {
                    val uri = data.data
                    if (uri != null && !selectedImageUris.contains(uri)) {
                        selectedImageUris.add(uri)
                    }
                }
                updateUiState()
            }
        }
    }

    /**
     * The returned URI is the document the user just created; a cancelled save dialog leaves the
     * selection and layout untouched.
     */
    private val savePdfLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { uri ->
                generateAndWritePdf(uri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_to_pdf)

        // Edge-to-edge / Status Bar Fix
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Passing 0 as the value with the light-status-bar mask clears that appearance, which
        // gives light status bar icons on API 30 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Older versions read the legacy flag instead, so it is cleared too by ANDing with its
        // inverse.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // This must run first because the setup calls that follow read lateinit views.
        initViews()
        setupSpinners()
        setupRecyclerView()
        setupListeners()
    }

    private fun initViews() {
        layoutSelectState = findViewById(R.id.layout_select_state)
        layoutEditState = findViewById(R.id.layout_edit_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)

        btnBack = findViewById(R.id.btn_back)
        btnSelectImages = findViewById(R.id.btn_select_images)
        btnAddMore = findViewById(R.id.btn_add_more)
        btnConvertPdf = findViewById(R.id.btn_convert_images_pdf)

        tvProgressStatus = findViewById(R.id.tv_progress_status)
        rvSelectedImages = findViewById(R.id.rv_selected_images)

        spinnerPageSize = findViewById(R.id.spinner_page_size)
        spinnerOrientation = findViewById(R.id.spinner_orientation)
        spinnerQuality = findViewById(R.id.spinner_quality)
        spinnerMargin = findViewById(R.id.spinner_margin)
    }

    private fun setupSpinners() {
        // Each array's index is what generateAndWritePdf maps to values, so reordering an entry
        // here changes which setting it selects.
        val pageSizes = arrayOf("A4 Size (595x842)", "Fit to Image Size")
        val orientations = arrayOf("Portrait", "Landscape")
        val qualities = arrayOf("High Quality (100%)", "Medium Quality (80%)", "Low Quality (50%)")
        val margins = arrayOf("No Margin", "Small Margin (15pt)", "Large Margin (30pt)")

        spinnerPageSize.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, pageSizes)
        spinnerOrientation.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, orientations)
        spinnerQuality.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, qualities)
        spinnerMargin.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, margins)
    }

    private fun setupRecyclerView() {
        // Removal goes by adapter position; updateUiState then rebinds the whole grid, so the page
        // numbers on the remaining images shift down.
        imageAdapter = SelectedImagesAdapter(selectedImageUris) { position ->
            selectedImageUris.removeAt(position)
            updateUiState()
        }
        rvSelectedImages.layoutManager = GridLayoutManager(this, 3)
        rvSelectedImages.adapter = imageAdapter

        // Drags are allowed in all four directions because items in a grid can move sideways as
        // well as up and down. The swipe flags are 0, so swiping is off.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        ) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val fromPos = viewHolder.bindingAdapterPosition
                val toPos = target.bindingAdapterPosition
                // Taking the item out and reinserting it at the target shifts everything in
                // between, e.g. moving 0 to 2 turns [A, B, C] into [B, C, A].
                selectedImageUris.add(toPos, selectedImageUris.removeAt(fromPos))
                imageAdapter.notifyItemMoved(fromPos, toPos)
                // The items between the two positions get new page labels, so they are rebound;
                // moving 0 to 2 rebinds positions 0 through 2, a count of 3.
                imageAdapter.notifyItemRangeChanged(min(fromPos, toPos), kotlin.math.abs(fromPos - toPos) + 1)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        })
        itemTouchHelper.attachToRecyclerView(rvSelectedImages)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        val selectAction = View.OnClickListener {
            // CATEGORY_OPENABLE limits results to items that contentResolver.openInputStream can
            // read, which both bitmap loaders rely on.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            selectImagesLauncher.launch(intent)
        }

        btnSelectImages.setOnClickListener(selectAction)
        btnAddMore.setOnClickListener(selectAction)

        btnConvertPdf.setOnClickListener {
            // Without this guard the save dialog would open with nothing to write.
            if (selectedImageUris.isEmpty()) {
                Toast.makeText(this, "Please select at least one image.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/pdf"
                putExtra(Intent.EXTRA_TITLE, "converted_images.pdf")
            }
            savePdfLauncher.launch(intent)
        }
    }

    /**
     * The progress layout is hidden in both branches, so this is also how the screen leaves the
     * progress state after a build. When the list is empty the grid is only hidden and not
     * notified; the next non-empty call rebinds it.
     */
    private fun updateUiState() {
        if (selectedImageUris.isEmpty()) {
            layoutSelectState.visibility = View.VISIBLE
            layoutEditState.visibility = View.GONE
            layoutProgressState.visibility = View.GONE
        } else {
            layoutSelectState.visibility = View.GONE
            layoutEditState.visibility = View.VISIBLE
            layoutProgressState.visibility = View.GONE
            imageAdapter.notifyDataSetChanged()
        }
    }

    private fun showProgress(msg: String) {
        layoutSelectState.visibility = View.GONE
        layoutEditState.visibility = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        tvProgressStatus.text = msg
    }

    private fun generateAndWritePdf(saveUri: Uri) {
        showProgress("Initializing PDF generation...")

        // Spinner positions are read here on the main thread, before the work moves to IO.
        val isA4 = spinnerPageSize.selectedItemPosition == 0
        val isPortrait = spinnerOrientation.selectedItemPosition == 0
        // A quality of 100 makes loadCompressBitmap skip the JPEG round trip altogether.
        val quality = when (spinnerQuality.selectedItemPosition) {
            1 -> 80
            2 -> 50
            else -> 100
        }
        val marginPt = when (spinnerMargin.selectedItemPosition) {
            1 -> 15
            2 -> 30
            else -> 0
        }

        // buildPdf iterates this copy, so later changes to the shared list cannot alter the pages
        // mid-build.
        val urisList = ArrayList(selectedImageUris)

        lifecycleScope.launch {
            // NonCancellable keeps the build and write from being cancelled partway through the
            // loop.
            val success = withContext(Dispatchers.IO + NonCancellable) {
                buildPdf(urisList, quality, isA4, isPortrait, marginPt, saveUri)
            }

            // On success the selection is cleared, which returns to the select layout. On failure
            // it is kept so the user can try again.
            if (success) {
                Toast.makeText(this@ImageToPdfActivity, "PDF document created successfully!", Toast.LENGTH_LONG).show()
                selectedImageUris.clear()
                updateUiState()
            } else {
                Toast.makeText(this@ImageToPdfActivity, "Failed to build PDF.", Toast.LENGTH_LONG).show()
                updateUiState()
            }
        }
    }

    private suspend fun buildPdf(
        uris: List<Uri>,
        quality: Int,
        isA4: Boolean,
        isPortrait: Boolean,
        marginPt: Int,
        saveUri: Uri
    ): Boolean {
        // The document is closed in finally, whether the write succeeded or threw.
        val pdfDocument = PdfDocument()
        try {
            for (i in uris.indices) {
                val uri = uris[i]
                // Views may only be touched on the main thread, so each progress update switches
                // there. The count is 1-based, e.g. "page 1 of 3".
                withContext(Dispatchers.Main) {
                    tvProgressStatus.text = "Processing page ${i + 1} of ${uris.size}..."
                }

                // An image that cannot be opened or decoded is skipped. The page number passed
                // below still uses i + 1.
                val bitmap = loadCompressBitmap(uri, quality) ?: continue

                val pageWidth: Int
                val pageHeight: Int

                // A4 is 595 by 842 points, and landscape swaps the two. Fit-to-image uses the
                // bitmap's pixel size plus the margin on each side, e.g. 1000x800 with a 15pt
                // margin gives a 1030x830 page.
                if (isA4) {
                    if (isPortrait) {
                        pageWidth = 595
                        pageHeight = 842
                    } else {
                        pageWidth = 842
                        pageHeight = 595
                    }
                } else {
                    // Fit to image size
                    pageWidth = bitmap.width + (marginPt * 2)
                    pageHeight = bitmap.height + (marginPt * 2)
                }

                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create()
                val page = pdfDocument.startPage(pageInfo)
                val canvas = page.canvas

                canvas.drawColor(Color.WHITE)

                // The area inside the margins on every side; with fit-to-image this equals the
                // bitmap size exactly.
                val availableWidth = (pageWidth - marginPt * 2).toFloat()
                val availableHeight = (pageHeight - marginPt * 2).toFloat()
                val imgRatio = bitmap.width.toFloat() / bitmap.height
                val drawRatio = availableWidth / availableHeight

                // Constrain to fit inside available area maintaining aspect ratio
                val scaleWidth: Float
                val scaleHeight: Float
                // The image is fitted by whichever side hits the area first. On A4 portrait with
                // no margin the area ratio is about 0.707. A 4000x3000 image has ratio 1.333,
                // which is wider, so it is drawn 595 wide and about 446.3 tall.
                if (imgRatio > drawRatio) {
                    scaleWidth = availableWidth
                    scaleHeight = availableWidth / imgRatio
                } else {
                    scaleHeight = availableHeight
                    scaleWidth = availableHeight * imgRatio
                }

                // Leftover space is split evenly to centre the image; in the example above offsetY
                // is about (842 − 446.3) / 2 ≈ 197.9.
                val offsetX = marginPt + (availableWidth - scaleWidth) / 2f
                val offsetY = marginPt + (availableHeight - scaleHeight) / 2f

                // Bitmap filtering smooths the image when it is scaled into the destination
                // rectangle.
                val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(
                    bitmap,
                    null,
                    RectF(offsetX, offsetY, offsetX + scaleWidth, offsetY + scaleHeight),
                    paint
                )

                pdfDocument.finishPage(page)
                // The page is finished first, then the bitmap is freed so that only one full-size
                // image stays in memory per loop pass.
                bitmap.recycle()
            }

            // The whole document is written in one pass after every page is done, and use closes
            // the output stream.
            contentResolver.openOutputStream(saveUri)?.use { out ->
                pdfDocument.writeTo(out)
            }
            return true
        } catch (e: Exception) {
            // Any exception abandons the whole document; the caller sees false and keeps the
            // selection.
            e.printStackTrace()
            return false
        } finally {
            pdfDocument.close()
        }
    }

    /**
     * Decodes the image at full pixel size. For qualities below 100 it re-encodes the image as
     * JPEG at that quality and decodes it again, which lowers fidelity while keeping the same
     * pixel dimensions. A null return means the caller skips the image.
     */
    private fun loadCompressBitmap(uri: Uri, quality: Int): Bitmap? {
        var rawStream: InputStream? = null
        try {
            rawStream = contentResolver.openInputStream(uri) ?: return null
            val originalBitmap = BitmapFactory.decodeStream(rawStream) ?: return null

            if (quality == 100) return originalBitmap

            // Medium/Low quality compression
            val stream = ByteArrayOutputStream()
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            val byteArray = stream.toByteArray()
            // The original is freed before the compressed copy is decoded, so two full-size
            // bitmaps are never held at once.
            originalBitmap.recycle() // Free memory immediately

            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Errors while closing are ignored so that they cannot replace the result already
            // returned.
            try { rawStream?.close() } catch (e: Exception) {}
        }
    }

    /**
     * Decodes a reduced-size bitmap for the grid in two passes over the stream: the first reads
     * only the dimensions, and the second decodes with a power-of-two sample size.
     */
    private fun loadThumbnail(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        var rawStream: InputStream? = null
        try {
            rawStream = context.contentResolver.openInputStream(uri) ?: return null
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(rawStream, null, options)
            // The bounds pass consumes the stream, so it is closed here and the URI is opened
            // again for the real decode.
            rawStream.close()

            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            // The sample size doubles while both halved sides, divided by it, still reach the
            // request. For 4000x3000 and 150x150 the halves are 2000 and 1500; 8 passes (250,
            // 187), 16 fails (125), so 16 is used, decoding about 250x187.
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            // Reassigning rawStream here means finally closes this second stream.
            rawStream = context.contentResolver.openInputStream(uri) ?: return null
            val scaledOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            return BitmapFactory.decodeStream(rawStream, null, scaledOptions)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            try { rawStream?.close() } catch (e: Exception) {}
        }
    }

    /**
     * Only reads the list it shares with the activity; deletions go back through onDeleteClick so
     * the activity owns every change.
     */
    inner class SelectedImagesAdapter(
        private val list: List<Uri>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SelectedImagesViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedImagesViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selected_image, parent, false)
            return SelectedImagesViewHolder(view)
        }

        override fun onBindViewHolder(holder: SelectedImagesViewHolder, position: Int) {
            val uri = list[position]
            // Labels are 1-based and match the page each image will get.
            holder.pageIndex.text = (position + 1).toString()

            // A recycled holder may still show an earlier image, so the placeholder is reset
            // before the async load.
            holder.thumbnail.setImageResource(R.drawable.ic_image_placeholder)
            val currentPos = holder.bindingAdapterPosition
            // The load runs in the activity's lifecycleScope, so it is cancelled when the activity
            // is destroyed.
            lifecycleScope.launch {
                val thumb = withContext(Dispatchers.IO) {
                    loadThumbnail(holder.itemView.context, uri, 150, 150)
                }
                // Holders are recycled while the load is in flight. The thumbnail is applied only
                // if this holder still sits at the position it was bound for and that position
                // still holds the same image.
                if (holder.bindingAdapterPosition == currentPos && list.getOrNull(currentPos) == uri && thumb != null) {
                    holder.thumbnail.setImageBitmap(thumb)
                }
            }

            holder.deleteBtn.setOnClickListener {
                // The position is looked up at click time rather than at bind time, so it stays
                // correct after drags shift items.
                onDeleteClick(holder.bindingAdapterPosition)
            }
        }

        override fun getItemCount(): Int = list.size
    }

    /**
     * Child views are looked up once per holder and reused on every bind.
     */
    class SelectedImagesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.iv_thumbnail)
        val pageIndex: TextView = view.findViewById(R.id.tv_page_index)
        val deleteBtn: ImageButton = view.findViewById(R.id.btn_delete)
    }
}
