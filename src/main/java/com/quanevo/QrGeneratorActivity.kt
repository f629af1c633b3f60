/*
 * Builds QR codes from typed text, links, Wi-Fi credentials, email drafts, phone numbers or map
 * coordinates, draws them in the chosen colours with an optional centred logo, and lets the user
 * save, share or copy the result. Input and style listeners lead into generateQrCode. It calls
 * buildPayload for the selected QrType, stores the string in rawQrPayload, renders the bitmap into
 * generatedBitmap and updates the preview labels; an empty payload clears the preview instead.
 * Save, share, copy and refresh also record the payload through QrHistoryManager, and
 * loadRecentQrHistory rebuilds the recent list, whose taps feed back through
 * populateFieldsFromPayload. Image uploads run on a worker thread and hand their link back to the
 * UI thread before regenerating.
 */
package com.quanevo

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import net.glxn.qrgen.android.QRCode

/**
 * Holds all form, preview and history state for the screen; the lateinit view fields are bound
 * once in initViews, and every other method assumes that has already run.
 */
class QrGeneratorActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView

    // QR Types
    private lateinit var btnTypeText: LinearLayout
    private lateinit var btnTypeUrl: LinearLayout
    private lateinit var btnTypeWifi: LinearLayout
    private lateinit var btnTypeEmail: LinearLayout
    private lateinit var btnTypePhone: LinearLayout
    private lateinit var btnTypeImage: LinearLayout

    private lateinit var ivTypeTextIcon: ImageView
    private lateinit var ivTypeUrlIcon: ImageView
    private lateinit var ivTypeWifiIcon: ImageView
    private lateinit var ivTypeEmailIcon: ImageView
    private lateinit var ivTypePhoneIcon: ImageView
    private lateinit var ivTypeImageIcon: ImageView

    private lateinit var tvTypeTextLabel: TextView
    private lateinit var tvTypeUrlLabel: TextView
    private lateinit var tvTypeWifiLabel: TextView
    private lateinit var tvTypeEmailLabel: TextView
    private lateinit var tvTypePhoneLabel: TextView
    private lateinit var tvTypeImageLabel: TextView

    // Layout containers for details inputs
    private lateinit var layoutInputText: View
    private lateinit var layoutInputWifi: LinearLayout
    private lateinit var layoutInputEmail: LinearLayout
    private lateinit var layoutInputPhone: LinearLayout
    private lateinit var layoutInputImage: LinearLayout

    // Text inputs
    private lateinit var tvInputLabel: TextView
    private lateinit var etInputText: EditText
    private lateinit var btnClearInput: ImageButton
    private lateinit var tvCharCounter: TextView

    // Wi-Fi inputs
    private lateinit var etWifiSsid: EditText
    private lateinit var etWifiPassword: EditText
    private lateinit var rgWifiSecurity: RadioGroup
    private lateinit var rbSecurityWpa: RadioButton
    private lateinit var rbSecurityWep: RadioButton
    private lateinit var rbSecurityNopass: RadioButton

    // Email inputs
    private lateinit var etEmailTo: EditText
    private lateinit var etEmailSubject: EditText
    private lateinit var etEmailBody: EditText

    // Phone inputs
    private lateinit var etPhoneNumber: EditText

    // Location / GPS inputs
    private lateinit var etLocationLat: EditText
    private lateinit var etLocationLon: EditText

    // Image inputs
    private lateinit var btnChooseInputImage: MaterialButton
    private lateinit var ivInputImagePreview: ImageView
    private lateinit var tvUploadProgress: TextView

    // Preview Card
    private lateinit var ivQrCode: ImageView
    private lateinit var tvStatusText: TextView

    private lateinit var layoutTemplateSelector: LinearLayout
    private lateinit var layoutLogoContainer: LinearLayout
    /**
     * Holds the save, share and copy actions; generateQrCode shows it only while a rendered bitmap
     * is on screen and hides it on an empty payload or a render failure.
     */
    private lateinit var layoutActions: LinearLayout
    private lateinit var btnSave: CardView
    private lateinit var btnShare: CardView
    private lateinit var btnCopy: CardView
    private lateinit var btnGenerateQr: CardView

    // Preview Type Info Views
    private lateinit var ivPreviewTypeIcon: ImageView
    private lateinit var tvPreviewTypeVal: TextView
    private lateinit var tvPreviewContentVal: TextView
    private lateinit var tvPreviewSize: TextView
    private lateinit var tvPreviewErrorCorr: TextView

    // Template Selectors
    private lateinit var btnTemplateClassic: LinearLayout
    private lateinit var btnTemplateBlue: LinearLayout
    private lateinit var btnTemplateGreen: LinearLayout
    private lateinit var btnTemplateCrimson: LinearLayout
    private lateinit var btnTemplatePurple: LinearLayout

    private lateinit var tvTemplateClassic: TextView
    private lateinit var tvTemplateBlue: TextView
    private lateinit var tvTemplateGreen: TextView
    private lateinit var tvTemplateCrimson: TextView
    private lateinit var tvTemplatePurple: TextView

    // Styler & Color Picker Options
    private lateinit var btnPickQrColor: View
    private lateinit var btnPickBgColor: View
    private lateinit var btnSelectLogo: ImageButton
    private lateinit var btnRemoveLogo: View
    private lateinit var tvLogoStatus: TextView
    private lateinit var btnStyleCorners: ImageView
    private lateinit var btnStyleDots: ImageView
    private lateinit var btnCustomizeToggle: CardView
    private lateinit var cardCustomizeSection: CardView
    private lateinit var btnHistory: ImageButton
    private lateinit var btnViewAllHistory: TextView
    private lateinit var layoutRecentQrList: LinearLayout

    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var cardInputs: CardView
    private lateinit var cardPreview: CardView
    private lateinit var rootLayout: View

    /**
     * Decides which input panel is visible and how buildPayload forms the string; IMAGE drives the
     * location panel and yields either a geo URI or the uploaded image link.
     */
    enum class QrType {
        TEXT, URL, WIFI, EMAIL, PHONE, IMAGE
    }

    /**
     * Read only by getAccentColor; applyThemeColors stores whatever id it is given, and onCreate
     * passes 1.
     */
    private var activeThemeId = 1
    /**
     * Starts as TEXT and is changed only by selectType, which swaps the visible panel at the same
     * time, so buildPayload reads the fields the user is looking at.
     */
    private var selectedType: QrType = QrType.TEXT
    /**
     * The string from the most recent buildPayload call, written on every generateQrCode run even
     * when empty; copy and the history recorders read it and skip the empty case.
     */
    private var rawQrPayload: String = ""
    /**
     * Null whenever no code is on screen, because the payload is empty or rendering failed; save
     * and share do nothing while it is null.
     */
    private var generatedBitmap: Bitmap? = null
    /**
     * 1 means generateQrCode uses selectedQrColor; 2 to 5 select a fixed preset colour. Picking a
     * QR colour by hand resets it to 1, so the pick takes effect.
     */
    private var selectedTemplateId = 1

    // Colors & Styles Customization
    private var selectedQrColor = Color.parseColor("#1E293B")
    /**
     * Passed to the encoder as the background colour; the backing drawn behind a logo in
     * addLogoToQrCode stays white whatever this is.
     */
    private var selectedBgColor = Color.WHITE
    /**
     * Index 0, 1 or 2 from the corners dialog, stored in the order of that dialog's labels.
     */
    private var selectedCornerStyle = 0
    private var selectedDotStyle = 0
    /**
     * Kept at the decoded file's full size; addLogoToQrCode scales a copy on every render, and the
     * remove button sets this back to null.
     */
    private var logoBitmap: Bitmap? = null

    // Direct image URL returned by the upload API
    private var uploadedImageUrl = ""

    // File picker result launcher for Logo
    private val selectLogoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen document's content Uri as the result intent's data; a
            // cancelled or empty result skips loading and leaves the current logo in place.
            val uri = result.data?.data
            if (uri != null) {
                loadLogoImage(uri)
            }
        }
    }

    // Launcher for Shared OPENABLE image
    private val selectSharedImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                onSharedImageSelected(uri)
            }
        }
    }

    // Permission launcher for Location
    private val locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // Runs only after the user grants the prompt started by
            // requestLocationAndFillCoordinates.
            fetchCoordinates()
        } else {
            Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // Before Q the media store only takes new images from an app that holds the storage
    // permission; once it is granted the save runs again.
    private val requestStoragePermissionLauncher = storagePermissionLauncher("Storage permission denied") { generatedBitmap?.let { saveImageToGallery(it) } }

    /**
     * Views must be bound first, because selectType, selectTemplate and applyThemeColors each call
     * generateQrCode, which reads the lateinit input fields. With all fields still empty, each of
     * those calls only shows the placeholder status text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_generator)

        initViews()
        setupListeners()
        selectType(QrType.TEXT)
        selectTemplate(1) // Default template - Classic
        applyThemeColors(1) // Apply default theme
        loadRecentQrHistory()
    }

    /**
     * Rebuilds the recent list every time the screen returns to the foreground, so entries added
     * or removed while this activity was stopped appear; on first start this repeats the load done
     * in onCreate.
     */
    override fun onResume() {
        super.onResume()
        loadRecentQrHistory()
    }

    /**
     * Binds every lateinit view field from activity_qr_generator; any of these fields read before
     * this runs throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        // Types
        btnTypeText = findViewById(R.id.btn_type_text)
        btnTypeUrl = findViewById(R.id.btn_type_url)
        btnTypeWifi = findViewById(R.id.btn_type_wifi)
        btnTypeEmail = findViewById(R.id.btn_type_email)
        btnTypePhone = findViewById(R.id.btn_type_phone)
        btnTypeImage = findViewById(R.id.btn_type_image)

        ivTypeTextIcon = findViewById(R.id.iv_type_text_icon)
        ivTypeUrlIcon = findViewById(R.id.iv_type_url_icon)
        ivTypeWifiIcon = findViewById(R.id.iv_type_wifi_icon)
        ivTypeEmailIcon = findViewById(R.id.iv_type_email_icon)
        ivTypePhoneIcon = findViewById(R.id.iv_type_phone_icon)
        ivTypeImageIcon = findViewById(R.id.iv_type_image_icon)

        tvTypeTextLabel = findViewById(R.id.tv_type_text_label)
        tvTypeUrlLabel = findViewById(R.id.tv_type_url_label)
        tvTypeWifiLabel = findViewById(R.id.tv_type_wifi_label)
        tvTypeEmailLabel = findViewById(R.id.tv_type_email_label)
        tvTypePhoneLabel = findViewById(R.id.tv_type_phone_label)
        tvTypeImageLabel = findViewById(R.id.tv_type_image_label)

        // Panels
        layoutInputText = findViewById(R.id.layout_input_text)
        layoutInputWifi = findViewById(R.id.layout_input_wifi)
        layoutInputEmail = findViewById(R.id.layout_input_email)
        layoutInputPhone = findViewById(R.id.layout_input_phone)
        layoutInputImage = findViewById(R.id.layout_input_image)

        // Text input views
        tvInputLabel = findViewById(R.id.tv_input_label)
        etInputText = findViewById(R.id.et_input_text)
        btnClearInput = findViewById(R.id.btn_clear_input)
        tvCharCounter = findViewById(R.id.tv_char_counter)

        // Wi-Fi inputs
        etWifiSsid = findViewById(R.id.et_wifi_ssid)
        etWifiPassword = findViewById(R.id.et_wifi_password)
        rgWifiSecurity = findViewById(R.id.rg_wifi_security)
        rbSecurityWpa = findViewById(R.id.rb_security_wpa)
        rbSecurityWep = findViewById(R.id.rb_security_wep)
        rbSecurityNopass = findViewById(R.id.rb_security_nopass)

        // Email inputs
        etEmailTo = findViewById(R.id.et_email_to)
        etEmailSubject = findViewById(R.id.et_email_subject)
        etEmailBody = findViewById(R.id.et_email_body)

        // Phone input
        etPhoneNumber = findViewById(R.id.et_phone_number)

        // Location input fields
        etLocationLat = findViewById(R.id.et_location_lat)
        etLocationLon = findViewById(R.id.et_location_lon)

        // Image inputs
        btnChooseInputImage = findViewById(R.id.btn_choose_input_image)
        ivInputImagePreview = findViewById(R.id.iv_input_image_preview)
        tvUploadProgress = findViewById(R.id.tv_upload_progress)

        // Preview views
        ivQrCode = findViewById(R.id.iv_qr_code)
        tvStatusText = findViewById(R.id.tv_status_text)
        layoutTemplateSelector = findViewById(R.id.layout_template_selector)
        layoutLogoContainer = findViewById(R.id.layout_logo_container)
        layoutActions = findViewById(R.id.layout_actions)
        btnSave = findViewById(R.id.btn_save)
        btnShare = findViewById(R.id.btn_share)
        btnCopy = findViewById(R.id.btn_copy)
        btnGenerateQr = findViewById(R.id.btn_generate_qr)

        ivPreviewTypeIcon = findViewById(R.id.iv_preview_type_icon)
        tvPreviewTypeVal = findViewById(R.id.tv_preview_type_val)
        tvPreviewContentVal = findViewById(R.id.tv_preview_content_val)
        tvPreviewSize = findViewById(R.id.tv_preview_size)
        tvPreviewErrorCorr = findViewById(R.id.tv_preview_error_corr)

        // Template selectors
        btnTemplateClassic = findViewById(R.id.btn_template_classic)
        btnTemplateBlue = findViewById(R.id.btn_template_blue)
        btnTemplateGreen = findViewById(R.id.btn_template_green)
        btnTemplateCrimson = findViewById(R.id.btn_template_crimson)
        btnTemplatePurple = findViewById(R.id.btn_template_purple)

        tvTemplateClassic = findViewById(R.id.tv_template_classic)
        tvTemplateBlue = findViewById(R.id.tv_template_blue)
        tvTemplateGreen = findViewById(R.id.tv_template_green)
        tvTemplateCrimson = findViewById(R.id.tv_template_crimson)
        tvTemplatePurple = findViewById(R.id.tv_template_purple)

        // Styler & Color Picker options
        btnPickQrColor = findViewById(R.id.btn_pick_qr_color)
        btnPickBgColor = findViewById(R.id.btn_pick_bg_color)
        btnSelectLogo = findViewById(R.id.btn_select_logo)
        btnRemoveLogo = findViewById(R.id.btn_remove_logo)
        tvLogoStatus = findViewById(R.id.tv_logo_status)
        btnStyleCorners = findViewById(R.id.btn_style_corners)
        btnStyleDots = findViewById(R.id.btn_style_dots)
        btnCustomizeToggle = findViewById(R.id.btn_customize_toggle)
        cardCustomizeSection = findViewById(R.id.card_customize_section)
        btnHistory = findViewById(R.id.btn_history)
        btnViewAllHistory = findViewById(R.id.btn_view_all_history)
        layoutRecentQrList = findViewById(R.id.layout_recent_qr_list)

        rootLayout = findViewById(R.id.qr_generator_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        // Apply status bar manual padding
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        // Apply status bar header gradient background
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        cardInputs = findViewById(R.id.card_inputs)
        cardPreview = findViewById(R.id.card_preview)
    }

    /**
     * Wires clicks, text watchers and the radio group. Most handlers end in generateQrCode, so the
     * preview follows each keystroke and style change without a separate apply step.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // QR Types selection
        btnTypeText.setOnClickListener { selectType(QrType.TEXT) }
        btnTypeUrl.setOnClickListener { selectType(QrType.URL) }
        btnTypeWifi.setOnClickListener { selectType(QrType.WIFI) }
        btnTypeEmail.setOnClickListener { selectType(QrType.EMAIL) }
        btnTypePhone.setOnClickListener { selectType(QrType.PHONE) }
        btnTypeImage.setOnClickListener { selectType(QrType.IMAGE) }

        // Template presets: the ids that selectTemplate maps to colours
        btnTemplateClassic.setOnClickListener { selectTemplate(1) }
        btnTemplateBlue.setOnClickListener { selectTemplate(2) }
        btnTemplateGreen.setOnClickListener { selectTemplate(3) }
        btnTemplateCrimson.setOnClickListener { selectTemplate(4) }
        btnTemplatePurple.setOnClickListener { selectTemplate(5) }

        // Toggle styling card section
        btnCustomizeToggle.setOnClickListener {
            if (cardCustomizeSection.visibility == View.VISIBLE) {
                cardCustomizeSection.visibility = View.GONE
            } else {
                cardCustomizeSection.visibility = View.VISIBLE
                // Scroll to show customizer panel
                findViewById<androidx.core.widget.NestedScrollView>(R.id.nested_scroll_view)?.post {
                    // Posted so the scroll runs after the next layout pass; until then the card
                    // that has just become VISIBLE has not been laid out, and its top value would
                    // be out of date.
                    findViewById<androidx.core.widget.NestedScrollView>(R.id.nested_scroll_view)?.smoothScrollTo(0, cardCustomizeSection.top)
                }
            }
        }

        // Color pickers setup
        btnPickQrColor.setOnClickListener {
            // These hex strings go through Color.parseColor both for the swatches and for the
            // chosen value, so each must stay in a form parseColor accepts, such as #RRGGBB.
            val colorsList = listOf(
                ColorItem("Classic Slate", "#1E293B"),
                ColorItem("Ocean Blue", "#2563EB"),
                ColorItem("Emerald Green", "#10B981"),
                ColorItem("Sunset Orange", "#F59E0B"),
                ColorItem("Purple", "#9333EA"),
                ColorItem("Crimson Red", "#EF4444")
            )
            // Resetting selectedTemplateId to 1 is what makes generateQrCode use the picked
            // colour; with a preset id still active, the pick would only tint the button.
            showColorPickerDialog("Select QR Color", colorsList) { selectedHex ->
                selectedTemplateId = 1
                selectedQrColor = Color.parseColor(selectedHex)
                btnPickQrColor.backgroundTintList = ColorStateList.valueOf(selectedQrColor)
                generateQrCode()
            }
        }

        // No template reset is needed here, since generateQrCode passes selectedBgColor for every
        // template id.
        btnPickBgColor.setOnClickListener {
            val colorsList = listOf(
                ColorItem("Pure White", "#FFFFFF"),
                ColorItem("Off-White", "#F8FAFC"),
                ColorItem("Ice Blue", "#F0F9FF"),
                ColorItem("Mint Green", "#F0FDF4"),
                ColorItem("Rose Pink", "#FFF1F2")
            )
            showColorPickerDialog("Select Background Color", colorsList) { selectedHex ->
                selectedBgColor = Color.parseColor(selectedHex)
                btnPickBgColor.backgroundTintList = ColorStateList.valueOf(selectedBgColor)
                generateQrCode()
            }
        }

        // Corner Styles
        btnStyleCorners.setOnClickListener {
            // The tapped index (0, 1 or 2) is stored as-is in selectedCornerStyle, so the order of
            // these labels defines the stored values and the toast chosen below.
            val styles = arrayOf("Classic Square", "Soft Rounded Corners", "Extra Circular Corners")
            AlertDialog.Builder(this)
                .setTitle("Select Corners Style")
                .setItems(styles) { _, which ->
                    selectedCornerStyle = which
                    val toastMsg = when (which) {
                        1 -> "Rounded corners applied successfully!"
                        2 -> "Circular corner style applied!"
                        else -> "Classic square corners set!"
                    }
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
                    generateQrCode()
                }.show()
        }

        // Dot Styles
        btnStyleDots.setOnClickListener {
            // As with corners, the tapped index 0-2 is stored directly in selectedDotStyle, so
            // reordering these labels changes what each stored value means.
            val styles = arrayOf("Standard Square Blocks", "Rounded Dot Patterns", "Subtle Smaller Dots")
            AlertDialog.Builder(this)
                .setTitle("Select Dots Style")
                .setItems(styles) { _, which ->
                    selectedDotStyle = which
                    val toastMsg = when (which) {
                        1 -> "Rounded dots style applied successfully!"
                        2 -> "Subtle small dots style applied!"
                        else -> "Standard blocks set!"
                    }
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
                    generateQrCode()
                }.show()
        }

        // Choose custom logo
        btnSelectLogo.setOnClickListener {
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to documents that can be
            // opened as a stream, which loadLogoImage needs for openInputStream.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            selectLogoLauncher.launch(intent)
        }

        // Clearing logoBitmap and regenerating removes the overlay from the next render; the
        // status text returns to its default wording.
        btnRemoveLogo.setOnClickListener {
            logoBitmap = null
            btnRemoveLogo.visibility = View.GONE
            tvLogoStatus.text = "No logo selected (default)"
            generateQrCode()
        }

        // Fill in the current location coordinates
        btnChooseInputImage.setOnClickListener {
            // Fills etLocationLat and etLocationLon, whose shared watcher then rebuilds the code
            // as a geo URI.
            requestLocationAndFillCoordinates()
        }

        // Clear input trigger
        btnClearInput.setOnClickListener {
            // setText fires the text watcher below, which resets the counter to 0 and regenerates,
            // so the preview clears along with the field.
            etInputText.setText("")
        }

        // Text watcher for general URL/Text updates
        etInputText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // s is nullable in the TextWatcher signature, so the count falls back to 0.
                val len = s?.length ?: 0
                tvCharCounter.text = "$len / 2000 characters"
                // Runs on every keystroke, so each character costs a full 512 x 512 encode at
                // level H on the main thread.
                generateQrCode()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Common watcher for the Wi-Fi, email, phone and location inputs
        val commonWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // One watcher instance is shared by all eight fields. It ignores which field changed,
            // because buildPayload reads whichever fields the selected type needs.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { generateQrCode() }
            override fun afterTextChanged(s: Editable?) {}
        }
        etWifiSsid.addTextChangedListener(commonWatcher)
        etWifiPassword.addTextChangedListener(commonWatcher)

        etEmailTo.addTextChangedListener(commonWatcher)
        etEmailSubject.addTextChangedListener(commonWatcher)
        etEmailBody.addTextChangedListener(commonWatcher)

        etPhoneNumber.addTextChangedListener(commonWatcher)

        etLocationLat.addTextChangedListener(commonWatcher)
        etLocationLon.addTextChangedListener(commonWatcher)

        // Fires on any change of the checked radio, including the isChecked assignments made in
        // populateFieldsFromPayload, so restoring a history entry also sets the password field's
        // visibility.
        rgWifiSecurity.setOnCheckedChangeListener { _, _ -> 
            // Hide password field if nopass is selected
            if (rbSecurityNopass.isChecked) {
                etWifiPassword.visibility = View.GONE
            } else {
                etWifiPassword.visibility = View.VISIBLE
            }
            generateQrCode() 
        }

        // Generate refresh button
        btnGenerateQr.setOnClickListener {
            // Regenerates first, so rawQrPayload matches the current fields before it is recorded;
            // an empty payload is not stored in history.
            generateQrCode()
            Toast.makeText(this, "✅ QR Code refreshed!", Toast.LENGTH_SHORT).show()
            if (rawQrPayload.isNotEmpty()) {
                QrHistoryManager.addHistoryItem(this, rawQrPayload)
                loadRecentQrHistory()
            }
        }

        // Save & Share actions
        btnSave.setOnClickListener {
            // Does nothing until a code has been rendered; the payload is recorded right after the
            // save call returns, whatever that save's outcome, since saveImageToGallery reports no
            // result.
            generatedBitmap?.let {
                saveImageToGallery(it)
                if (rawQrPayload.isNotEmpty()) {
                    QrHistoryManager.addHistoryItem(this, rawQrPayload)
                    loadRecentQrHistory()
                }
            }
        }

        btnShare.setOnClickListener { 
            // The share chooser is started before the payload is recorded, and the recent list is
            // rebuilt straight away.
            generatedBitmap?.let { 
                shareQrCode(it)
                if (rawQrPayload.isNotEmpty()) {
                    QrHistoryManager.addHistoryItem(this, rawQrPayload)
                    loadRecentQrHistory()
                }
            } 
        }

        btnCopy.setOnClickListener {
            if (rawQrPayload.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("QR Payload", rawQrPayload)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
                QrHistoryManager.addHistoryItem(this, rawQrPayload)
                loadRecentQrHistory()
            }
        }

        btnViewAllHistory.setOnClickListener {
            // Any exception thrown by startActivity, such as ActivityNotFoundException, becomes a
            // toast instead of a crash.
            try {
                val intent = Intent(this, QrHistoryActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Opening history log list...", Toast.LENGTH_SHORT).show()
            }
        }

        btnHistory.setOnClickListener {
            // Delegates to the view-all link, so both entry points run one handler.
            btnViewAllHistory.performClick()
        }
    }

    // Custom generic colors picker class
    private data class ColorItem(val name: String, val hex: String)

    /**
     * Shows colorsList in a dialog and passes the hex string of the tapped row to onSelected; an
     * AlertDialog built with setAdapter dismisses itself after a tap.
     */
    private fun showColorPickerDialog(title: String, colorsList: List<ColorItem>, onSelected: (String) -> Unit) {
        val adapter = object : ArrayAdapter<ColorItem>(this, R.layout.dialog_color_item, colorsList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.dialog_color_item, parent, false)
                val item = colorsList[position]
                view.findViewById<View>(R.id.view_color_preview)?.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor(item.hex))
                view.findViewById<TextView>(R.id.tv_color_name)?.text = item.name
                return view
            }
        }
        /**
         * The rows shown come from ColorAdapter, built from a copy of each entry as
         * com.quanevo.ColorItem; which is a row index, so it indexes colorsList to fetch the hex.
         */
        AlertDialog.Builder(this)
            .setTitle(title)
            .setAdapter(ColorAdapter(this, colorsList.map { com.quanevo.ColorItem(it.name, it.hex) }, R.layout.dialog_color_item)) { _, which ->
                val selectedItem = colorsList[which]
                onSelected(selectedItem.hex)
            }
            .show()
    }

    /**
     * Decodes the picked image at full size into logoBitmap. A stream that does not decode to a
     * bitmap leaves the previous logo and status untouched, while open or read errors show a
     * toast.
     */
    private fun loadLogoImage(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap != null) {
                    logoBitmap = bitmap
                    btnRemoveLogo.visibility = View.VISIBLE
                    tvLogoStatus.text = "Logo loaded successfully!"
                    generateQrCode()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to load logo image", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Decodes the image once for the on-screen preview; getCompressedImageBytes then opens the Uri
     * again and decodes it separately, so recycling its bitmaps never touches the preview. The
     * upload starts only when compression succeeds.
     */
    private fun onSharedImageSelected(uri: Uri) {
        // Preview thumbnail
        try {
            val inputStream = contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            if (bitmap != null) {
                ivInputImagePreview.setImageBitmap(bitmap)
                ivInputImagePreview.visibility = View.VISIBLE
                
                // Read and compress file
                val byteArray = getCompressedImageBytes(uri)
                if (byteArray != null) {
                    uploadImageBytes(byteArray)
                } else {
                    Toast.makeText(this, "Failed to compress image", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to preview chosen image", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the image as JPEG bytes at quality 80, scaled so its longer side is at most 1024 px,
     * or null when the Uri cannot be opened or decoded.
     */
    private fun getCompressedImageBytes(uri: Uri): ByteArray? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val originalBitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            if (originalBitmap == null) return null

            val maxDimension = 1024
            val width = originalBitmap.width
            val height = originalBitmap.height

            // Example: 3000 x 2000 gives ratio 1.5 and so 1024 x 682 (1024 / 1.5 = 682.67,
            // truncated); 1000 x 4000 gives ratio 0.25 and so 256 x 1024. Images within 1024 on
            // both sides keep their size.
            val resizedBitmap = if (width > maxDimension || height > maxDimension) {
                val ratio = width.toFloat() / height.toFloat()
                val finalWidth: Int
                val finalHeight: Int
                if (ratio >= 1.0f) {
                    finalWidth = maxDimension
                    finalHeight = (maxDimension / ratio).toInt()
                } else {
                    finalHeight = maxDimension
                    finalWidth = (maxDimension * ratio).toInt()
                }
                Bitmap.createScaledBitmap(originalBitmap, finalWidth, finalHeight, true)
            } else {
                originalBitmap
            }

            val outputStream = ByteArrayOutputStream()
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            val byteArray = outputStream.toByteArray()
            outputStream.close()

            // In the small-image branch resizedBitmap is the original object itself, so this check
            // keeps it from being recycled twice.
            if (resizedBitmap != originalBitmap) {
                resizedBitmap.recycle()
            }
            originalBitmap.recycle()
            byteArray
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Posts the bytes as multipart form data to a primary upload endpoint. If that fails or does
     * not answer with an https link, it tries a backup endpoint. Network work runs on a new thread
     * and every UI change goes through runOnUiThread. The choose button stays disabled until one
     * of the three exits re-enables it: primary success, backup success, or both failing.
     */
    private fun uploadImageBytes(bytes: ByteArray) {
        tvUploadProgress.visibility = View.VISIBLE
        tvUploadProgress.text = "Uploading image to server..."
        btnChooseInputImage.isEnabled = false

        Thread {
            try {
                // 1. Try Catbox.moe
                val boundary = "Boundary-${System.currentTimeMillis()}"
                val url = java.net.URL("https://catbox.moe/user/api.php")
                val conn = url.openConnection() as java.net.HttpURLConnection
                // doOutput must be set before conn.outputStream is requested, or HttpURLConnection
                // refuses to open a request body.
                conn.doOutput = true
                // The timeouts apply per attempt, up to 10 s to connect and 15 s for a read, so a
                // primary that hangs delays the backup attempt by that long.
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                // The body has two parts: a reqtype field holding fileupload, then the JPEG under
                // fileToUpload. Each part opens with --boundary and CRLF, its headers end with a
                // blank line, and --boundary-- closes the body.
                java.io.DataOutputStream(conn.outputStream).use { dos ->
                    dos.writeBytes("--$boundary\r\n")
                    dos.writeBytes("Content-Disposition: form-data; name=\"reqtype\"\r\n\r\n")
                    dos.writeBytes("fileupload\r\n")
                    dos.writeBytes("--$boundary\r\n")
                    dos.writeBytes("Content-Disposition: form-data; name=\"fileToUpload\"; filename=\"shared_image.jpg\"\r\n")
                    dos.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                    dos.write(bytes)
                    dos.writeBytes("\r\n--$boundary--\r\n")
                    dos.flush()
                }
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val response = conn.inputStream.bufferedReader().use { it.readText().trim() }
                    if (response.startsWith("https://")) {
                        runOnUiThread {
                            btnChooseInputImage.isEnabled = true
                            uploadedImageUrl = response
                            tvUploadProgress.text = "Upload complete! QR Code updated."
                            generateQrCode()
                        }
                        // Leaves the thread's lambda, so the backup attempt and the failure
                        // message are skipped.
                        return@Thread
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // 2. Fallback to tmpfiles.org
            runOnUiThread { tvUploadProgress.text = "Primary server busy. Trying backup server..." }
            try {
                val boundary2 = "Boundary-${System.currentTimeMillis()}"
                val url2 = java.net.URL("https://tmpfiles.org/api/v1/upload")
                val conn2 = url2.openConnection() as java.net.HttpURLConnection
                conn2.doOutput = true
                conn2.connectTimeout = 10000
                conn2.readTimeout = 15000
                conn2.requestMethod = "POST"
                conn2.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary2")

                // Same multipart layout as the primary request, but with a single part named file.
                java.io.DataOutputStream(conn2.outputStream).use { dos ->
                    dos.writeBytes("--$boundary2\r\n")
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"shared_image.jpg\"\r\n")
                    dos.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                    dos.write(bytes)
                    dos.writeBytes("\r\n--$boundary2--\r\n")
                    dos.flush()
                }
                val responseCode2 = conn2.responseCode
                if (responseCode2 == 200) {
                    val responseText = conn2.inputStream.bufferedReader().use { it.readText() }
                    // Extract the first "url":"..." value from the JSON response
                    val urlIndex = responseText.indexOf("\"url\":\"")
                    // The response is searched as plain text rather than parsed as JSON: 7 skips
                    // the seven characters of the quote, url, quote, colon, quote marker, so start
                    // points at the value's first character, and end is the next quote.
                    if (urlIndex != -1) {
                        val start = urlIndex + 7
                        val end = responseText.indexOf("\"", start)
                        if (end != -1) {
                            val originalUrl = responseText.substring(start, end)
                            // Turn the page link into a direct download link (tmpfiles.org/... -> tmpfiles.org/dl/...)
                            val directUrl = originalUrl.replace("https://tmpfiles.org/", "https://tmpfiles.org/dl/")
                            // uploadedImageUrl is written only on the UI thread, where
                            // buildPayload also reads it, so the regeneration here sees the new
                            // link.
                            runOnUiThread {
                                btnChooseInputImage.isEnabled = true
                                uploadedImageUrl = directUrl
                                tvUploadProgress.text = "Upload complete! QR Code updated."
                                generateQrCode()
                            }
                            return@Thread
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reached when both attempts failed or returned no usable link; uploadedImageUrl keeps
            // whatever value it held before.
            runOnUiThread {
                btnChooseInputImage.isEnabled = true
                tvUploadProgress.text = "Upload failed. Please check internet connection!"
            }
        }.start()
    }

    // Apply a template's preset QR color
    private fun selectTemplate(templateId: Int) {
        // Tints the QR colour button with the preset and regenerates. generateQrCode maps ids 2 to
        // 5 to the same hex values, so a change to one table must be made in the other. Any id
        // outside 2-5, including 1, gets the classic slate tint here.
        selectedTemplateId = templateId

        val primaryColor = when (selectedTemplateId) {
            5 -> "#6D28D9" // Purple
            3 -> "#15803D" // Green
            2 -> "#1D4ED8" // Blue
            4 -> "#BE123C" // Crimson
            else -> "#1E293B" // Classic slate
        }

        btnPickQrColor.backgroundTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
        generateQrCode()
    }

    /**
     * Sets the type, restyles the type buttons, hides all five panels and shows the one for this
     * type, then sets the preview placeholders. TEXT and URL share layoutInputText and differ only
     * in label and hint. The closing generateQrCode overwrites the placeholder content label when
     * the new type already has a non-empty payload.
     */
    private fun selectType(type: QrType) {
        selectedType = type
        updateTypeButtonStyles()

        // Reset visibility of input containers
        layoutInputText.visibility = View.GONE
        layoutInputWifi.visibility = View.GONE
        layoutInputEmail.visibility = View.GONE
        layoutInputPhone.visibility = View.GONE
        layoutInputImage.visibility = View.GONE

        when (type) {
            QrType.TEXT -> {
                layoutInputText.visibility = View.VISIBLE
                tvInputLabel.text = "Enter text to encode"
                etInputText.hint = "Type your text here..."
                ivPreviewTypeIcon.setImageResource(R.drawable.ic_text)
                tvPreviewTypeVal.text = "Text"
                tvPreviewContentVal.text = "Type text above and generate QR"
            }
            QrType.URL -> {
                layoutInputText.visibility = View.VISIBLE
                tvInputLabel.text = "Enter web link"
                etInputText.hint = "https://example.com"
                ivPreviewTypeIcon.setImageResource(R.drawable.ic_link)
                tvPreviewTypeVal.text = "URL"
                tvPreviewContentVal.text = "Enter link above and generate QR"
            }
            QrType.WIFI -> {
                layoutInputWifi.visibility = View.VISIBLE
                ivPreviewTypeIcon.setImageResource(R.drawable.ic_wifi)
                tvPreviewTypeVal.text = "Wi-Fi"
                tvPreviewContentVal.text = "Enter Wi-Fi details and generate QR"
            }
            QrType.EMAIL -> {
                layoutInputEmail.visibility = View.VISIBLE
                ivPreviewTypeIcon.setImageResource(R.drawable.ic_email)
                tvPreviewTypeVal.text = "Email"
                tvPreviewContentVal.text = "Enter email details and generate QR"
            }
            QrType.PHONE -> {
                layoutInputPhone.visibility = View.VISIBLE
                ivPreviewTypeIcon.setImageResource(R.drawable.ic_phone)
                tvPreviewTypeVal.text = "Phone"
                tvPreviewContentVal.text = "Enter phone number and generate QR"
            }
            QrType.IMAGE -> {
                layoutInputImage.visibility = View.VISIBLE
                ivPreviewTypeIcon.setImageResource(R.drawable.ic_location)
                tvPreviewTypeVal.text = "Location"
                tvPreviewContentVal.text = "Enter coordinates or get current GPS"
            }
        }

        generateQrCode()
    }

    /**
     * Returns a white rounded rectangle with a stroke, converting dp to px by display density: at
     * density 2.75, 1 dp becomes a 2 px stroke after truncation, and the radius becomes 38.5 px.
     */
    private fun getBorderDrawable(strokeColor: Int, strokeWidthDp: Int): android.graphics.drawable.GradientDrawable {
        val density = resources.displayMetrics.density
        return android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            setColor(Color.WHITE)
            setStroke((strokeWidthDp * density).toInt(), strokeColor)
            cornerRadius = 14 * density
        }
    }

    /**
     * Restyles all six type buttons. The one matching selectedType gets a gradient from its brand
     * colour to a fixed lilac, with a white icon and a bold label. Each other button gets a
     * bordered white card with its icon on a light tint of its own brand colour. Each list entry
     * pairs a type with its button, icon, label, brand colour and light tint.
     */
    private fun updateTypeButtonStyles() {
        val types = listOf(
            Quad(QrType.TEXT, btnTypeText, ivTypeTextIcon, tvTypeTextLabel, "#8B5CF6", "#F5F3FF"),
            Quad(QrType.URL, btnTypeUrl, ivTypeUrlIcon, tvTypeUrlLabel, "#2563EB", "#EFF6FF"),
            Quad(QrType.WIFI, btnTypeWifi, ivTypeWifiIcon, tvTypeWifiLabel, "#10B981", "#ECFDF5"),
            Quad(QrType.EMAIL, btnTypeEmail, ivTypeEmailIcon, tvTypeEmailLabel, "#F59E0B", "#FFFBEB"),
            Quad(QrType.PHONE, btnTypePhone, ivTypePhoneIcon, tvTypePhoneLabel, "#9333EA", "#F3E8FF"),
            Quad(QrType.IMAGE, btnTypeImage, ivTypeImageIcon, tvTypeImageLabel, "#EF4444", "#FEF2F2")
        )

        for (type in types) {
            val qrType = type.first
            val cardView = type.second
            val icon = type.third
            val label = type.fourth
            val brandColor = Color.parseColor(type.fifth)
            val lightBgColor = Color.parseColor(type.sixth)

            if (qrType == selectedType) {
                // Apply active visual style with brand gradient
                val gradientDrawable = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                    intArrayOf(brandColor, Color.parseColor("#C084FC"))
                ).apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 14f * resources.displayMetrics.density
                }
                cardView.background = gradientDrawable
                
                // Active icon styling (transparent background, white icon)
                icon.background = null
                icon.imageTintList = ColorStateList.valueOf(Color.WHITE)
                
                // Active typography styling
                label.setTextColor(Color.WHITE)
                label.setTypeface(null, Typeface.BOLD)
            } else {
                // Apply inactive visual style with clean borders and background tint
                cardView.background = getBorderDrawable(Color.parseColor("#E2E8F0"), 1)
                
                // Inactive icon styling (solid lighter circle of its brand color, vector tint matches brand)
                icon.setBackgroundResource(R.drawable.bg_solid_circle_blue)
                // The circle drawable is shared by every type; this tint gives each type its own
                // light background colour.
                icon.backgroundTintList = ColorStateList.valueOf(lightBgColor)
                icon.imageTintList = ColorStateList.valueOf(brandColor)
                
                // Inactive typography styling
                label.setTextColor(Color.parseColor("#475569"))
                label.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * Helper class to hold values for button array mapping
     */
    private class Quad<A, B, C, D, E, F>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E, val sixth: F)

    /**
     * Builds the payload, then either clears the preview for an empty payload or encodes it and
     * shows the bitmap with the action row. Apart from their initial values, rawQrPayload and
     * generatedBitmap are set only here.
     */
    private fun generateQrCode() {
        val payload = buildPayload()
        rawQrPayload = payload

        /**
         * Hiding the action row on an empty payload means save, share and copy are unreachable
         * while generatedBitmap is null.
         */
        if (payload.isEmpty()) {
            ivQrCode.setImageBitmap(null)
            layoutActions.visibility = View.GONE
            tvStatusText.text = "Enter details above to generate QR Code"
            tvStatusText.visibility = View.VISIBLE
            generatedBitmap = null
            return
        }

        try {
            // Setup colors based on customized color inputs
            val colorHex = if (selectedTemplateId == 1) {
                selectedQrColor
            } else {
                when (selectedTemplateId) {
                    5 -> Color.parseColor("#6D28D9") // Purple
                    3 -> Color.parseColor("#15803D") // Green
                    2 -> Color.parseColor("#1D4ED8") // Blue
                    4 -> Color.parseColor("#BE123C") // Crimson
                    else -> selectedQrColor
                }
            }

            // Generate QR Code Bitmap using highest quality Error Correction
            val qrBitmap = QRCode.from(payload)
                .withSize(512, 512)
                .withErrorCorrection(ErrorCorrectionLevel.H)
                .withColor(colorHex, selectedBgColor) // Foreground code color & custom background
                .bitmap()

            // Overlay custom logo bitmap if enabled
            val finalBitmap = if (logoBitmap != null) {
                // Level H error correction keeps the code readable with part of it covered: the
                // logo plus its padding spans 0.18 x 1.24, about 22% of the width, so a square
                // logo hides roughly 5% of the area.
                addLogoToQrCode(qrBitmap, logoBitmap!!)
            } else {
                qrBitmap
            }

            ivQrCode.setImageBitmap(finalBitmap)
            generatedBitmap = finalBitmap

            layoutActions.visibility = View.VISIBLE
            tvStatusText.visibility = View.GONE

            // Sync preview labels
            when (selectedType) {
                // Only text and URL show the raw payload as the content label; the other types
                // show one key field instead of the full encoded string.
                QrType.TEXT, QrType.URL -> {
                    tvPreviewContentVal.text = payload
                }
                QrType.WIFI -> {
                    val ssid = etWifiSsid.text.toString().trim()
                    tvPreviewContentVal.text = "Wi-Fi SSID: $ssid"
                }
                QrType.EMAIL -> {
                    val to = etEmailTo.text.toString().trim()
                    tvPreviewContentVal.text = "Send email to: $to"
                }
                QrType.PHONE -> {
                    val ph = etPhoneNumber.text.toString().trim()
                    tvPreviewContentVal.text = "Call: $ph"
                }
                // The label follows the branch buildPayload took: coordinates when both fields are
                // filled, otherwise the uploaded link.
                QrType.IMAGE -> {
                    val lat = etLocationLat.text.toString().trim()
                    val lon = etLocationLon.text.toString().trim()
                    val locLabel = if (lat.isNotEmpty() && lon.isNotEmpty()) {
                        "📍 Lat: $lat | Lon: $lon"
                    } else {
                        "Uploaded image URL"
                    }
                    tvPreviewContentVal.text = locLabel
                }
            }

        } catch (e: Exception) {
            // Reached when encoding throws, for example when the payload is longer than a code at
            // level H can hold. The preview clears as for an empty payload, but rawQrPayload keeps
            // the string that failed.
            ivQrCode.setImageBitmap(null)
            layoutActions.visibility = View.GONE
            tvStatusText.text = "Failed to render QR Code"
            tvStatusText.visibility = View.VISIBLE
            generatedBitmap = null
        }
    }

    /**
     * Overlays the logo on a white rounded backing in the center of the QR code
     */
    private fun addLogoToQrCode(qrBitmap: Bitmap, logo: Bitmap): Bitmap {
        // Draws the QR code, then a white rounded backing and the scaled logo centred on top, into
        // a new bitmap of the same size; qrBitmap itself is not modified.
        val qrW = qrBitmap.width
        val qrH = qrBitmap.height
        // Falls back to ARGB_8888 when the source bitmap reports no config.
        val combined = Bitmap.createBitmap(qrW, qrH, qrBitmap.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(combined)

        // Draw original full QR Code bitmap
        canvas.drawBitmap(qrBitmap, 0f, 0f, null)

        // Target logo size (approx 18% of overall QR code width), keeping the logo's aspect ratio
        val logoSize = (qrW * 0.18f).toInt()
        // Example for a 512 px code: logoSize is 92 (512 x 0.18 = 92.16). A 200 x 100 logo has
        // ratio 2 and scales to 92 x 46; a 100 x 200 logo scales to 46 x 92.
        val ratio = logo.width.toFloat() / logo.height.toFloat()
        val logoWidth: Int
        val logoHeight: Int
        if (ratio >= 1.0f) {
            logoWidth = logoSize
            logoHeight = (logoSize / ratio).toInt()
        } else {
            logoHeight = logoSize
            logoWidth = (logoSize * ratio).toInt()
        }

        // Calculate scaled logo constraints
        val scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true)

        // Center points on canvas
        val left = (qrW - logoWidth) / 2f
        // For a 92 x 46 logo on a 512 px code: left = (512 - 92) / 2 = 210 and top = (512 - 46) /
        // 2 = 233.
        val top = (qrH - logoHeight) / 2f

        // White backing behind the logo so the code modules don't show through
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }

        // Padding is 12% of logoSize, 11.04 px for 92, and serves as both margin and corner
        // radius; the backing is sized from the scaled logo, so a wide logo gets a wide, short
        // backing.
        val padding = logoSize * 0.12f
        canvas.drawRoundRect(
            RectF(
                left - padding,
                top - padding,
                left + logoWidth + padding,
                top + logoHeight + padding
            ),
            padding,
            padding,
            bgPaint
        )

        // Draw custom logo in center
        canvas.drawBitmap(scaledLogo, left, top, null)

        // Clean up temporary allocated image logo buffer
        scaledLogo.recycle()

        return combined
    }

    /**
     * Turns the fields for selectedType into the string to encode, after trimming each field. It
     * returns empty when the type's required field is blank, which generateQrCode treats as
     * nothing to show.
     */
    private fun buildPayload(): String {
        return when (selectedType) {
            QrType.TEXT -> {
                etInputText.text.toString().trim()
            }
            QrType.URL -> {
                val raw = etInputText.text.toString().trim()
                if (raw.isEmpty()) {
                    ""
                } else {
                    // Add default https:// if schema is missing
                    if (!raw.startsWith("http://", ignoreCase = true) && !raw.startsWith("https://", ignoreCase = true)) {
                        "https://$raw"
                    } else {
                        raw
                    }
                }
            }
            QrType.WIFI -> {
                val ssid = etWifiSsid.text.toString().trim()
                val password = etWifiPassword.text.toString().trim()
                val auth = when {
                    rbSecurityWpa.isChecked -> "WPA"
                    rbSecurityWep.isChecked -> "WEP"
                    else -> "nopass"
                }
                // Example: SSID Home with WPA and password pw gives WIFI:S:Home;T:WPA;P:pw;;.
                // Without an SSID nothing is encoded, and with no radio checked the type falls
                // back to nopass.
                if (ssid.isEmpty()) "" else "WIFI:S:$ssid;T:$auth;P:$password;;"
            }
            QrType.EMAIL -> {
                val to = etEmailTo.text.toString().trim()
                val sub = etEmailSubject.text.toString().trim()
                val content = etEmailBody.text.toString().trim()
                
                // Subject and body go through Uri.encode, which escapes spaces, & and =, so
                // populateFieldsFromPayload can split on subject= and & and decode them back; a
                // subject of Hi there becomes Hi%20there. The recipient is inserted as typed.
                if (to.isEmpty()) {
                    ""
                } else {
                    "mailto:$to?subject=${Uri.encode(sub)}&body=${Uri.encode(content)}"
                }
            }
            QrType.PHONE -> {
                val number = etPhoneNumber.text.toString().trim()
                // Produces tel: followed by the trimmed number exactly as typed.
                if (number.isEmpty()) {
                    ""
                } else {
                    "tel:$number"
                }
            }
            QrType.IMAGE -> {
                // Check if user entered fixed/current location lat-lon coordinates
                val lat = etLocationLat.text.toString().trim()
                val lon = etLocationLon.text.toString().trim()
                
                // Coordinates win over an uploaded image link, but only when both are non-empty.
                // Example: 12.34567 and 76.54321 give geo:12.34567,76.54321?q=12.34567,76.54321.
                if (lat.isNotEmpty() && lon.isNotEmpty()) {
                    // Generate standard geo URI
                    "geo:$lat,$lon?q=$lat,$lon"
                } else {
                    // Default behavior: Return uploaded image URL (or empty string)
                    uploadedImageUrl
                }
            }
        }
    }

    /**
     * Returns at once when awaitsStoragePermission reports true; otherwise it inserts a MediaStore
     * row, writes the PNG into it and, on Q and later, publishes the row.
     */
    private fun saveImageToGallery(bitmap: Bitmap) {
        if (awaitsStoragePermission(requestStoragePermissionLauncher)) return
        // A millisecond timestamp keeps file names distinct between saves.
        val filename = "QR_${System.currentTimeMillis()}.png"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // From Q on, the file goes under Pictures/AllSmartTools and is marked pending, which
            // hides it from other apps while it is half written; both columns were added in Q, so
            // older versions get neither.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AllSmartTools")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val resolver = contentResolver
        // insert returns null when the row cannot be created, which leads to the failure toast
        // below.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            try {
                // check throws IllegalStateException when compress returns false, so a failed
                // encode takes the catch path and the empty row is deleted.
                resolver.openOutputStream(it)?.use { out ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                }
                // Clearing IS_PENDING publishes the finished file to the gallery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(it, contentValues, null, null)
                }
                Toast.makeText(this, getString(R.string.qr_save_success), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Removes the half-written entry, so no broken image remains in the gallery.
                resolver.delete(it, null, null)
                Toast.makeText(this, getString(R.string.qr_save_failed), Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            Toast.makeText(this, getString(R.string.qr_save_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the bitmap to one fixed cache file, overwritten on each share, and offers it through
     * a FileProvider content Uri. The authority string must match the provider declared for the
     * app, or getUriForFile throws and the failure toast shows.
     */
    private fun shareQrCode(bitmap: Bitmap) {
        try {
            val imagesFolder = File(cacheDir, "shared_images")
            imagesFolder.mkdirs()
            val file = File(imagesFolder, "shared_qr.png")
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            val uri = FileProvider.getUriForFile(this, "com.quanevo.fileprovider", file)
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content Uri without holding any storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "image/png"
            }
            startActivity(Intent.createChooser(shareIntent, "Share QR Code"))
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to share QR Code", Toast.LENGTH_SHORT).show()
        }
    }

    // Helper to extract active major accent color based on themeId
    private fun getAccentColor(): Int {
        // Id 1 and any unknown id give the same blue.
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3") // Blue
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Slate
            else -> Color.parseColor("#2196F3")
        }
    }

    // Theme Configurator
    private fun applyThemeColors(themeId: Int) {
        // Stores the theme id, restyles the type buttons and the header, makes the status bar
        // transparent with dark icons, then regenerates the code.
        activeThemeId = themeId
        updateTypeButtonStyles()
        getAccentColor()

        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // Request a light status bar appearance (dark status bar icons)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From R on, the insets controller sets the appearance; passing the flag as the mask
            // limits the change to the light-status-bar bit.
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Before R the same effect comes from OR-ing the flag into systemUiVisibility, which
            // keeps any flags already set.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Refresh code preview matrix style based on latest theme colors
        generateQrCode()
    }

    /**
     * Prompts for ACCESS_FINE_LOCATION only when it is not granted yet; the launcher callback then
     * calls fetchCoordinates on grant.
     */
    private fun requestLocationAndFillCoordinates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fetchCoordinates()
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Reads the last cached fix from the GPS provider if it is enabled, or else the network
     * provider. No new fix is requested, so a device with no cached location gets the retry toast.
     */
    private fun fetchCoordinates() {
        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            val provider = when {
                isGpsEnabled -> LocationManager.GPS_PROVIDER
                isNetworkEnabled -> LocationManager.NETWORK_PROVIDER
                else -> null
            }

            if (provider != null) {
                val location = locationManager.getLastKnownLocation(provider)
                if (location != null) {
                    // Locale.US keeps a dot as the decimal separator; a decimal comma would break
                    // the comma split of the geo payload. Five decimals turn 48.8566 into
                    // 48.85660. Each setText fires the shared watcher, so the code regenerates
                    // twice.
                    etLocationLat.setText(String.format(Locale.US, "%.5f", location.latitude))
                    etLocationLon.setText(String.format(Locale.US, "%.5f", location.longitude))
                    Toast.makeText(this, "📍 Location fetched successfully!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Unable to get current location coordinates. Please try again.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Please enable GPS Location Services", Toast.LENGTH_SHORT).show()
            }
        } catch (e: SecurityException) {
            // A SecurityException, such as permission revoked after the check, is only logged and
            // shows no toast.
            e.printStackTrace()
        }
    }

    // --- RECENT QR HISTORY DYNAMIC POPULATOR ---
    private fun loadRecentQrHistory() {
        // Clears and rebuilds the whole list on each call, so it can run after any history change.
        layoutRecentQrList.removeAllViews()
        val historyList = QrHistoryManager.getHistory(this)

        if (historyList.isEmpty()) {
            val emptyView = TextView(this).apply {
                text = "No recent QR codes"
                setTextColor(Color.parseColor("#94A3B8"))
                textSize = 12f
                gravity = Gravity.CENTER
                // These padding values are raw pixels, not dp.
                setPadding(16, 0, 16, 0)
            }
            layoutRecentQrList.addView(emptyView)
            return
        }

        // Show at most the first 5 history items
        val itemsToShow = historyList.take(5)

        // Each row is inflated with the list as parent, so its layout params resolve, but it is
        // attached only by the addView at the end of the loop.
        for (item in itemsToShow) {
            val itemView = layoutInflater.inflate(R.layout.item_recent_qr, layoutRecentQrList, false)
            val ivRecentQr = itemView.findViewById<ImageView>(R.id.iv_recent_qr)
            val ivCategoryIcon = itemView.findViewById<ImageView>(R.id.iv_category_icon)
            val tvCategoryTitle = itemView.findViewById<TextView>(R.id.tv_category_title)
            val tvTime = itemView.findViewById<TextView>(R.id.tv_time)
            val btnMore = itemView.findViewById<ImageButton>(R.id.btn_more)

            // 1. Generate QR thumbnail preview code
            try {
                // Thumbnails ignore the user's styling: a fixed slate colour on white at 120 px
                // with the encoder's default error correction. An encode failure shows the static
                // qr_code drawable instead.
                val qrColor = Color.parseColor("#1E293B")
                val thumbBitmap = QRCode.from(item.content)
                    .withSize(120, 120)
                    .withColor(qrColor, Color.WHITE)
                    .bitmap()
                ivRecentQr.setImageBitmap(thumbBitmap)
            } catch (e: Exception) {
                ivRecentQr.setImageResource(R.drawable.qr_code)
            }

            // 2. Extract Category Title & Icon based on content scheme
            val payload = item.content
            val categoryName: String
            val categoryIconRes: Int
            val badgeTintColor: Int

            // Scheme prefixes are tested first and ignore case, so a geo or tel payload is never
            // labelled Website even when isUrl is true; anything else without isUrl is Text. The
            // category name is also the key that populateFieldsFromPayload switches on.
            when {
                payload.startsWith("WIFI:", ignoreCase = true) -> {
                    categoryName = "Wi-Fi"
                    categoryIconRes = R.drawable.ic_wifi
                    badgeTintColor = Color.parseColor("#10B981")
                }
                payload.startsWith("mailto:", ignoreCase = true) -> {
                    categoryName = "Email"
                    categoryIconRes = R.drawable.ic_email
                    badgeTintColor = Color.parseColor("#F59E0B")
                }
                payload.startsWith("tel:", ignoreCase = true) -> {
                    categoryName = "Phone"
                    categoryIconRes = R.drawable.ic_phone
                    badgeTintColor = Color.parseColor("#9333EA")
                }
                payload.startsWith("geo:", ignoreCase = true) -> {
                    categoryName = "Location"
                    categoryIconRes = R.drawable.ic_location
                    badgeTintColor = Color.parseColor("#EF4444")
                }
                item.isUrl -> {
                    categoryName = "Website"
                    categoryIconRes = R.drawable.ic_link
                    badgeTintColor = Color.parseColor("#2563EB")
                }
                else -> {
                    categoryName = "Text"
                    categoryIconRes = R.drawable.ic_text
                    badgeTintColor = Color.parseColor("#475569")
                }
            }

            tvCategoryTitle.text = categoryName
            ivCategoryIcon.setImageResource(categoryIconRes)
            ivCategoryIcon.imageTintList = ColorStateList.valueOf(badgeTintColor)

            // 3. Relative time of generation timestamp
            val timeString = DateUtils.getRelativeTimeSpanString(
                item.timestamp,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            )
            // With MINUTE_IN_MILLIS as the resolution, ages under a minute are reported in minutes
            // rather than seconds.
            tvTime.text = timeString

            // 4. Item tap action - prefill mappers
            itemView.setOnClickListener {
                // Passes the categoryName worked out for this row, captured by the lambda.
                populateFieldsFromPayload(item.content, categoryName)
            }

            // 5. Triple-dot PopupMenu Action
            btnMore.setOnClickListener { view ->
                val popup = PopupMenu(this, view)
                popup.menu.add("Copy Content")
                popup.menu.add("Delete")
                // Items are matched by their title strings, so the labels added above and these
                // when branches must stay identical.
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.title) {
                        "Copy Content" -> {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("QR Payload", item.content)
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(this, "Content copied to clipboard", Toast.LENGTH_SHORT).show()
                            true
                        }
                        "Delete" -> {
                            // Deletes by the item's id, then rebuilds the list, which discards
                            // this row's view along with its popup.
                            QrHistoryManager.deleteHistoryItem(this, item.id)
                            loadRecentQrHistory()
                            Toast.makeText(this, "Item deleted", Toast.LENGTH_SHORT).show()
                            true
                        }
                        else -> false
                    }
                }
                popup.show()
            }

            layoutRecentQrList.addView(itemView)
        }
    }

    // Map detail mappers payload strings to active field text elements
    private fun populateFieldsFromPayload(payload: String, category: String) {
        // Each branch calls selectType first, so the right panel is showing and buildPayload reads
        // the matching fields by the time the setText calls fire their watchers. Parsing uses
        // substringAfter and substringBefore with empty defaults, so a missing part yields an
        // empty field rather than an exception.
        when (category) {
            "Email" -> {
                selectType(QrType.EMAIL)
                try {
                    // Example: mailto:x?subject=Hi%20there&body=See%20you gives recipient x,
                    // subject Hi there and body See you; the split works because buildPayload
                    // escaped any & inside the values.
                    val afterScheme = payload.substringAfter("mailto:", "")
                    val emailTo = afterScheme.substringBefore("?", "")
                    val subject = Uri.decode(afterScheme.substringAfter("subject=", "").substringBefore("&", ""))
                    val body = Uri.decode(afterScheme.substringAfter("body=", ""))

                    etEmailTo.setText(emailTo)
                    etEmailSubject.setText(subject)
                    etEmailBody.setText(body)
                } catch (e: Exception) {
                }
            }
            "Phone" -> {
                selectType(QrType.PHONE)
                val number = payload.substringAfter("tel:", "")
                etPhoneNumber.setText(number)
            }
            "Wi-Fi" -> {
                selectType(QrType.WIFI)
                try {
                    // Reads the S:, P: and T: fields, each ending at the next semicolon as
                    // buildPayload writes them; a missing or unknown T value selects WPA.
                    val ssid = payload.substringAfter("WIFI:S:", "").substringBefore(";", "")
                    val password = payload.substringAfter("P:", "").substringBefore(";", "")
                    val encr = payload.substringAfter("T:", "").substringBefore(";", "")

                    etWifiSsid.setText(ssid)
                    etWifiPassword.setText(password)

                    // Checking a radio fires the listener on rgWifiSecurity, which sets the
                    // password field's visibility and regenerates.
                    if (encr.equals("nopass", ignoreCase = true)) {
                        rbSecurityNopass.isChecked = true
                    } else if (encr.equals("WEP", ignoreCase = true)) {
                        rbSecurityWep.isChecked = true
                    } else {
                        rbSecurityWpa.isChecked = true
                    }
                } catch (e: Exception) {
                }
            }
            "Location" -> {
                selectType(QrType.IMAGE)
                try {
                    // format: geo:<lat>,<lon>?q=<lat>,<lon>
                    val afterGeo = payload.substringAfter("geo:", "")
                    // For geo:12.5,7.25?q=12.5,7.25 only the part before ? is used, so lat is 12.5
                    // and lon is 7.25.
                    val latLon = afterGeo.substringBefore("?", "")
                    val lat = latLon.substringBefore(",", "")
                    val lon = latLon.substringAfter(",", "")

                    etLocationLat.setText(lat)
                    etLocationLon.setText(lon)
                } catch (e: Exception) {
                }
            }
            "Website" -> {
                selectType(QrType.URL)
                // The stored link already carries its scheme, so buildPayload keeps it unchanged.
                etInputText.setText(payload)
            }
            else -> {
                // Text fallback
                selectType(QrType.TEXT)
                etInputText.setText(payload)
            }
        }

        // Regenerates once more after all fields are set, although each setText has already run
        // its watcher.
        generateQrCode()
        Toast.makeText(this, "Loaded from recent history!", Toast.LENGTH_SHORT).show()
    }
}
