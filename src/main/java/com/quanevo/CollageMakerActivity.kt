/*
 * Lets the user pick two to four images and arrange them as a grid, vertical stack or horizontal
 * stack in a preview. Each photo can be panned and pinch-zoomed, and the result is written as a
 * JPEG to a document the user chooses. The picker result fills selectedPhotoUris.
 * buildCollagePreview reads that list after every pick and every spinner change, and rebuilds the
 * whole view tree inside collageContainer. Each photo block decodes a downsampled bitmap off the
 * main thread, fits it with a matrix and attaches ZoomPanTouchListener. Saving first gets a target
 * URI from the system, then draws collageContainer onto a 1024x1024 bitmap.
 */
package com.quanevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the chosen photo URIs as its only data field; the layout options are read back from the
 * spinners' selected positions rather than stored.
 */
class CollageMakerActivity : AppCompatActivity() {

    /**
     * showSelectState, showPreviewState and showProgress each set all three of these panels, so
     * exactly one is visible after any of them runs.
     */
    private lateinit var layoutSelectState: LinearLayout
    private lateinit var layoutPreviewState: LinearLayout
    private lateinit var layoutProgressState: LinearLayout

    private lateinit var btnBack: ImageButton
    private lateinit var btnSelectPhotos: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnSaveCollage: MaterialButton
    private lateinit var tvProgressStatus: TextView

    /**
     * Parent of the single root layout built by buildCollagePreview; it is emptied before each
     * rebuild and on return to the select state, and is the view drawn into the exported bitmap.
     */
    private lateinit var collageContainer: FrameLayout
    /**
     * Only selectedItemPosition is read from these; buildCollagePreview maps positions to
     * template, border width, colour and radius, so reordering the arrays in setupSpinners changes
     * what each position means.
     */
    private lateinit var spinnerTemplate: Spinner
    private lateinit var spinnerBorderSize: Spinner
    private lateinit var spinnerBorderColor: Spinner
    private lateinit var spinnerCornerRadius: Spinner

    /**
     * Either empty or holding two to four URIs: the picker callback caps it at four, and a pick
     * with fewer than two goes to showSelectState, which clears it.
     */
    private val selectedPhotoUris = ArrayList<Uri>()

    /**
     * Handles the result of the ACTION_GET_CONTENT picker started by btnSelectPhotos; a cancelled
     * picker changes nothing.
     */
    private val selectPhotosLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                // The previous selection is dropped even if the new one turns out too small.
                selectedPhotoUris.clear()
                // A multi-select result arrives in clipData and a single pick only in data; with
                // six images picked, only the first four are kept.
                if (data.clipData != null) {
                    val count = data.clipData!!.itemCount
                    for (i in 0 until minOf(count, 4)) {
                        selectedPhotoUris.add(data.clipData!!.getItemAt(i).uri)
                    }
                } else if (data.data != null) {
                    selectedPhotoUris.add(data.data!!)
                }

