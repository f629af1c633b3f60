/*
 * Lets the user pick an image from the gallery or take a photo, runs ML Kit Latin text recognition
 * on it, and shows the recognized text in an editable field that can be copied or shared. Both
 * image sources end in processImage. The gallery URI goes straight there. The camera path first
 * checks the CAMERA permission, then creates a cache file exposed through a FileProvider URI kept
 * in tempPhotoUri, and passes that URI on when the capture succeeds. processImage switches between
 * the placeholder, loading and preview views, and the recognizer callbacks hide the loading view
 * again and fill the output field. A theme id read from preferences decides the accent color used
 * on buttons and the spinner.
 */
package com.quanevo

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

class ImageToTextActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "ocr_prefs"
        private const val KEY_THEME = "ocr_theme_id"
        /**
         * Request code matched in onRequestPermissionsResult to tell the camera request apart from
         * any other permission request.
         */
        private const val PERMISSION_REQUEST_CAMERA = 200

        /**
         * Authority passed to FileProvider.getUriForFile in launchCamera; it has to match a
         * provider configured for the cache directory, or no URI can be built.
         */
        private const val FILE_PROVIDER_AUTHORITY = "com.quanevo.fileprovider"
    }

    private lateinit var prefs: SharedPreferences
    /**
     * Holds 1 until loadSavedStates reads the stored id; applyThemeColors writes it back to
     * preferences.
     */
    private var activeThemeId: Int = 1

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    
    private lateinit var ivPreview: ImageView
    private lateinit var layoutLoading: View
    private lateinit var pbProgress: ProgressBar
    private lateinit var layoutPlaceholder: View
    private lateinit var btnCamera: MaterialButton
    private lateinit var btnGallery: MaterialButton
    
    private lateinit var etOutput: EditText
    private lateinit var btnCopy: MaterialButton
    private lateinit var btnShare: MaterialButton

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout

    /**
     * Set by launchCamera before the camera starts and read in the capture callback, because
     * TakePicture reports only a success flag and the photo is written to this URI.
     */
    private var tempPhotoUri: Uri? = null

    // Gallery launcher
    private val galleryLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // GetContent returns null when the user backs out without choosing, so nothing is
            // processed then.
            processImage(uri)
        }
    }

    // Camera launcher
    private val cameraLauncher: ActivityResultLauncher<Uri> = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && tempPhotoUri != null) {
            // success is false when the capture is cancelled, in which case the temp file holds no
            // usable photo and is not processed.
            processImage(tempPhotoUri!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_to_text)

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Order matters: views must be bound before listeners attach and before applyThemeColors
        // tints them, and the saved id must be loaded before it is applied.
        initViews()
        setupListeners()
        loadSavedStates()
        applyThemeColors(activeThemeId)
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        
        ivPreview = findViewById(R.id.iv_ocr_preview)
        layoutLoading = findViewById(R.id.layout_ocr_loading)
        pbProgress = findViewById(R.id.pb_ocr_progress)
        layoutPlaceholder = findViewById(R.id.layout_ocr_placeholder)
        btnCamera = findViewById(R.id.btn_ocr_camera)
        btnGallery = findViewById(R.id.btn_ocr_gallery)
        
        etOutput = findViewById(R.id.et_ocr_output)
        btnCopy = findViewById(R.id.btn_ocr_copy)
        btnShare = findViewById(R.id.btn_ocr_share)

        rootLayout = findViewById(R.id.ocr_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        // applyThemeColors later sets the app bar background resource again, after these calls.
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        
        btnCamera.setOnClickListener {
            checkCameraPermissionAndCapture()
        }
        
        btnGallery.setOnClickListener {
            // The MIME filter limits the picker to images; the chosen URI arrives in
            // galleryLauncher.
            galleryLauncher.launch("image/*")
        }
        
        btnCopy.setOnClickListener {
            copyToClipboard()
        }
        
        btnShare.setOnClickListener {
            shareExtractedText()
        }
    }

    private fun loadSavedStates() {
        // A missing key yields 1, and any stored id outside 1 to 3 falls to the else branch in
        // applyThemeColors.
        activeThemeId = prefs.getInt(KEY_THEME, 1) // default is Blue
    }

    private fun checkCameraPermissionAndCapture() {
        // When permission is missing, the capture waits for onRequestPermissionsResult; otherwise
        // the camera opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        } else {
            launchCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty grantResults array means the request was interrupted, which is treated like
            // a denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera()
            } else {
                Toast.makeText(this, getString(R.string.ocr_camera_permission_required), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun launchCamera() {
        // Creates a uniquely named file in the cache directory, named ocr_temp_ plus a generated
        // part plus .jpg, for the camera app to write into.
        val tempFile = File.createTempFile("ocr_temp_", ".jpg", cacheDir)
        tempFile.createNewFile()
        tempFile.deleteOnExit()
        
        // The file is wrapped as a content URI so the camera app can write to it, and it is kept
        // in tempPhotoUri for the result callback.
        tempPhotoUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, tempFile)
        tempPhotoUri?.let {
            cameraLauncher.launch(it)
        }
    }

    private fun processImage(uri: Uri) {
        // Shows the preview and spinner before recognition starts, so the chosen image is visible
        // while the text is extracted.
        layoutPlaceholder.visibility = View.GONE
        layoutLoading.visibility = View.VISIBLE
        ivPreview.visibility = View.VISIBLE
        ivPreview.setImageURI(uri)

        val image: InputImage
        try {
            // fromFilePath reads the image behind the URI and can throw, for example when the
            // content cannot be opened; the views are then reset to the placeholder state and the
            // method returns before recognition.
            image = InputImage.fromFilePath(this, uri)
        } catch (e: Exception) {
            layoutLoading.visibility = View.GONE
            layoutPlaceholder.visibility = View.VISIBLE
            ivPreview.visibility = View.GONE
            Toast.makeText(this, getString(R.string.ocr_scan_failed, e.message), Toast.LENGTH_LONG).show()
            return
        }

        // ML Kit Latin text recognition
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Recognition is asynchronous, so the method returns at once and the listeners run later.
        // A new client is created on each call and closed in the complete listener, which runs
        // after either success or failure.
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                layoutLoading.visibility = View.GONE
                val resultText = visionText.text
                // A result made only of whitespace counts as no text: the field is cleared so an
                // earlier result does not remain, and a toast explains why.
                if (resultText.trim().isEmpty()) {
                    etOutput.setText("")
                    Toast.makeText(this, getString(R.string.ocr_no_text_found), Toast.LENGTH_LONG).show()
                } else {
                    etOutput.setText(resultText)
                }
            }
            .addOnFailureListener { e ->
                layoutLoading.visibility = View.GONE
                // On failure the previous output and the preview stay as they were; only the
                // spinner is hidden.
                Toast.makeText(this, getString(R.string.ocr_scan_failed, e.message), Toast.LENGTH_LONG).show()
            }
            .addOnCompleteListener { recognizer.close() }
    }

    private fun copyToClipboard() {
        // The trimmed text is copied, so leading and trailing whitespace is dropped; blank output
        // does nothing and shows no toast.
        val outputText = etOutput.text.toString().trim()
        if (outputText.isEmpty()) {
            return
        }
        
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Extracted OCR Text", outputText)
        clipboard.setPrimaryClip(clip)
        
        Toast.makeText(this, getString(R.string.ocr_toast_copied), Toast.LENGTH_SHORT).show()
    }

    private fun shareExtractedText() {
        // Same blank check as copyToClipboard, so nothing is shared when the field is empty or
        // only whitespace.
        val outputText = etOutput.text.toString().trim()
        if (outputText.isEmpty()) {
            return
        }
        
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, outputText)
        }
        // The chooser asks the user to pick the receiving app each time instead of using a
        // default.
        startActivity(Intent.createChooser(intent, "Share Extracted Text via"))
    }

    private fun applyThemeColors(themeId: Int) {
        // The id is saved even when it is outside 1 to 3, so the fallback color is used again on
        // the next launch.
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val accentColor: Int
        when (themeId) {
            1 -> { // Blue (default)
                accentColor = Color.parseColor("#2196F3")
            }
            2 -> { // Green
                accentColor = Color.parseColor("#4CAF50")
            }
            3 -> { // Slate grey
                accentColor = Color.parseColor("#64748B")
            }
            else -> {
                // Any unknown id, such as 0 or 4, gets the same color as id 1.
                accentColor = Color.parseColor("#2196F3")
            }
        }

        // A single-color state list, so the tint is the same in every state, including pressed and
        // disabled.
        val accentColorStateList = ColorStateList.valueOf(accentColor)
        
        // Apply accent color to buttons
        btnCamera.backgroundTintList = accentColorStateList
        btnGallery.backgroundTintList = accentColorStateList
        btnCopy.setTextColor(accentColor)
        btnCopy.iconTint = accentColorStateList
        
        // The share button uses a fixed color that does not follow the theme id.
        btnShare.setTextColor(Color.parseColor("#475569"))
        btnShare.iconTint = ColorStateList.valueOf(Color.parseColor("#475569"))

        // Apply accent color to process spinner
        pbProgress.indeterminateTintList = accentColorStateList

        // Apply header drawable
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        
        // Ensure text elements are high contrast white
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        
        // The status bar is made transparent and its light appearance is cleared, so the status
        // bar icons are drawn light over the header background.
        window.statusBarColor = Color.TRANSPARENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clearing the older flag covers API levels below R, where the branch above is skipped.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
