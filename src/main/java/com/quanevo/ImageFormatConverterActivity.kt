package com.quanevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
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

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Converts a picked image to JPG, PNG or WEBP and saves it where the user chooses. Like its
 * neighbours it moves through three layouts: select, preview and progress.
 */
class ImageFormatConverterActivity : AppCompatActivity() {

    private lateinit var layoutSelectState: LinearLayout
    private lateinit var layoutPreviewState: LinearLayout
    private lateinit var layoutProgressState: LinearLayout

    private lateinit var btnBack: ImageButton
    private lateinit var btnSelectImage: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var ivPreview: ImageView
    private lateinit var tvImageInfo: TextView
    private lateinit var tvProgressStatus: TextView
    private lateinit var spinnerFormat: Spinner
    private lateinit var spinnerQuality: Spinner

    private var sourceBitmap: Bitmap? = null

    private val selectImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data ?: return@registerForActivityResult
            loadImage(uri)
        }
    }

    private val saveImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data ?: return@registerForActivityResult
            writeImage(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_format_converter)

        layoutSelectState = findViewById(R.id.layout_select_state)
        layoutPreviewState = findViewById(R.id.layout_preview_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)
        btnBack = findViewById(R.id.btn_back)
        btnSelectImage = findViewById(R.id.btn_select_image)
        btnCancel = findViewById(R.id.btn_cancel)
        btnSave = findViewById(R.id.btn_save)
        ivPreview = findViewById(R.id.iv_preview)
        tvImageInfo = findViewById(R.id.tv_image_info)
        tvProgressStatus = findViewById(R.id.tv_progress_status)
        spinnerFormat = findViewById(R.id.spinner_format)
        spinnerQuality = findViewById(R.id.spinner_quality)

        spinnerFormat.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, FORMATS)
        spinnerQuality.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            arrayOf("High Quality (100%)", "Medium Quality (80%)", "Low Quality (50%)"))

        btnBack.setOnClickListener { finish() }
        btnSelectImage.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            selectImageLauncher.launch(intent)
        }
        btnCancel.setOnClickListener { showSelectState() }
        btnSave.setOnClickListener {
            val format = spinnerFormat.selectedItemPosition
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = MIME_TYPES[format]
                putExtra(Intent.EXTRA_TITLE, "converted_${System.currentTimeMillis()}.${FORMATS[format].lowercase()}")
            }
            saveImageLauncher.launch(intent)
        }
    }

    private fun showSelectState() {
        layoutSelectState.visibility = View.VISIBLE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.GONE
        sourceBitmap = null
    }

    private fun showPreviewState() {
        layoutSelectState.visibility = View.GONE
        layoutPreviewState.visibility = View.VISIBLE
        layoutProgressState.visibility = View.GONE
    }

    private fun showProgress(msg: String) {
        layoutSelectState.visibility = View.GONE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        tvProgressStatus.text = msg
    }

    private fun loadImage(uri: Uri) {
        showProgress("Loading image...")
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    null
                }
            }
            if (bitmap == null) {
                Toast.makeText(this@ImageFormatConverterActivity, getString(R.string.docs_image_load_failed), Toast.LENGTH_SHORT).show()
                showSelectState()
                return@launch
            }
            sourceBitmap = bitmap
            ivPreview.setImageBitmap(bitmap)
            tvImageInfo.text = getString(R.string.docs_image_size, bitmap.width, bitmap.height)
            showPreviewState()
        }
    }

    private fun writeImage(saveUri: Uri) {
        val bitmap = sourceBitmap ?: return
        val format = spinnerFormat.selectedItemPosition
        val quality = when (spinnerQuality.selectedItemPosition) {
            1 -> 80
            2 -> 50
            else -> 100
        }
        showProgress("Converting image...")
        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                try {
                    // JPEG has no alpha channel, so transparent pixels are laid on white instead
                    // of turning black.
                    val output = if (format != 0) bitmap else
                        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also {
                            Canvas(it).apply { drawColor(Color.WHITE); drawBitmap(bitmap, 0f, 0f, null) }
                        }
                    val compressFormat = when (format) {
                        1 -> Bitmap.CompressFormat.PNG
                        2 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
                             else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                        else -> Bitmap.CompressFormat.JPEG
                    }
                    contentResolver.openOutputStream(saveUri)?.use { output.compress(compressFormat, quality, it) } ?: false
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                    false
                }
            }
            if (success) {
                Toast.makeText(this@ImageFormatConverterActivity, getString(R.string.docs_image_saved), Toast.LENGTH_LONG).show()
                showSelectState()
            } else {
                Toast.makeText(this@ImageFormatConverterActivity, getString(R.string.docs_image_save_failed), Toast.LENGTH_LONG).show()
                showPreviewState()
            }
        }
    }

    companion object {
        private val FORMATS = arrayOf("JPG", "PNG", "WEBP")
        private val MIME_TYPES = arrayOf("image/jpeg", "image/png", "image/webp")
    }
}
