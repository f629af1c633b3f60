/*
 * Runs a live back-camera preview as a digital magnifier, with zoom, tap-to-focus, torch, exposure
 * cycling, freeze-frame and saving the shown frame as a JPEG to the shared gallery. onCreate binds
 * the views, wires the listeners and checks the camera permission. Only when that permission is
 * granted does showCameraUI reveal the preview, and startCamera then binds CameraX and fills
 * camera and cameraControl. Torch, exposure and focus actions check cameraControl and show "Camera
 * not ready" while it is null, while zoom changes are skipped silently. Two flags in the
 * "magnifying_glass_prefs" preferences are read on every use and set the JPEG quality and
 * vibration.
 */
package com.quanevo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MagnifyingGlassActivity : AppCompatActivity() {

    /**
     * Created in onCreate and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService

    // UI Components
    private lateinit var btnBack: ImageView
    private lateinit var btnSettings: ImageView
    private lateinit var tvToolbarTitle: TextView

    private lateinit var layoutPermission: LinearLayout
    private lateinit var btnGrantPermission: MaterialButton

    private lateinit var layoutCameraContainer: View
    private lateinit var previewView: PreviewView
    private lateinit var ivFrozenFrame: ImageView
    private lateinit var ivFocusCenter: ImageView
    /**
     * Always shows the same text as tvZoomValue; both are written in onProgressChanged.
     */
    private lateinit var tvMagnificationBadge: TextView

    // Bottom Overlays
    private lateinit var viewStatusDot: View
    private lateinit var tvStatusText: TextView
    private lateinit var btnOverlayBrightness: View
    private lateinit var btnOverlayFocus: View

    // Zoom seekbar controls
    private lateinit var tvZoomQuick10x: TextView
    private lateinit var tvZoomQuick5x: TextView
    private lateinit var tvZoomQuick2x: TextView
    private lateinit var tvZoomQuick1x: TextView
    private lateinit var sbZoom: SeekBar
    private lateinit var tvZoomValue: TextView

    // Bottom Actions
    private lateinit var btnTorch: View
    private lateinit var tvTorchLabel: TextView
    private lateinit var btnFreeze: View
    private lateinit var tvFreezeLabel: TextView
    private lateinit var btnCapture: View
    private lateinit var btnBrightness: View
    private lateinit var btnBottomGallery: View
    private lateinit var btnBottomTip: View
    private lateinit var tvTipText: TextView
    private lateinit var btnBottomHistory: View

    // Camera properties & Controls
    private var camera: androidx.camera.core.Camera? = null
    /**
     * Null until startCamera binds a camera; handlers read it into a local so one null check
     * covers the whole call.
     */
    private var cameraControl: CameraControl? = null
    /**
     * Written both by toggleTorch and by the torchState observer in startCamera, so it ends up
     * holding whatever the camera last reported.
     */
    private var isTorchOn = false
    /**
     * While true, ivFrozenFrame covers the preview and captureImage saves that frozen bitmap
     * instead of the live frame.
     */
    private var isFrozen = false
    /**
     * Kept only in memory, starts at 0 and is never read back from the camera, so a new activity
     * starts cycling from 0 again.
     */
    private var exposureIndex = 0

    private val magnifyingTips = listOf(
        "Tip: Move closer to focus",
        "Tip: Use freeze frame for steady viewing",
        "Tip: Turn on torch in low light",
        "Tip: Tap screen to focus lock",
        "Tip: Zoom in to read small labels",
        "Tip: Tap brightness to cycle exposures"
    )
    /**
     * Starts at 0 and is advanced before display, so the first tap on the tip button shows the
     * second tip.
     */
    private var activeTipIndex = 0

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            showCameraUI()
        } else {
            showPermissionRationaleUI()
            Toast.makeText(this, "Camera permission is required to use magnifier", Toast.LENGTH_SHORT).show()
        }
    }

    // Before Q the photo is written straight into the public DCIM folder, which needs the storage
    // permission; once it is granted the capture runs again.
    private val requestStoragePermissionLauncher = storagePermissionLauncher("Storage permission is required to save photos") { captureImage() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_magnifying_glass)

        cameraExecutor = Executors.newSingleThreadExecutor()
        initViews()
        setupListeners()
        checkCameraPermission()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnSettings = findViewById(R.id.btn_settings)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        layoutPermission = findViewById(R.id.layout_permission)
        btnGrantPermission = findViewById(R.id.btn_grant_permission)

        layoutCameraContainer = findViewById(R.id.layout_camera_container)
        previewView = findViewById(R.id.preview_view)
        ivFrozenFrame = findViewById(R.id.iv_frozen_frame)
        ivFocusCenter = findViewById(R.id.iv_focus_center)
        tvMagnificationBadge = findViewById(R.id.tv_magnification_badge)

        viewStatusDot = findViewById(R.id.view_status_dot)
        tvStatusText = findViewById(R.id.tv_status_text)
        btnOverlayBrightness = findViewById(R.id.btn_overlay_brightness)
        btnOverlayFocus = findViewById(R.id.btn_overlay_focus)

        tvZoomQuick10x = findViewById(R.id.tv_zoom_quick_10x)
        tvZoomQuick5x = findViewById(R.id.tv_zoom_quick_5x)
        tvZoomQuick2x = findViewById(R.id.tv_zoom_quick_2x)
        tvZoomQuick1x = findViewById(R.id.tv_zoom_quick_1x)
        sbZoom = findViewById(R.id.sb_zoom)
        tvZoomValue = findViewById(R.id.tv_zoom_value)

        btnTorch = findViewById(R.id.btn_torch)
        tvTorchLabel = findViewById(R.id.tv_torch_label)
        btnFreeze = findViewById(R.id.btn_freeze)
        tvFreezeLabel = findViewById(R.id.tv_freeze_label)
        btnCapture = findViewById(R.id.btn_capture)
        btnBrightness = findViewById(R.id.btn_brightness)
        btnBottomGallery = findViewById(R.id.btn_bottom_gallery)
        btnBottomTip = findViewById(R.id.btn_bottom_tip)
        tvTipText = findViewById(R.id.tv_tip_text)
        btnBottomHistory = findViewById(R.id.btn_bottom_history)

        // Make the status bar transparent
        val window = window
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // Set icons white inside
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Applied on every API level, so devices below R also drop the light-status-bar flag.
        // ANDing with the inverted flag clears only that bit and keeps the other visibility flags.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Apply status bar padding and header background on the toolbar
        val appBarLayout = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar_layout)
        // The safe call skips the styling when the layout has no view with this id.
        appBarLayout?.let {
            StatusBarUtil.applyStatusBarPadding(it)
            StatusBarUtil.applyHeaderBackground(it)
        }

        // Apply system-bar insets dynamically to the Bottom Control Deck
        val bottomDeck = findViewById<android.view.View>(R.id.bottom_control_deck)
        // bottomMargin becomes the system bar's bottom inset plus 16dp; at density 2.75 with a 126
        // px navigation bar that is 126 + 44 = 170 px. The insets are returned unconsumed, so
        // other views still receive them.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(bottomDeck) { view, insets ->
            val systemBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            val params = view.layoutParams as android.view.ViewGroup.MarginLayoutParams
            val baseMargin = (16 * resources.displayMetrics.density).toInt()
            params.bottomMargin = systemBars.bottom + baseMargin
            view.layoutParams = params
            insets
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnSettings.setOnClickListener {
            triggerHapticFeedback(30)
            startActivity(Intent(this, MagnifyingGlassSettingsActivity::class.java))
        }

        btnGrantPermission.setOnClickListener {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        sbZoom.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is divided by 100, so progress 50 gives ratio 0.5 and multiplier 1 +
                // 0.5 × 9 = 5.5. The label is computed from the ratio, not from the zoom ratio the
                // camera reports.
                val ratio = progress / 100f
                cameraControl?.setLinearZoom(ratio)
                // Multiplier values presentation
                val multiplier = 1.0f + (ratio * 9.0f)
                // String.format uses the default locale, so some locales show a comma, as in
                // "5,5x".
                val multiplierStr = String.format("%.1fx", multiplier)
                tvZoomValue.text = multiplierStr
                tvMagnificationBadge.text = multiplierStr
                // Also runs when progress is set in code (fromUser false), which is how the preset
                // buttons and startCamera refresh the labels and highlight.
                updateQuickZoomHighlight(multiplier)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        btnTorch.setOnClickListener {
            toggleTorch()
        }

        btnFreeze.setOnClickListener {
            toggleFreeze()
        }

        btnCapture.setOnClickListener {
            captureImage()
        }

        btnBrightness.setOnClickListener {
            adjustBrightness()
        }

        btnOverlayBrightness.setOnClickListener {
            adjustBrightness()
        }

        btnOverlayFocus.setOnClickListener {
            updateFocusStatus(true)
            // Focuses at the centre of the preview and marks the status as auto focus, while a tap
            // on the preview marks it as manual.
            triggerFocusAtPoint(previewView.width / 2f, previewView.height / 2f)
        }

        // Consumes only ACTION_DOWN, so one touch triggers one focus. performClick keeps
        // accessibility click handling intact.
        previewView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                updateFocusStatus(false)
                triggerFocusAtPoint(event.x, event.y)
                view.performClick()
                true
            } else {
                false
            }
        }

        // Quick Preset listeners
        tvZoomQuick10x.setOnClickListener { updateZoomLevel(10f) }
        tvZoomQuick5x.setOnClickListener { updateZoomLevel(5f) }
        tvZoomQuick2x.setOnClickListener { updateZoomLevel(2f) }
        tvZoomQuick1x.setOnClickListener { updateZoomLevel(1f) }

        // Bottom Bar Action Buttons
        btnBottomGallery.setOnClickListener {
            triggerHapticFeedback(30)
            try {
                val intent = Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivity(intent)
            } catch (e: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.type = "image/*"
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e2: Exception) {
                    Toast.makeText(this, "No Gallery app found", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnBottomTip.setOnClickListener {
            triggerHapticFeedback(30)
            // Wraps around the 6 tips: from index 5 the next tap goes back to index 0.
            activeTipIndex = (activeTipIndex + 1) % magnifyingTips.size
            tvTipText.text = magnifyingTips[activeTipIndex]
        }

        btnBottomHistory.setOnClickListener {
            triggerHapticFeedback(30)
            try {
                val intent = Intent(this, HistoryActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "History not available", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateZoomLevel(multiplier: Float) {
        triggerHapticFeedback(40)
        // Inverse of the slider formula, truncated by toInt. 5x gives 4/9 × 100 = 44.4, so
        // progress 44, which reads back as 4.96 and displays "5.0x". 2x gives progress 11, which
        // reads back as 1.99. 10x gives 100 and 1x gives 0 exactly.
        val ratio = ((multiplier - 1.0f) / 9.0f * 100).toInt()
        // Setting progress fires onProgressChanged, which applies the zoom to the camera and
        // refreshes the labels; if the progress is unchanged, no callback runs.
        sbZoom.progress = ratio
    }

    private fun updateQuickZoomHighlight(multiplier: Float) {
        // Highlight colors
        val activeBg = android.graphics.Color.WHITE
        val activeText = android.graphics.Color.parseColor("#0F172A")
        val inactiveBg = android.graphics.Color.TRANSPARENT
        val inactiveText = android.graphics.Color.WHITE

        // Reset
        tvZoomQuick10x.setBackgroundColor(inactiveBg)
        tvZoomQuick10x.setTextColor(inactiveText)
        tvZoomQuick5x.setBackgroundColor(inactiveBg)
        tvZoomQuick5x.setTextColor(inactiveText)
        tvZoomQuick2x.setBackgroundColor(inactiveBg)
        tvZoomQuick2x.setTextColor(inactiveText)
        tvZoomQuick1x.setBackgroundColor(inactiveBg)
        tvZoomQuick1x.setTextColor(inactiveText)

        // The bands are checked in order. A multiplier between them, such as 3.0 or exactly 5.5,
        // lights no preset, leaving all four reset to inactive.
        when {
            multiplier >= 9.5f -> {
                tvZoomQuick10x.setBackgroundColor(activeBg)
                tvZoomQuick10x.setTextColor(activeText)
            }
            multiplier >= 4.5f && multiplier < 5.5f -> {
                tvZoomQuick5x.setBackgroundColor(activeBg)
                tvZoomQuick5x.setTextColor(activeText)
            }
            multiplier >= 1.8f && multiplier < 2.2f -> {
                tvZoomQuick2x.setBackgroundColor(activeBg)
                tvZoomQuick2x.setTextColor(activeText)
            }
            multiplier <= 1.2f -> {
                tvZoomQuick1x.setBackgroundColor(activeBg)
                tvZoomQuick1x.setTextColor(activeText)
            }
        }
    }

    private fun checkCameraPermission() {
        // Runs on every onCreate. When permission is missing, nothing is requested here; the
        // request waits for btnGrantPermission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showCameraUI()
        } else {
            showPermissionRationaleUI()
        }
    }

    private fun showCameraUI() {
        layoutPermission.visibility = View.GONE
        layoutCameraContainer.visibility = View.VISIBLE
        startCamera()
    }

    private fun showPermissionRationaleUI() {
        layoutCameraContainer.visibility = View.GONE
        layoutPermission.visibility = View.VISIBLE
    }

    /**
     * The listener runs on the main executor, so it can touch views and observe LiveData directly.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Clears earlier bindings so that a repeat call, such as after permission is
                // granted, does not bind the preview twice.
                cameraProvider.unbindAll()
                // Binding to this lifecycle lets CameraX open and close the camera as the activity
                // starts and stops.
                camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview
                )
                cameraControl = camera?.cameraControl
                // Observed with this activity as owner, so updates stop when it is destroyed; each
                // reported state overwrites isTorchOn and the label.
                camera?.cameraInfo?.torchState?.observe(this) { state ->
                    isTorchOn = state == TorchState.ON
                    tvTorchLabel.text = if (isTorchOn) "Torch On" else "Torch Off"
                }

                // Reset zoom slider values to 1.0x
                sbZoom.progress = 0
                cameraControl?.setLinearZoom(0f)
                updateQuickZoomHighlight(1.0f)
                updateFocusStatus(true)

            } catch (e: Exception) {
                Toast.makeText(this, "Failed to initialize camera", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * isTorchOn records the state last requested here or told by the camera, and drives the label.
     */
    private fun toggleTorch() {
        val control = cameraControl
        if (control == null) {
            Toast.makeText(this, "Camera not ready", Toast.LENGTH_SHORT).show()
            return
        }

        triggerHapticFeedback(50)
        // The flag and label flip immediately; enableTorch's result is not awaited, and the
        // torchState observer later sets both to the state the camera reports.
        if (isTorchOn) {
            control.enableTorch(false)
            isTorchOn = false
            tvTorchLabel.text = "Torch Off"
        } else {
            control.enableTorch(true)
            isTorchOn = true
            tvTorchLabel.text = "Torch On"
        }
    }

    private fun toggleFreeze() {
        triggerHapticFeedback(50)
        if (isFrozen) {
            // Unfreezing only hides and clears the overlay; the preview kept running underneath
            // the whole time.
            ivFrozenFrame.setImageBitmap(null)
            ivFrozenFrame.visibility = View.GONE
            tvFreezeLabel.text = "Freeze"
            isFrozen = false
        } else {
            // PreviewView.bitmap is null until the preview is streaming, which is reported as "not
            // ready" below.
            val bitmap = previewView.bitmap
            if (bitmap != null) {
                ivFrozenFrame.setImageBitmap(bitmap)
                ivFrozenFrame.visibility = View.VISIBLE
                tvFreezeLabel.text = "Unfreeze"
                isFrozen = true
            } else {
                Toast.makeText(this, "Preview frame not ready", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun adjustBrightness() {
        val control = cameraControl
        val info = camera?.cameraInfo
        if (control != null && info != null) {
            val range = info.exposureState.exposureCompensationRange
            // A device without exposure compensation reports a range whose upper bound is not
            // above its lower bound, which is treated as unsupported.
            if (range.upper > range.lower) {
                // Steps by 2 and wraps to the lower bound. For a range of -12..12, starting from 0
                // it goes 2, 4, ... 12, then 14 exceeds 12, so it becomes -12, then -10 and so on.
                exposureIndex += 2
                if (exposureIndex > range.upper) {
                    exposureIndex = range.lower
                }
                control.setExposureCompensationIndex(exposureIndex)
                triggerHapticFeedback(40)
                Toast.makeText(this, "Exposure adjusted to: $exposureIndex", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Brightness control not supported on this device", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Camera not ready", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only changes the status dot and text; it does not change how the camera focuses.
     */
    private fun updateFocusStatus(isAuto: Boolean) {
        if (isAuto) {
            viewStatusDot.setBackgroundColor(android.graphics.Color.parseColor("#10B981")) // Green
            tvStatusText.text = "HD • Auto Focus"
        } else {
            viewStatusDot.setBackgroundColor(android.graphics.Color.parseColor("#F59E0B")) // Orange
            tvStatusText.text = "HD • Manual Focus"
        }
    }

    private fun triggerFocusAtPoint(x: Float, y: Float) {
        val control = cameraControl
        if (control != null) {
            val factory = previewView.meteringPointFactory
            // The factory maps view coordinates to sensor coordinates, so x and y are in preview
            // pixels as taken from the touch event or the view size.
            val point = factory.createPoint(x, y)
            val action = FocusMeteringAction.Builder(point).build()

            control.startFocusAndMetering(action)
            triggerHapticFeedback(50)

            // Show the focus indicator at the tapped point
            ivFocusCenter.translationX = x - (ivFocusCenter.width / 2f)
            ivFocusCenter.translationY = y - (ivFocusCenter.height / 2f)
            ivFocusCenter.visibility = View.VISIBLE
            // Removing the pending hide first means each new tap restarts the 1500 ms timer
            // instead of being hidden early by an older one.
            ivFocusCenter.removeCallbacks(hideFocusRunnable)
            ivFocusCenter.postDelayed(hideFocusRunnable, 1500)

            Toast.makeText(this, "Focusing...", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Camera not ready", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Declared after the methods that use it, but property initializers run at construction,
     * before any click can call triggerFocusAtPoint.
     */
    private val hideFocusRunnable = Runnable {
        ivFocusCenter.visibility = View.GONE
    }

    private fun captureImage() {
        // When frozen, the saved image is the frozen bitmap shown in ivFrozenFrame, so the photo
        // matches what is on screen.
        val bitmap = if (isFrozen) {
            val drawable = ivFrozenFrame.drawable as? BitmapDrawable
            drawable?.bitmap
        } else {
            previewView.bitmap
        }

        if (bitmap == null) {
            Toast.makeText(this, "Preview frame not ready", Toast.LENGTH_SHORT).show()
            return
        }

        // When this call returns true, the capture stops here and no file is written on this tap.
        if (awaitsStoragePermission(requestStoragePermissionLauncher)) return

        try {
            // The millisecond timestamp gives each capture its own name, such as
            // Magnifier_1700000000000.jpg.
            val filename = "Magnifier_${System.currentTimeMillis()}.jpg"
            var fos: OutputStream? = null

            // From Q on, the row is inserted through MediaStore under DCIM/Camera. fos stays null
            // if the insert or the open yields null, and then the use block below is skipped.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val resolver = contentResolver
                val values = android.content.ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                }
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                fos = imageUri?.let { resolver.openOutputStream(it) }
            } else {
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val image = File(imagesDir, "/Camera/$filename")
                // Creates DCIM/Camera first, since FileOutputStream cannot create missing
                // directories.
                image.parentFile?.mkdirs()
                fos = FileOutputStream(image)
            }

            // Read settings preference
            val settingsPrefs = getSharedPreferences("magnifying_glass_prefs", Context.MODE_PRIVATE)
            val isHighQuality = settingsPrefs.getBoolean("magnifier_high_quality", true)
            // Defaults to high quality, so quality is 98 unless the setting is turned off, which
            // gives 75.
            val jpegQuality = if (isHighQuality) 98 else 75

            fos?.use {
                // A false result from compress makes check throw an IllegalStateException. use
                // still closes the stream, and the catch below shows "Failed to save photo: could
                // not write the photo".
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it)) { "could not write the photo" }
                triggerHapticFeedback(80)
                Toast.makeText(this, "Photo saved to Gallery!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to save photo: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun triggerHapticFeedback(durationMs: Long) {
        // The preference is read on every call, so a change made in the settings screen applies
        // without restarting this activity; vibration defaults to on.
        val prefs = getSharedPreferences("magnifying_glass_prefs", Context.MODE_PRIVATE)
        val isHapticOn = prefs.getBoolean("magnifier_haptic_feedback", true)
        if (!isHapticOn) return

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator?.hasVibrator() == true) {
            // VibrationEffect exists only from O; older versions fall back to the deprecated
            // duration-only call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }
}
