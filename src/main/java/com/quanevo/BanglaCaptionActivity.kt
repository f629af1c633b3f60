package com.quanevo

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.io.FileOutputStream

/**
 * Caption card designer: a caption, typed or taken from the ready statuses, is drawn on a card
 * with the chosen background, text colour and alignment. The card is saved to Pictures or shared
 * as a PNG image.
 */
class BanglaCaptionActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var etCaption: EditText
    private lateinit var cgStatuses: ChipGroup
    private lateinit var cardView: View
    private lateinit var tvCardText: TextView
    private lateinit var cgBackground: ChipGroup
    private lateinit var cgTextColor: ChipGroup
    private lateinit var cgAlignment: ChipGroup
    private lateinit var btnSave: MaterialButton
    private lateinit var btnShare: MaterialButton

    private var backgroundColor = Color.parseColor(BACKGROUNDS[0].second)
    private var textColor = Color.parseColor(TEXT_COLORS[0].second)

    companion object {
        private val STATUSES = listOf(
            "শুভ সকাল, দিনটি সুন্দর কাটুক",
            "জীবন সুন্দর, হাসিমুখে থাকো",
            "স্বপ্ন দেখো, এগিয়ে চলো",
            "ভালো থেকো সবসময়"
        )

        /** The first entry of each list is the card's starting look. */
        private val BACKGROUNDS = listOf(
            "Blue" to "#1E88E5", "Purple" to "#5E35B1", "Red" to "#E53935", "Green" to "#43A047",
            "Amber" to "#FFB300", "Black" to "#212121", "White" to "#FFFFFF"
        )
        private val TEXT_COLORS = listOf(
            "White" to "#FFFFFF", "Black" to "#212121", "Yellow" to "#FFEB3B", "Pink" to "#F06292"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bangla_caption)

        initViews()
        setupListeners()
        populateChips()
        updateCard()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        etCaption = findViewById(R.id.et_caption)
        cgStatuses = findViewById(R.id.cg_statuses)
        cardView = findViewById(R.id.fl_caption_card)
        tvCardText = findViewById(R.id.tv_caption_card_text)
        cgBackground = findViewById(R.id.cg_card_background)
        cgTextColor = findViewById(R.id.cg_card_text_color)
        cgAlignment = findViewById(R.id.cg_card_alignment)
        btnSave = findViewById(R.id.btn_save_card)
        btnShare = findViewById(R.id.btn_share_card)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        etCaption.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvCardText.text = s?.toString()?.trim()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        cgAlignment.setOnCheckedChangeListener { _, checkedId ->
            tvCardText.gravity = Gravity.CENTER_VERTICAL or when (checkedId) {
                R.id.chip_align_left -> Gravity.START
                R.id.chip_align_right -> Gravity.END
                else -> Gravity.CENTER_HORIZONTAL
            }
        }

        btnSave.setOnClickListener { renderCard()?.let { saveCard(it) } }
        btnShare.setOnClickListener { renderCard()?.let { shareCard(it) } }
    }

    /**
     * Status chips fill the caption field; colour chips are a single choice each, the first one
     * checked.
     */
    private fun populateChips() {
        for (status in STATUSES) {
            val chip = Chip(this).apply {
                text = status
                setOnClickListener { etCaption.setText(status) }
            }
            cgStatuses.addView(chip)
        }
        BACKGROUNDS.forEachIndexed { index, (name, hex) ->
            cgBackground.addView(colorChip(name, index == 0) {
                backgroundColor = Color.parseColor(hex)
                updateCard()
            })
        }
        TEXT_COLORS.forEachIndexed { index, (name, hex) ->
            cgTextColor.addView(colorChip(name, index == 0) {
                textColor = Color.parseColor(hex)
                updateCard()
            })
        }
    }

    private fun colorChip(name: String, checked: Boolean, onPick: () -> Unit): Chip {
        val chip = layoutInflater.inflate(R.layout.layout_category_chip, null, false) as Chip
        chip.text = name
        chip.id = View.generateViewId()
        chip.isChecked = checked
        chip.setOnClickListener { onPick() }
        return chip
    }

    private fun updateCard() {
        cardView.setBackgroundColor(backgroundColor)
        tvCardText.setTextColor(textColor)
        tvCardText.setHintTextColor(textColor)
    }

    /**
     * The card as it shows on screen; null, with a toast, while there is no caption.
     */
    private fun renderCard(): Bitmap? {
        if (tvCardText.text.isNullOrBlank()) {
            Toast.makeText(this, "Please write a caption first", Toast.LENGTH_SHORT).show()
            return null
        }
        val bitmap = Bitmap.createBitmap(cardView.width, cardView.height, Bitmap.Config.ARGB_8888)
        cardView.draw(Canvas(bitmap))
        return bitmap
    }

    // Before Q the media store only takes new images from an app that holds the storage
    // permission; once it is granted the save runs again.
    private val requestStoragePermissionLauncher = storagePermissionLauncher("Storage permission is required to save the card") { renderCard()?.let { saveCard(it) } }

    private fun saveCard(bitmap: Bitmap) {
        if (awaitsStoragePermission(requestStoragePermissionLauncher)) return
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Caption_${System.currentTimeMillis()}.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // The subfolder can only be named from API 29 on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BanglaCaption")
            }
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        try {
            contentResolver.openOutputStream(uri ?: throw IllegalStateException("no image entry")).use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream!!))
            }
            Toast.makeText(this, "Saved to Pictures/BanglaCaption", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Removes an entry that was created but not written.
            uri?.let { contentResolver.delete(it, null, null) }
            Toast.makeText(this, "Failed to save the card", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the PNG into cache/shared_images and hands it on through the app's FileProvider.
     */
    private fun shareCard(bitmap: Bitmap) {
        val dir = File(cacheDir, "shared_images").apply { mkdirs() }
        val file = File(dir, "caption_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(this, "com.quanevo.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Share Caption Card"))
    }
}
