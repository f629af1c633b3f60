package com.quanevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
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

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Changes a picked image's aspect ratio, either fitting the whole image on a background or filling
 * the frame by cropping, and saves the result as a JPEG. Like its neighbours it moves through
 * three layouts: select, preview and progress.
 */
class ImageRatioChangerActivity : AppCompatActivity() {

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
    private lateinit var spinnerRatio: Spinner
    private lateinit var spinnerMode: Spinner
    private lateinit var spinnerBackground: Spinner

    private var sourceBitmap: Bitmap? = null
    private var resultBitmap: Bitmap? = null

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
        setContentView(R.layout.activity_image_ratio_changer)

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
        spinnerRatio = findViewById(R.id.spinner_ratio)
        spinnerMode = findViewById(R.id.spinner_mode)
        spinnerBackground = findViewById(R.id.spinner_background)

        spinnerRatio.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            RATIOS.map { "${it.first}:${it.second}" })
        spinnerMode.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            arrayOf("Fit (add background)", "Fill (crop)"))
        spinnerBackground.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            arrayOf("White", "Black"))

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
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/jpeg"
                putExtra(Intent.EXTRA_TITLE, "ratio_${System.currentTimeMillis()}.jpg")
            }
            saveImageLauncher.launch(intent)
        }

        val spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updatePreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinnerRatio.onItemSelectedListener = spinnerListener
        spinnerMode.onItemSelectedListener = spinnerListener
        spinnerBackground.onItemSelectedListener = spinnerListener
    }

    private fun showSelectState() {
        layoutSelectState.visibility = View.VISIBLE
        layoutPreviewState.visibility = View.GONE
        layoutProgressState.visibility = View.GONE
        sourceBitmap = null
        resultBitmap = null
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
                Toast.makeText(this@ImageRatioChangerActivity, getString(R.string.docs_image_load_failed), Toast.LENGTH_SHORT).show()
                showSelectState()
                return@launch
            }
            sourceBitmap = bitmap
            showPreviewState()
            updatePreview()
        }
    }

    private fun updatePreview() {
        val source = sourceBitmap ?: return
        val result = try {
            changeRatio(source)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.docs_image_load_failed), Toast.LENGTH_SHORT).show()
            showSelectState()
            return
        }
        resultBitmap = result
        ivPreview.setImageBitmap(result)
        tvImageInfo.text = getString(R.string.docs_image_size, result.width, result.height)
    }

    /**
     * Fit keeps the whole image and widens the frame on its short side with the background; fill
     * keeps the image's short side and crops the rest. Either way the image stays centred.
     */
    private fun changeRatio(source: Bitmap): Bitmap {
        val (ratioW, ratioH) = RATIOS[spinnerRatio.selectedItemPosition]
        val target = ratioW.toFloat() / ratioH
        val fill = spinnerMode.selectedItemPosition == 1
        val wider = source.width.toFloat() / source.height > target
        val keepWidth = wider != fill
        val width = if (keepWidth) source.width else (source.height * target).roundToInt()
        val height = if (keepWidth) (source.width / target).roundToInt() else source.height

        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(if (spinnerBackground.selectedItemPosition == 1) Color.BLACK else Color.WHITE)
        canvas.drawBitmap(source, (width - source.width) / 2f, (height - source.height) / 2f, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    private fun writeImage(saveUri: Uri) {
        val bitmap = resultBitmap ?: return
        showProgress("Saving image...")
        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                try {
                    contentResolver.openOutputStream(saveUri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            if (success) {
                Toast.makeText(this@ImageRatioChangerActivity, getString(R.string.docs_image_saved), Toast.LENGTH_LONG).show()
                showSelectState()
            } else {
                Toast.makeText(this@ImageRatioChangerActivity, getString(R.string.docs_image_save_failed), Toast.LENGTH_LONG).show()
                showPreviewState()
            }
        }
    }

    companion object {
        private val RATIOS = listOf(1 to 1, 4 to 5, 5 to 4, 3 to 4, 4 to 3, 9 to 16, 16 to 9)
    }
}
