/*
 * Lets the user pick a photo, lay a text or logo watermark over a scaled preview, adjust it with
 * spinners and touch gestures, and write a watermarked JPEG to a document the user creates. Three
 * layouts (select, preview and progress) are switched so that one is visible at a time, and the
 * activity-result callbacks drive the flow: picking a base photo loads a capped bitmap and enters
 * the preview, picking a logo loads its own bitmap, and choosing a save target starts the export.
 * Every control change goes through updateWatermarkPreview, which restyles the overlay and places
 * it again from the placement spinner, while DraggableTouchListener lets the user move and
 * pinch-scale it afterwards. At export, the overlay's visible top-left and its scale are read as
 * fractions of the preview canvas. The full photo is then decoded on the IO dispatcher and the
 * watermark is drawn at the same fractions.
 */
package com.quanevo

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the selected URIs, decoded bitmaps and active tab as fields touched on the main thread;
 * background work is limited to decoding and encoding inside withContext(Dispatchers.IO).
 */
class PhotoWatermarkActivity : AppCompatActivity() {

    // Views - Main States
    private lateinit var layoutSelectState: LinearLayout
    private lateinit var layoutPreviewState: LinearLayout
    private lateinit var layoutProgressState: LinearLayout

    // Select State Views
    private lateinit var btnBack: ImageButton
    private lateinit var btnSelectImage: MaterialButton

    // Preview State Views
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnSavePhoto: MaterialButton
    private lateinit var tabTextWatermark: TextView
    private lateinit var tabImageWatermark: TextView
    private lateinit var controlsTextWatermark: LinearLayout
    private lateinit var controlsImageWatermark: LinearLayout
    private lateinit var containerColorSelection: LinearLayout
    private lateinit var btnSelectLogo: MaterialButton

    // Progress Views
    private lateinit var tvProgressStatus: TextView

    // Canvas & Overlay
    private lateinit var previewWrapper: FrameLayout
    private lateinit var ivBasePhoto: ImageView
    private lateinit var watermarkCanvasContainer: FrameLayout
    private lateinit var tvTextWatermark: TextView
    private lateinit var ivLogoWatermark: ImageView

    // Controls
    private lateinit var etWatermarkText: EditText
    private lateinit var spinnerPlacement: Spinner
    private lateinit var spinnerOpacity: Spinner
    private lateinit var spinnerSize: Spinner
    private lateinit var spinnerColor: Spinner

    // Logic State
    private var isTextTab = true
    /**
     * Set only by the base-photo picker; performWatermarkExport reads the full-resolution image
     * again from this URI rather than using baseBitmap, which is capped at 2048 px.
     */
    private var selectedBaseUri: Uri? = null
    /**
     * Preview-sized copy of the base photo; while it is null, updateWatermarkPreview does nothing.
     */
    private var baseBitmap: Bitmap? = null
    /**
     * The export decodes the logo again from this URI, so a logo export needs it set.
     */
    private var selectedLogoUri: Uri? = null
    /**
     * Only checked for null, by the save button; the export does not draw this bitmap.
     */
    private var logoBitmap: Bitmap? = null