                // A single photo fits none of the templates, and the grid branch in
                // buildCollagePreview indexes at least two URIs.
                if (selectedPhotoUris.size < 2) {
                    Toast.makeText(this, "Please select at least 2 photos.", Toast.LENGTH_SHORT).show()
                    showSelectState()
                } else {
                    // The preview panel is shown before building, so the blocks are laid out in
                    // the visible container.
                    showPreviewState()
                    buildCollagePreview()
                }
            }
        }
    }

    /**
     * Receives the URI of the document created through ACTION_CREATE_DOCUMENT; a cancelled dialog
     * or missing URI leaves the preview untouched.
     */
    private val saveCollageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val targetUri = result.data?.data
            if (targetUri != null) {
                exportCollageToFile(targetUri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collage_maker)

        // Makes the status bar transparent and clears the light-status-bar appearance so its icons
        // draw light; API 30 and up use WindowInsetsController, and the deprecated flag is cleared
        // as well for earlier versions.
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Views must be bound before setupSpinners and setupListeners touch them.
        initViews()
        setupSpinners()
        setupListeners()
    }

    /**
     * Binds every lateinit view field; touching any of them before this runs would throw.
     */
    private fun initViews() {
        layoutSelectState = findViewById(R.id.layout_select_state)
        layoutPreviewState = findViewById(R.id.layout_preview_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)

        btnBack = findViewById(R.id.btn_back)
        btnSelectPhotos = findViewById(R.id.btn_select_photos)
        btnCancel = findViewById(R.id.btn_cancel)
        btnSaveCollage = findViewById(R.id.btn_save_collage)
        tvProgressStatus = findViewById(R.id.tv_progress_status)

        collageContainer = findViewById(R.id.collage_container)
        spinnerTemplate = findViewById(R.id.spinner_template)
        spinnerBorderSize = findViewById(R.id.spinner_border_size)
        spinnerBorderColor = findViewById(R.id.spinner_border_color)
        spinnerCornerRadius = findViewById(R.id.spinner_corner_radius)
    }

    /**
     * Array positions are the contract with buildCollagePreview: for example border size position
     * 3, "No Border", falls to its else branch and yields zero pixels.
     */
    private fun setupSpinners() {
        val templateOptions = arrayOf("Grid layout", "Vertical Stack", "Horizontal Stack")
        val borderSizeOptions = arrayOf("Thin Border", "Medium Border", "Thick Border", "No Border")
        val borderColorOptions = arrayOf("White", "Black", "Grey", "Yellow")
        val cornerRadiusOptions = arrayOf("Sharp Corners", "Soft Corners (8dp)", "Rounded Corners (16dp)")

        spinnerTemplate.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, templateOptions)
        spinnerBorderSize.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, borderSizeOptions)
        spinnerBorderColor.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, borderColorOptions)
        spinnerCornerRadius.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cornerRadiusOptions)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Asks for openable images with multiple selection allowed; selectPhotosLauncher handles
        // the result.
        btnSelectPhotos.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            selectPhotosLauncher.launch(intent)
        }

        // Discards the current selection and preview.
        btnCancel.setOnClickListener {
            showSelectState()
        }

        // The suggested file name carries the current time in milliseconds, so consecutive saves
        // get different default names.
        btnSaveCollage.setOnClickListener {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/jpeg"
                putExtra(Intent.EXTRA_TITLE, "collage_${System.currentTimeMillis()}.jpg")
            }
            saveCollageLauncher.launch(intent)
        }

        // One listener serves all four spinners. Any change rebuilds the whole preview, which also
        // resets every photo's pan and zoom. The guard skips rebuilding while no photos are
        // selected, including selection events that fire before any pick.
        val spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                if (selectedPhotoUris.isNotEmpty()) buildCollagePreview()
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        spinnerTemplate.onItemSelectedListener = spinnerListener
        spinnerBorderSize.onItemSelectedListener = spinnerListener
        spinnerBorderColor.onItemSelectedListener = spinnerListener
        spinnerCornerRadius.onItemSelectedListener = spinnerListener
    }

    /**
     * Besides switching panels, this clears the selection and removes the preview views, so
     * cancel, a too-small pick and a successful save all start over from nothing.
     */
    private fun showSelectState() {
        layoutSelectState.visibility = View.VISIBLE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.GONE
        selectedPhotoUris.clear()
        collageContainer.removeAllViews()
    }

    /**
     * Leaves selectedPhotoUris and the built preview in place, which is what lets a failed save
     * return to the same collage.
     */
    private fun showPreviewState() {
        layoutSelectState.visibility = View.GONE
        layoutPreviewState.visibility = View.VISIBLE
        layoutProgressState.visibility = View.GONE
    }

    /**
     * Hides the preview panel while an export runs and shows msg as the status text.
     */
    private fun showProgress(msg: String) {
        layoutSelectState.visibility = View.GONE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        tvProgressStatus.text = msg
    }

    /**
     * Rebuilds the collage view tree from the current selection and spinner positions; nothing is
     * reused from the previous build.
     */
    private fun buildCollagePreview() {
        collageContainer.removeAllViews()

        val templateIndex = spinnerTemplate.selectedItemPosition
        // Outer border and inner gaps share this width: the root's padding forms the outer edge
        // and margins between blocks form the gaps, both showing the root's background colour. At
        // density 2.75, Medium Border is dpToPx(8) = 22 px.
        val borderPx = when (spinnerBorderSize.selectedItemPosition) {
            0 -> dpToPx(4)
            1 -> dpToPx(8)
            2 -> dpToPx(16)
            else -> 0
        }
        val borderColor = when (spinnerBorderColor.selectedItemPosition) {
            0 -> Color.WHITE
            1 -> Color.BLACK
            2 -> Color.GRAY
            3 -> Color.parseColor("#F59E0B")
            else -> Color.WHITE
        }
        // Becomes the CardView radius of each block; position 0 keeps square corners.
        val cornerRadius = when (spinnerCornerRadius.selectedItemPosition) {
            0 -> 0f
            1 -> dpToPx(8).toFloat()
            2 -> dpToPx(16).toFloat()
            else -> 0f
        }

        // Root layout for collage with border backgrounds
        val rootLayout = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Only the Horizontal Stack template lays its children side by side; Grid and Vertical
            // Stack both stack vertically.
            orientation = if (templateIndex == 2) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setBackgroundColor(borderColor)
            setPadding(borderPx, borderPx, borderPx, borderPx)
        }

        // Between two and four here, given the rule on selectedPhotoUris.
        val photoCount = selectedPhotoUris.size

        when (templateIndex) {
            0 -> { // Grid
                when (photoCount) {
                    // Two photos stack vertically, each with height 0 and weight 1 so they split
                    // the height equally. Only the second gets a top margin, so the gap falls
                    // between them and not at the outer edge.
                    2 -> {
                        rootLayout.addView(createImageBlock(selectedPhotoUris[0], LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f, cornerRadius, borderPx, borderColor))
                        val blockB = createImageBlock(selectedPhotoUris[1], LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f, cornerRadius, borderPx, borderColor)
                        (blockB.layoutParams as LinearLayout.LayoutParams).topMargin = borderPx
                        rootLayout.addView(blockB)
                    }
                    // Three photos: the first fills the top half, and the other two split the
                    // bottom half side by side, with a borderPx start margin on the second of
                    // them.
                    3 -> {
                        val top = createImageBlock(selectedPhotoUris[0], LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f, cornerRadius, borderPx, borderColor)
                        val bottomRow = LinearLayout(this).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                0,
                                1f
                            ).apply { topMargin = borderPx }
                            orientation = LinearLayout.HORIZONTAL
                        }
                        bottomRow.addView(createImageBlock(selectedPhotoUris[1], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor))
                        val blockB = createImageBlock(selectedPhotoUris[2], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor)
                        (blockB.layoutParams as LinearLayout.LayoutParams).marginStart = borderPx
                        bottomRow.addView(blockB)
                        rootLayout.addView(top)
                        rootLayout.addView(bottomRow)
                    }
                    else -> { // 4 photos
                        // Four photos form two horizontal rows of weight 1, so each cell gets a
                        // quarter of the area minus gaps; with at most four URIs, only a count of
                        // 4 reaches this branch.
                        val topRow = LinearLayout(this).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                0,
                                1f
                            )
                            orientation = LinearLayout.HORIZONTAL
                        }
                        topRow.addView(createImageBlock(selectedPhotoUris[0], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor))
                        val blockB = createImageBlock(selectedPhotoUris[1], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor)
                        (blockB.layoutParams as LinearLayout.LayoutParams).marginStart = borderPx
                        topRow.addView(blockB)

                        val bottomRow = LinearLayout(this).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                0,
                                1f
                            ).apply { topMargin = borderPx }
                            orientation = LinearLayout.HORIZONTAL
                        }
                        bottomRow.addView(createImageBlock(selectedPhotoUris[2], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor))
                        val blockD = createImageBlock(selectedPhotoUris[3], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor)
                        (blockD.layoutParams as LinearLayout.LayoutParams).marginStart = borderPx
                        bottomRow.addView(blockD)

                        rootLayout.addView(topRow)
                        rootLayout.addView(bottomRow)
                    }
                }
            }
            // Each photo takes an equal share of the height; three photos in a 1000 px inner
            // height with 22 px gaps are each (1000 - 44) / 3 ≈ 318 px tall.
            1 -> { // Vertical Stack
                for (i in 0 until photoCount) {
                    val block = createImageBlock(selectedPhotoUris[i], LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f, cornerRadius, borderPx, borderColor)
                    if (i > 0) {
                        (block.layoutParams as LinearLayout.LayoutParams).topMargin = borderPx
                    }
                    rootLayout.addView(block)
                }
            }
            // Same as the vertical stack with width and height swapped, using marginStart for the
            // gaps.
            2 -> { // Horizontal Stack
                for (i in 0 until photoCount) {
                    val block = createImageBlock(selectedPhotoUris[i], 0, LinearLayout.LayoutParams.MATCH_PARENT, 1f, cornerRadius, borderPx, borderColor)
                    if (i > 0) {
                        (block.layoutParams as LinearLayout.LayoutParams).marginStart = borderPx
                    }
                    rootLayout.addView(block)
                }
            }
        }

        // The root is attached only after all its children are in place.
        collageContainer.addView(rootLayout)
    }

    /**
     * Wraps one photo in a CardView sized by the given LinearLayout params, so the caller can
     * still set margins on the returned view's layoutParams. Loading the image starts
     * asynchronously before the method returns.
     */
    private fun createImageBlock(
        uri: Uri,
        widthParam: Int,
        heightParam: Int,
        weight: Float,
        cornerRadius: Float,
        borderSpacing: Int,
        borderColor: Int
    ): View {
        // Zero elevation and no compat padding keep the card flush with its cell, so visible
        // spacing comes only from the caller's margins and the root padding.
        val card = androidx.cardview.widget.CardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(widthParam, heightParam, weight)
            radius = cornerRadius
            useCompatPadding = false
            preventCornerOverlap = true
            setCardBackgroundColor(Color.WHITE)
            cardElevation = 0f
        }

        val imageView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // CENTER_CROP shows the photo until setInitialMatrix switches the view to MATRIX mode.
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        // Decoding runs on the IO dispatcher and the result is applied back in the activity's
        // lifecycle scope; a null bitmap leaves the block showing the white card.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // Limits the decode to roughly 800 pixels per side to bound memory for up to four
                // photos.
                loadScaledDownBitmap(uri, 800, 800)
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                // Initialize default zoom scale matrix
                imageView.post {
                    setInitialMatrix(imageView, bitmap)
                }
            }
        }

        card.addView(imageView)
        return card
    }

    /**
     * Renders the current preview into a 1024x1024 JPEG at quality 95, writes it to saveUri, then
     * reports the outcome and switches panel.
     */
    private fun exportCollageToFile(saveUri: Uri) {
        showProgress("Rendering high-quality collage...")

        // The container keeps its on-screen size, even though showProgress has just hidden the
        // preview, because each photo's pan and zoom matrix is set for that size. The canvas below
        // scales it to the 1024x1024 bitmap.
        val previewWidth = collageContainer.width
        val previewHeight = collageContainer.height
        // Measuring and laying out with exact specs holds the container at its previous
        // dimensions, so draw produces the collage at the size its matrices were computed for.
        collageContainer.measure(
            View.MeasureSpec.makeMeasureSpec(previewWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(previewHeight, View.MeasureSpec.EXACTLY)
        )
        collageContainer.layout(0, 0, previewWidth, previewHeight)

        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                var outStream: java.io.OutputStream? = null
                try {
                    val bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)
                    val canvas = android.graphics.Canvas(bitmap)
                    // Scales each axis on its own to map the container onto the square bitmap; a
                    // 1080 x 1080 preview gets a factor of about 0.948 on both axes.
                    canvas.scale(1024f / previewWidth, 1024f / previewHeight)
                    // Draws the whole view tree, including each ImageView's current matrix, so the
                    // user's pan and zoom carry into the file.
                    collageContainer.draw(canvas)

                    // A null stream from the resolver makes the IO block return false without
                    // writing.
                    outStream = contentResolver.openOutputStream(saveUri) ?: return@withContext false
                    // compress reports whether the write succeeded, and that boolean becomes the
                    // block's result.
                    val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream)
                    bitmap.recycle()
                    compressed
                } catch (e: Exception) {
                    // Any exception while drawing or writing is logged and counted as a failed
                    // save.
                    e.printStackTrace()
                    false
                } finally {
                    // The stream is closed on every path, and errors from closing are ignored so
                    // they do not change the result already computed.
                    try {
                        outStream?.close()
                    } catch (e: Exception) { }
                }
            }

            // Success starts over in the select state, clearing the photos; failure returns to the
            // unchanged preview so the user can retry.
            if (success) {
                Toast.makeText(this@CollageMakerActivity, "Collage saved successfully!", Toast.LENGTH_LONG).show()
                showSelectState()
            } else {
                Toast.makeText(this@CollageMakerActivity, "Failed to save collage.", Toast.LENGTH_LONG).show()
                showPreviewState()
            }
        }
    }

    /**
     * Decodes uri with a power-of-two inSampleSize chosen so the result stays at or above width x
     * height. A first pass reads only the dimensions. Returns null if the resolver gives no stream
     * or any step throws.
     */
    private fun loadScaledDownBitmap(uri: Uri, width: Int, height: Int): Bitmap? {
        var inStream: java.io.InputStream? = null
        return try {
            inStream = contentResolver.openInputStream(uri) ?: return null
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(inStream, null, options)
            inStream.close()

            var sampleSize = 1
            val height_f = options.outHeight
            val width_f = options.outWidth
            // The sample size doubles while half the image divided by it still meets both targets.
            // For 4000 x 3000 at 800 x 800, the halves are 2000 and 1500. Size 1 passes and size 2
            // gives 1000 and 750, so the loop stops at 2 and the decode is about 2000 x 1500. An
            // image within both limits keeps size 1.
            if (height_f > height || width_f > width) {
                val halfHeight = height_f / 2
                val halfWidth = width_f / 2
                while (halfHeight / sampleSize >= height && halfWidth / sampleSize >= width) {
                    sampleSize *= 2
                }
            }

            // A fresh stream is needed because the bounds pass read and closed the first one.
            inStream = contextResolverOpenInputStream(uri) ?: return null
            // Only the sample size is set here; the bounds-only flag belongs to the first options
            // object.
            val options2 = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeStream(inStream, null, options2)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Closes whichever stream is current; errors from closing are ignored.
            try {
                inStream?.close()
            } catch (e: Exception) { }
        }
    }

    /**
     * Opens uri through the activity's content resolver.
     */
    private fun contextResolverOpenInputStream(uri: Uri): java.io.InputStream? {
        return contentResolver.openInputStream(uri)
    }

    /**
     * Fits bitmap to cover the whole view, centred, then hands the same Matrix to a
     * ZoomPanTouchListener so later gestures start from this fit.
     */
    private fun setInitialMatrix(imageView: ImageView, bitmap: Bitmap) {
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val matrix = Matrix()

        val vWidth = imageView.width.toFloat()
        val vHeight = imageView.height.toFloat()
        val bWidth = bitmap.width.toFloat()
        val bHeight = bitmap.height.toFloat()

        // Before layout, or for an empty bitmap, a size is zero and the scale below would divide
        // by it, so the method stops here.
        if (vWidth <= 0 || vHeight <= 0 || bWidth <= 0 || bHeight <= 0) return

        val scale: Float
        val dx: Float
        val dy: Float

        // Compares aspect ratios without dividing: a bitmap wider in proportion than the view is
        // matched on height, and its extra width is centred by a negative dx. For a 500 x 400 view
        // and a 2000 x 1500 bitmap, 800000 > 750000, so scale = 400 / 1500 ≈ 0.267, scaled width ≈
        // 533 and dx ≈ -16.7.
        if (bWidth * vHeight > vWidth * bHeight) {
            scale = vHeight / bHeight
            dx = (vWidth - bWidth * scale) * 0.5f
            dy = 0f
        } else {
            // Otherwise width is matched and the overflow in height is split above and below.
            scale = vWidth / bWidth
            dx = 0f
            dy = (vHeight - bHeight * scale) * 0.5f
        }

        // Scale is applied before translation, so dx and dy are in view pixels.
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)
        imageView.imageMatrix = matrix

        // Add drag/zoom touch listener
        imageView.setOnTouchListener(ZoomPanTouchListener(matrix))
    }

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.75, 16 dp gives 44
     * px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // Simplistic live zoom/drag touch listener
    class ZoomPanTouchListener(private val matrix: Matrix) : View.OnTouchListener {
        /**
         * Copy of matrix taken at the start of each drag or pinch; moves are computed from it, so
         * each event applies the total change since the gesture began, not a step.
         */
        private val savedMatrix = Matrix()
        /**
         * NONE, DRAG or ZOOM; decides how ACTION_MOVE events are read.
         */
        private var mode = NONE
        /**
         * First finger's position at ACTION_DOWN, the origin for drag deltas.
         */
        private val start = PointF()
        /**
         * Midpoint of the two fingers when the pinch started, used as the scaling pivot.
         */
        private val mid = PointF()
        /**
         * Finger distance when the pinch started; the zoom factor is the current distance divided
         * by this.
         */
        private var oldDist = 1f

        companion object {
            private const val NONE = 0
            private const val DRAG = 1
            private const val ZOOM = 2
        }

        /**
         * Updates the shared matrix from touch events and assigns it to the view on every event so
         * the view redraws with it.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val view = v as ImageView
            // Stops ancestors from intercepting, so a drag inside a block is not taken over by a
            // parent view.
            view.parent?.requestDisallowInterceptTouchEvent(true)
            // ACTION_MASK strips the pointer-index bits, so a second finger's down and up match
            // the POINTER cases.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    savedMatrix.set(matrix)
                    start.set(event.x, event.y)
                    mode = DRAG
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    oldDist = spacing(event)
                    // Fingers closer than 10 px do not start a pinch, which keeps the zoom ratio
                    // from dividing by a tiny distance; mode then stays DRAG.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix)
                        midPoint(mid, event)
                        mode = ZOOM
                    }
                }
                // Lifting any finger ends the gesture; after a pinch, the remaining finger does
                // not drag until a new ACTION_DOWN.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    mode = NONE
                }
                MotionEvent.ACTION_MOVE -> {
                    if (mode == DRAG) {
                        matrix.set(savedMatrix)
                        val deltaX = event.x - start.x
                        val deltaY = event.y - start.y
                        matrix.postTranslate(deltaX, deltaY)
                    } else if (mode == ZOOM) {
                        val newDist = spacing(event)
                        // Fingers starting 200 px apart and now 300 px apart give a scale of 1.5
                        // about the saved midpoint.
                        if (newDist > 10f) {
                            matrix.set(savedMatrix)
                            val scale = newDist / oldDist
                            matrix.postScale(scale, scale, mid.x, mid.y)
                        }
                    }
                }
            }
            view.imageMatrix = matrix
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true
        }

        /**
         * Euclidean distance between the first two pointers; it is reached only while at least two
         * are down.
         */
        private fun spacing(event: MotionEvent): Float {
            val x = event.getX(0) - event.getX(1)
            val y = event.getY(0) - event.getY(1)
            return Math.sqrt((x * x + y * y).toDouble()).toFloat()
        }

        /**
         * Writes the average of the first two pointers' positions into point, reusing the caller's
         * PointF.
         */
        private fun midPoint(point: PointF, event: MotionEvent) {
            val x = event.getX(0) + event.getX(1)
            val y = event.getY(0) + event.getY(1)
            point.set(x / 2, y / 2)
        }
    }
}