    // Launchers
    private val selectBaseLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A RESULT_OK with no data URI is ignored, leaving the current screen and state
            // unchanged.
            val uri = result.data?.data ?: return@registerForActivityResult
            selectedBaseUri = uri
            loadBaseImage(uri)
        }
    }

    /**
     * Registered as property initialisers so they exist before the activity is started, which the
     * activity result API requires.
     */
    private val selectLogoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data ?: return@registerForActivityResult
            selectedLogoUri = uri
            loadLogoImage(uri)
        }
    }

    private val savePhotoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data ?: return@registerForActivityResult
            // The URI comes from ACTION_CREATE_DOCUMENT, so the document already exists and the
            // export only has to open and write it.
            performWatermarkExport(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_watermark)

        // Transparent status bar with light icons
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, the insets controller clears the light-status-bar appearance; the
        // older flag is cleared below as well, so the icons are drawn light on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Views must be bound before the spinners get adapters and before listeners are attached
        // to them.
        initViews()
        setupSpinners()
        setupListeners()
    }

    private fun initViews() {
        layoutSelectState = findViewById(R.id.layout_select_state)
        layoutPreviewState = findViewById(R.id.layout_preview_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)

        btnBack = findViewById(R.id.btn_back)
        btnSelectImage = findViewById(R.id.btn_select_image)

        btnCancel = findViewById(R.id.btn_cancel)
        btnSavePhoto = findViewById(R.id.btn_save_photo)

        btnSelectLogo = findViewById(R.id.btn_select_logo)
        tabTextWatermark = findViewById(R.id.tab_text_watermark)
        tabImageWatermark = findViewById(R.id.tab_image_watermark)
        controlsTextWatermark = findViewById(R.id.controls_text_watermark)
        controlsImageWatermark = findViewById(R.id.controls_image_watermark)
        containerColorSelection = findViewById(R.id.container_color_selection)

        tvProgressStatus = findViewById(R.id.tv_progress_status)

        ivBasePhoto = findViewById(R.id.iv_base_photo)
        tvTextWatermark = findViewById(R.id.tv_text_watermark)
        ivLogoWatermark = findViewById(R.id.iv_logo_watermark)
        etWatermarkText = findViewById(R.id.et_watermark_text)
        previewWrapper = findViewById(R.id.preview_wrapper)
        watermarkCanvasContainer = findViewById(R.id.watermark_canvas_container)

        spinnerPlacement = findViewById(R.id.spinner_placement)
        spinnerOpacity = findViewById(R.id.spinner_opacity)
        spinnerSize = findViewById(R.id.spinner_size)
        spinnerColor = findViewById(R.id.spinner_color)

        // Setup draggable/zoomable listeners
        tvTextWatermark.setOnTouchListener(DraggableTouchListener())
        // Each view gets its own listener instance, because the listener keeps per-gesture state
        // such as the drag offset and the start scale.
        ivLogoWatermark.setOnTouchListener(DraggableTouchListener())
    }

    private fun setupSpinners() {
        // The positions of these entries are the keys that updateWatermarkPreview and
        // performWatermarkExport map to values, so reordering an array changes what each position
        // means in both places.
        val placements = arrayOf("Bottom Right", "Bottom Left", "Top Right", "Top Left", "Center")
        val opacities = arrayOf("100% Opacity", "80% Opacity", "50% Opacity", "30% Opacity", "15% Opacity")
        val sizes = arrayOf("Medium", "Small", "Large", "Extra Large")
        val colors = arrayOf("White", "Black", "Grey", "Yellow", "Red", "Blue")

        val placementAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, placements)
        val opacityAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, opacities)
        val sizeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sizes)
        val colorAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, colors)

        spinnerPlacement.adapter = placementAdapter
        spinnerOpacity.adapter = opacityAdapter
        spinnerSize.adapter = sizeAdapter
        spinnerColor.adapter = colorAdapter
    }

    private fun setupListeners() {
        // Back
        btnBack.setOnClickListener { finish() }

        // Select Photo
        btnSelectImage.setOnClickListener {
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for URIs that
            // contentResolver.openInputStream can read, which loadScaledDownBitmap relies on.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            selectBaseLauncher.launch(intent)
        }

        // Select Logo
        btnSelectLogo.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            selectLogoLauncher.launch(intent)
        }

        // Cancel
        btnCancel.setOnClickListener {
            // Cancel drops the photo, the logo and the text, not only the visible screen.
            showSelectState()
        }

        // Save Photo
        btnSavePhoto.setOnClickListener {
            // The text check applies only on the text tab and the logo check only on the image
            // tab, matching what the export will draw.
            if (isTextTab && etWatermarkText.text.toString().isBlank()) {
                Toast.makeText(this, "Please enter watermark text first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isTextTab && logoBitmap == null) {
                Toast.makeText(this, "Please choose a logo image first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The suggested file name includes the current millisecond time, so repeated saves get
            // distinct default titles; the user can still rename the file in the picker.
            val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/jpeg"
                putExtra(Intent.EXTRA_TITLE, "watermark_${System.currentTimeMillis()}.jpg")
            }
            savePhotoLauncher.launch(saveIntent)
        }

        // Tab selectors
        tabTextWatermark.setOnClickListener {
            // Guarded so that tapping the active tab does nothing; the two tab handlers swap the
            // same background, tint and text colours in mirror image, and the colour controls are
            // shown only for text because the logo path never applies a colour.
            if (!isTextTab) {
                isTextTab = true
                tabTextWatermark.setBackgroundResource(R.drawable.circle_background)
                tabTextWatermark.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                tabTextWatermark.setTextColor(Color.parseColor("#4F46E5"))

                tabImageWatermark.background = null
                tabImageWatermark.setTextColor(Color.parseColor("#64748B"))

                controlsTextWatermark.visibility = View.VISIBLE
                controlsImageWatermark.visibility = View.GONE
                containerColorSelection.visibility = View.VISIBLE

                // Placement must run again because the other overlay was the visible one, and this
                // one may still have its old position and size.
                updateWatermarkPreview()
            }
        }

        tabImageWatermark.setOnClickListener {
            if (isTextTab) {
                isTextTab = false
                tabImageWatermark.setBackgroundResource(R.drawable.circle_background)
                tabImageWatermark.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                tabImageWatermark.setTextColor(Color.parseColor("#4F46E5"))

                tabTextWatermark.background = null
                tabTextWatermark.setTextColor(Color.parseColor("#64748B"))

                controlsTextWatermark.visibility = View.GONE
                controlsImageWatermark.visibility = View.VISIBLE
                containerColorSelection.visibility = View.GONE

                updateWatermarkPreview()
            }
        }

        // Spinners listeners
        val spinnerListener = object : AdapterView.OnItemSelectedListener {
            // One shared listener: any spinner change rebuilds the whole preview, which also
            // resets the scale and position set by gestures.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateWatermarkPreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerPlacement.onItemSelectedListener = spinnerListener
        spinnerOpacity.onItemSelectedListener = spinnerListener
        spinnerSize.onItemSelectedListener = spinnerListener
        spinnerColor.onItemSelectedListener = spinnerListener

        // EditText text watcher
        etWatermarkText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Fires on every keystroke, so the overlay is measured and placed again as the text
            // grows.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateWatermarkPreview()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * The bitmaps are cleared before setText(""), so the text watcher's call to
     * updateWatermarkPreview returns early on the null base bitmap instead of restyling the
     * overlay.
     */
    private fun showSelectState() {
        layoutSelectState.visibility = View.VISIBLE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.GONE
        selectedBaseUri = null
        selectedLogoUri = null
        baseBitmap = null
        logoBitmap = null
        etWatermarkText.setText("")
    }

    private fun showPreviewState() {
        layoutSelectState.visibility = View.GONE
        layoutPreviewState.visibility = View.VISIBLE
        layoutProgressState.visibility = View.GONE
    }

    /**
     * Shown during loading and export; it hides the other two layouts, so their buttons cannot be
     * pressed in the meantime.
     */
    private fun showProgress(msg: String) {
        layoutSelectState.visibility = View.GONE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        tvProgressStatus.text = msg
    }

    private fun loadBaseImage(uri: Uri) {
        showProgress("Loading base photo...")
        lifecycleScope.launch {
            // The decode runs on the IO dispatcher and the result returns to the main thread
            // through lifecycleScope, so the view updates below need no extra thread switch.
            val bitmap = withContext(Dispatchers.IO) { loadScaledDownBitmap(uri, 2048, 2048) }
            if (bitmap != null) {
                baseBitmap = bitmap
                ivBasePhoto.setImageBitmap(bitmap)
                showPreviewState()

                // Fit the canvas container to the photo's aspect ratio
                previewWrapper.post {
                    // Runs after layout so that the wrapper has real dimensions; when either size
                    // is still zero, the container keeps its layout size.
                    val horizontalPadding = previewWrapper.paddingLeft + previewWrapper.paddingRight
                    val verticalPadding = previewWrapper.paddingTop + previewWrapper.paddingBottom
                    val maxW = previewWrapper.width - horizontalPadding
                    val maxH = previewWrapper.height - verticalPadding
                    if (maxW > 0 && maxH > 0) {
                        val bitmapAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                        val targetW: Int
                        val targetH: Int
                        // Fits the photo's aspect ratio inside the padded box and is width-bound
                        // when the height at full width still fits. Example: a 4000x3000 photo in
                        // a 1000x1200 box gives 1000/1.333 = 750, which is at most 1200, so the
                        // container becomes 1000x750; a 3000x4000 photo gives 1333, which exceeds
                        // 1200, so it becomes 900x1200.
                        if (maxW / bitmapAspectRatio <= maxH) {
                            targetW = maxW
                            targetH = (maxW / bitmapAspectRatio).toInt()
                        } else {
                            targetH = maxH
                            targetW = (maxH * bitmapAspectRatio).toInt()
                        }

                        val params = watermarkCanvasContainer.layoutParams
                        params.width = targetW
                        params.height = targetH
                        watermarkCanvasContainer.layoutParams = params
                        
                        // Align starting watermark position
                        tvTextWatermark.post {
                            // Queued from inside the wrapper's post, so these run after the resize
                            // has been requested; they centre each overlay using targetW and
                            // targetH rather than reading the container's width.
                            tvTextWatermark.x = (targetW - tvTextWatermark.width).toFloat() / 2f
                            tvTextWatermark.y = (targetH - tvTextWatermark.height).toFloat() / 2f
                        }
                        ivLogoWatermark.post {
                            ivLogoWatermark.x = (targetW - ivLogoWatermark.width).toFloat() / 2f
                            ivLogoWatermark.y = (targetH - ivLogoWatermark.height).toFloat() / 2f
                        }
                    }
                }
                // Called immediately, before the posted sizing above has run; its own posted
                // placement reads whatever container size exists when that placement executes.
                updateWatermarkPreview()
            } else {
                Toast.makeText(this@PhotoWatermarkActivity, "Failed to load base photo.", Toast.LENGTH_SHORT).show()
                // A failed decode returns to the select screen and clears all state.
                showSelectState()
            }
        }
    }

    private fun loadLogoImage(uri: Uri) {
        showProgress("Loading logo...")
        lifecycleScope.launch {
            // Logos are capped at 1024 px because they are shown small; the export decodes with
            // the same cap, so a logo never reaches the output with more detail than this.
            val bitmap = withContext(Dispatchers.IO) { loadScaledDownBitmap(uri, 1024, 1024) }
            if (bitmap != null) {
                logoBitmap = bitmap
                ivLogoWatermark.setImageBitmap(bitmap)
                showPreviewState()
                updateWatermarkPreview()
            } else {
                Toast.makeText(this@PhotoWatermarkActivity, "Failed to load logo.", Toast.LENGTH_SHORT).show()
                // On failure the preview comes back without switching tabs, and the save button
                // asks for a logo again until another one is picked.
                selectedLogoUri = null
                logoBitmap = null
                showPreviewState()
            }
        }
    }

    private fun updateWatermarkPreview() {
        // Returns early until a base photo is loaded, so spinner and text events fired during
        // setup or after Cancel change nothing.
        if (baseBitmap == null) return

        val placementPos = spinnerPlacement.selectedItemPosition
        // Position 0 and any unexpected position give full opacity; the same table is repeated in
        // performWatermarkExport, and the two must stay in step.
        val opacityVal = when (spinnerOpacity.selectedItemPosition) {
            1 -> 0.8f
            2 -> 0.5f
            3 -> 0.3f
            4 -> 0.15f
            else -> 1.0f // 100%
        }
        val sizeIndex = spinnerSize.selectedItemPosition
        // The same rule holds for colour: the preview and export tables must match position for
        // position.
        val colorVal = when (spinnerColor.selectedItemPosition) {
            1 -> Color.BLACK
            2 -> Color.GRAY
            3 -> Color.YELLOW
            4 -> Color.RED
            5 -> Color.BLUE
            else -> Color.WHITE
        }

        if (isTextTab) {
            tvTextWatermark.visibility = View.VISIBLE
            ivLogoWatermark.visibility = View.GONE

            val text = etWatermarkText.text.toString()
            // A blank field still shows placeholder text, and the export uses the same placeholder
            // through ifBlank, so the preview matches the saved result.
            tvTextWatermark.text = if (text.isBlank()) "© Watermark" else text
            tvTextWatermark.setTextColor(colorVal)
            tvTextWatermark.alpha = opacityVal
            // Resetting the scale here discards any pinch zoom, so every control change returns
            // the overlay to 1x at the chosen anchor.
            tvTextWatermark.scaleX = 1.0f
            tvTextWatermark.scaleY = 1.0f
            
            // Adjust text size based on selected size
            val textSizeSp = when (sizeIndex) {
                1 -> 12f // Small
                3 -> 36f // Extra Large
                2 -> 24f // Large
                else -> 18f // Medium
            }
            tvTextWatermark.textSize = textSizeSp

            // Adjust container placement
            val params = tvTextWatermark.layoutParams as FrameLayout.LayoutParams
            params.gravity = android.view.Gravity.START or android.view.Gravity.TOP
            tvTextWatermark.layoutParams = params

            // Apply placement coordinates after measuring
            tvTextWatermark.post {
                // Posted so that the new text size has been measured before widths are read;
                // placement is skipped if the container has not been laid out.
                val cw = watermarkCanvasContainer.width
                val ch = watermarkCanvasContainer.height
                val tw = tvTextWatermark.width
                val th = tvTextWatermark.height
                if (cw > 0 && ch > 0) {
                    val margin = 16f
                    // Margins are 16 raw pixels, not dp. Example: a 1000x750 container with 200x50
                    // text at Bottom Right (0) gives x = 1000-200-16 = 784 and y = 750-50-16 =
                    // 684.
                    val newX = when (placementPos) {
                        1 -> margin // Bottom Left
                        2 -> cw - tw - margin // Top Right
                        3 -> margin // Top Left
                        4 -> (cw - tw).toFloat() / 2f // Center
                        else -> cw - tw - margin // Bottom Right (0)
                    }
                    val newY = when (placementPos) {
                        1 -> ch - th - margin // Bottom Left
                        2 -> margin // Top Right
                        3 -> margin // Top Left
                        4 -> (ch - th).toFloat() / 2f // Center
                        else -> ch - th - margin // Bottom Right (0)
                    }
                    tvTextWatermark.x = newX
                    tvTextWatermark.y = newY
                }
            }
        } else {
            tvTextWatermark.visibility = View.GONE
            ivLogoWatermark.visibility = View.VISIBLE

            ivLogoWatermark.alpha = opacityVal
            ivLogoWatermark.scaleX = 1.0f
            ivLogoWatermark.scaleY = 1.0f

            // The logo box is square in dp; the image view decides how a non-square logo fills it.
            val baseSizePx = when (sizeIndex) {
                1 -> dpToPx(40) // Small
                3 -> dpToPx(200) // Extra Large
                2 -> dpToPx(130) // Large
                else -> dpToPx(80) // Medium
            }

            val params = ivLogoWatermark.layoutParams as FrameLayout.LayoutParams
            params.width = baseSizePx
            params.height = baseSizePx
            params.gravity = android.view.Gravity.START or android.view.Gravity.TOP
            ivLogoWatermark.layoutParams = params

            // With no logo yet, a placeholder drawable fills the box so that the position can
            // still be previewed.
            if (logoBitmap == null) {
                ivLogoWatermark.setImageResource(R.drawable.ic_image_placeholder)
            }

            ivLogoWatermark.post {
                val cw = watermarkCanvasContainer.width
                val ch = watermarkCanvasContainer.height
                val lw = ivLogoWatermark.width
                val lh = ivLogoWatermark.height
                if (cw > 0 && ch > 0) {
                    val margin = 16f
                    // Same anchors as the text branch, using the logo box size.
                    val newX = when (placementPos) {
                        1 -> margin // Bottom Left
                        2 -> cw - lw - margin // Top Right
                        3 -> margin // Top Left
                        4 -> (cw - lw).toFloat() / 2f // Center
                        else -> cw - lw - margin // Bottom Right (0)
                    }
                    val newY = when (placementPos) {
                        1 -> ch - lh - margin // Bottom Left
                        2 -> margin // Top Right
                        3 -> margin // Top Left
                        4 -> (ch - lh).toFloat() / 2f // Center
                        else -> ch - lh - margin // Bottom Right (0)
                    }
                    ivLogoWatermark.x = newX
                    ivLogoWatermark.y = newY
                }
            }
        }
    }

    private fun performWatermarkExport(saveUri: Uri) {
        // Without a base URI the export does nothing, and whatever screen is showing stays.
        val baseUri = selectedBaseUri ?: return

        showProgress("Applying watermark at full resolution...")

        // All UI values are read on the main thread before the coroutine starts, so the IO block
        // works only with these captured locals.
        val isText = isTextTab
        val textStr = etWatermarkText.text.toString().ifBlank { "© Watermark" }
        val logoUri = selectedLogoUri
        val opacityVal = when (spinnerOpacity.selectedItemPosition) {
            1 -> 0.8f
            2 -> 0.5f
            3 -> 0.3f
            4 -> 0.15f
            else -> 1.0f
        }
        val sizeIndex = spinnerSize.selectedItemPosition
        val textColorVal = when (spinnerColor.selectedItemPosition) {
            1 -> Color.BLACK
            2 -> Color.GRAY
            3 -> Color.YELLOW
            4 -> Color.RED
            5 -> Color.BLUE
            else -> Color.WHITE
        }

        // Relative placements from preview canvas
        val canvasWidth = watermarkCanvasContainer.width.toFloat()
        val canvasHeight = watermarkCanvasContainer.height.toFloat()
        
        // Pinch zoom scales the view about its centre, so its visible top-left moves in by half
        // the size it lost.
        val activeView = if (isText) tvTextWatermark else ivLogoWatermark
        // Example: x 100, width 200 and scale 0.5 give a visible left edge at 100 + 200*0.5/2 =
        // 150; on a 1000 px canvas that is 0.15, which becomes 600 px on a 4000 px photo.
        val activeX = activeView.x + activeView.width * (1f - activeView.scaleX) / 2f
        val relativeX = activeX / canvasWidth

        val activeY = activeView.y + activeView.height * (1f - activeView.scaleY) / 2f
        val relativeY = activeY / canvasHeight

        // Only scaleX is read, because the touch listener always sets scaleX and scaleY to the
        // same value.
        val scaleVal = if (isText) tvTextWatermark.scaleX else ivLogoWatermark.scaleX

        lifecycleScope.launch {
            // Evaluates to the Boolean from compress on the success path, or to false on any early
            // return or caught error.
            val success = withContext(Dispatchers.IO) {
                var outputStream: OutputStream? = null
                try {
                    // Decode the base photo at full resolution into a mutable bitmap
                    val baseInput = contentResolver.openInputStream(baseUri) ?: return@withContext false
                    // Decoded without a sample size, so the output keeps the photo's full pixel
                    // count.
                    val original = BitmapFactory.decodeStream(baseInput)
                    baseInput.close()
                    if (original == null) return@withContext false
                    // copy makes a mutable ARGB_8888 bitmap, which Canvas needs in order to draw
                    // on it.
                    val result = original.copy(Bitmap.Config.ARGB_8888, true)
                    val canvas = Canvas(result)

                    val posX = relativeX * result.width
                    val posY = relativeY * result.height
                    // Example: 0.3 opacity gives (0.3*255).toInt() = 76.
                    val alphaVal = (opacityVal * 255).toInt()

                    if (isText) {
                        // Text size relative to the photo width
                        val textRatio = when (sizeIndex) {
                            1 -> 0.03f // Small
                            3 -> 0.09f // Extra Large
                            2 -> 0.06f // Large
                            else -> 0.045f // Medium
                        }
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = textColorVal
                            alpha = alphaVal
                            // Example: a 4000 px photo at Large (0.06) and 1.5x gives
                            // 4000*0.06*1.5 = 360 px text.
                            textSize = result.width * textRatio * scaleVal
                        }
                        // ascent() is negative, so subtracting it moves the baseline down by the
                        // text's ascent and makes posY the top of the text, matching the preview's
                        // top-left anchor.
                        canvas.drawText(textStr, posX, posY - paint.ascent(), paint)
                    } else {
                        // Returns false when no logo URI is set or the logo cannot be decoded.
                        val logoSource = logoUri?.let { loadScaledDownBitmap(it, 1024, 1024) } ?: return@withContext false
                        // Logo size relative to the photo width
                        val logoRatio = when (sizeIndex) {
                            1 -> 0.1f // Small
                            3 -> 0.45f // Extra Large
                            2 -> 0.3f // Large
                            else -> 0.2f // Medium
                        }
                        // Example: a 4000 px photo with Medium (0.2) at 1x gives an 800x800 logo box.
                        // The floor of 1 keeps createScaledBitmap from getting a zero size when
                        // the scale is very small.
                        val logoSize = (result.width * logoRatio * scaleVal).toInt().coerceAtLeast(1)
                        val logoAspect = logoSource.width.toFloat() / logoSource.height.toFloat()
                        // The longer side takes logoSize. Example: an 800 box with a 400x200 logo
                        // (aspect 2) gives 800x400, and a 200x400 logo gives 400x800.
                        val logoW = if (logoAspect >= 1f) logoSize else (logoSize * logoAspect).toInt().coerceAtLeast(1)
                        val logoH = if (logoAspect >= 1f) (logoSize / logoAspect).toInt().coerceAtLeast(1) else logoSize
                        val scaledLogo = Bitmap.createScaledBitmap(logoSource, logoW, logoH, true)
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            alpha = alphaVal
                        }
                        // Centres the scaled logo in the square box, so an 800x400 logo in an 800
                        // box is drawn 200 px below posY.
                        canvas.drawBitmap(scaledLogo, posX + (logoSize - logoW) / 2f, posY + (logoSize - logoH) / 2f, paint)
                    }

                    outputStream = contentResolver.openOutputStream(saveUri) ?: return@withContext false
                    // JPEG at quality 95 keeps no alpha channel; the watermark's transparency is
                    // already blended into the photo on the canvas.
                    result.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } catch (e: OutOfMemoryError) {
                    // A photo too large for two full-size copies is reported as a failed save.
                    e.printStackTrace()
                    false
                } finally {
                    try {
                        // Closed here rather than after compress, so the stream is also released
                        // when drawing or encoding throws.
                        outputStream?.close()
                    } catch (e: Exception) {}
                }
            }
            // A successful save resets everything to the select screen, while a failure returns to
            // the preview with the choices kept.
            if (success) {
                Toast.makeText(this@PhotoWatermarkActivity, "Watermarked photo saved successfully!", Toast.LENGTH_LONG).show()
                showSelectState()
            } else {
                Toast.makeText(this@PhotoWatermarkActivity, "Failed to save photo.", Toast.LENGTH_LONG).show()
                showPreviewState()
            }
        }
    }

    // Helpers
    private fun dpToPx(dp: Int): Int {
        // Truncates rather than rounds. Example: 130 dp at density 2.625 gives 341.25, which
        // becomes 341.
        val density = resources.displayMetrics.density
        return (dp.toFloat() * density).toInt()
    }

    // Decodes the image with a power-of-two sample size so it roughly fits the given bounds
    internal fun loadScaledDownBitmap(uri: Uri, maxWidth: Int, maxHeight: Int): Bitmap? {
        // Reads the URI twice, because the first stream is consumed: once with inJustDecodeBounds
        // to get the dimensions without allocating pixels, then again to decode.
        var inputStream: InputStream? = null
        return try {
            inputStream = contentResolver.openInputStream(uri) ?: return null
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            val width = options.outWidth
            val height = options.outHeight
            var scale = 1
            // Doubles the sample size while the halved sides, divided by it, both stay at or above
            // the bounds. Example: 8000x6000 with 2048 bounds has halves of 4000x3000, which pass
            // at scale 1 and fail at scale 2 (2000 < 2048), so the decode is 4000x3000; a
            // 5000x4000 image stays at scale 1 and decodes larger than the bounds.
            if (height > maxHeight || width > maxWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2
                while ((halfHeight / scale) >= maxHeight && (halfWidth / scale) >= maxWidth) {
                    scale *= 2
                }
            }

            inputStream = contentResolver.openInputStream(uri) ?: return null
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = scale
            }
            // Returns null when the data cannot be decoded, and a thrown exception is printed and
            // also gives null.
            BitmapFactory.decodeStream(inputStream, null, decodeOptions)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {}
        }
    }

    // Drag and Zoom listener for canvas watermark elements
    inner class DraggableTouchListener : View.OnTouchListener {
        /**
         * mode tracks the current gesture: DRAG from the first finger down, ZOOM once a second
         * finger lands far enough from the first, and NONE after any finger lifts.
         */
        private var NONE = 0
        private val DRAG = 1
        private val ZOOM = 2
        private var mode = NONE

        /**
         * Offset between the view's position and the raw touch point, fixed at ACTION_DOWN so that
         * the view keeps its grab point while moving.
         */
        private var dX = 0f
        private var dY = 0f
        /**
         * Finger spacing when the second finger went down; the zoom is computed as a ratio to it.
         */
        private var oldDist = 1f
        private var startScaleX = 1f
        private var startScaleY = 1f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val parent = view.parent as View
            // Stops ancestors such as a scrolling parent from taking the gesture while the
            // watermark is being moved.
            view.parent?.requestDisallowInterceptTouchEvent(true)

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    // rawX and rawY are screen coordinates, so the offset stays valid even as the
                    // view itself moves under the finger.
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    mode = DRAG
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    oldDist = spacing(event)
                    // A spacing of 10 px or less is ignored, which avoids a huge ratio from a
                    // near-zero distance.
                    if (oldDist > 10f) {
                        startScaleX = view.scaleX
                        startScaleY = view.scaleY
                        mode = ZOOM
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    // Lifting either finger ends the gesture, and a new ACTION_DOWN is needed to
                    // drag again.
                    mode = NONE
                }
                MotionEvent.ACTION_MOVE -> {
                    if (mode == DRAG) {
                        var futureX = event.rawX + dX
                        var futureY = event.rawY + dY

                        // Keep the element inside its parent
                        val parentLeft = 0f
                        val parentTop = 0f
                        // Clamps with the unscaled width and height, so the bounds apply to the
                        // view's layout box rather than its zoomed size.
                        val maxX = parent.width - view.width
                        val maxY = parent.height - view.height

                        if (futureX < parentLeft) futureX = parentLeft
                        if (futureX > maxX.toFloat()) futureX = maxX.toFloat()
                        if (futureY < parentTop) futureY = parentTop
                        if (futureY > maxY.toFloat()) futureY = maxY.toFloat()

                        view.x = futureX
                        view.y = futureY
                    } else if (mode == ZOOM && event.pointerCount == 2) {
                        val newDist = spacing(event)
                        // Example: at start scale 1, fingers moving from 100 px to 250 px apart
                        // give 2.5, while moving to 20 px apart would give 0.2, which is clamped
                        // to 0.3.
                        if (newDist > 10f) {
                            val scale = newDist / oldDist
                            var calcScale = startScaleX * scale
                            
                            // Bound scale between 0.3x and 5.0x to prevent being too large/small
                            if (calcScale < 0.3f) calcScale = 0.3f
                            if (calcScale > 5.0f) calcScale = 5.0f
                            
                            view.scaleX = calcScale
                            view.scaleY = calcScale
                        }
                    }
                }
            }
            // Returning true consumes every event, so this view receives the rest of the gesture.
            return true
        }

        // Calculate distance between two pointers
        private fun spacing(event: MotionEvent): Float {
            // Distance between the first two pointers; it is only called when at least two are
            // down.
            val x = event.getX(0) - event.getX(1)
            val y = event.getY(0) - event.getY(1)
            return Math.sqrt((x * x + y * y).toDouble()).toFloat()
        }
    }
}
