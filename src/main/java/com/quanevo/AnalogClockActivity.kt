/*
 * Shows an analog clock face with a digital readout, date and zone name, and lets the user change
 * the face theme, the displayed time zone (through chips or world-city cards), display switches
 * and a fullscreen overlay. The clock view's timeZoneId and themeType are the shared state: text
 * formatting, card highlighting, screen colors and the fullscreen copy all read them back from the
 * view. A main-thread Handler reruns one runnable every second to refresh the digital text and the
 * world-city cards. The currentCities list drives the card row, and the cards are matched to
 * cities by position. onCreate must run initViews before setupListeners and the timer, because
 * both use the lateinit view fields it fills.
 */
package com.quanevo

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.switchmaterial.SwitchMaterial

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AnalogClockActivity : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var toolbarContainer: View
    private lateinit var btnBack: ImageButton
    private lateinit var analogClockView: AnalogClockView
    private lateinit var tvDigitalTime: TextView
    private lateinit var tvDateDisplay: TextView
    private lateinit var tvTimezoneDisplay: TextView
    /**
     * Each quick-widget row pairs a clickable container with an icon and label.
     * updateFormatWidgetUI, updateVibrateWidgetUI and updateActivityThemeColors restyle these
     * icons and labels.
     */
    private lateinit var btnWidgetFormat: LinearLayout
    private lateinit var ivWidgetFormat: ImageView
    private lateinit var tvWidgetFormat: TextView
    private lateinit var btnWidgetVibrate: LinearLayout
    private lateinit var ivWidgetVibrate: ImageView
    private lateinit var tvWidgetVibrate: TextView
    private lateinit var btnWidgetTheme: LinearLayout
    private lateinit var ivWidgetTheme: ImageView
    private lateinit var tvWidgetTheme: TextView
    private lateinit var btnWidgetFullscreen: LinearLayout

    private lateinit var tvSunriseTime: TextView
    private lateinit var tvSunsetTime: TextView
    private lateinit var tvSunriseLocation: TextView

    private lateinit var chipGroupTz: ChipGroup

    private lateinit var layoutWorldClocksContainer: LinearLayout

    private lateinit var btnEditWorldClocks: LinearLayout
    private lateinit var headerBg: View
    private lateinit var cardWorldAdd: View

    /**
     * True selects the "HH:mm:ss" pattern and false selects "hh:mm:ss a". It is kept as the
     * inverse of switch12h, where checked means 12-hour.
     */
    private var isFormat24h = false
    private var isHourlyVibrate = false

    private lateinit var switchSweep: SwitchMaterial
    private lateinit var switchSeconds: SwitchMaterial
    private lateinit var switchDate: SwitchMaterial
    private lateinit var switch12h: SwitchMaterial
    private lateinit var switchVibrateHour: SwitchMaterial
    private lateinit var switchDark: SwitchMaterial

    private lateinit var faceGold: View
    private lateinit var faceMinimal: View
    private lateinit var faceLuxury: View
    private lateinit var faceModern: View
    private lateinit var faceVintage: View
    private lateinit var faceNeon: View
    private lateinit var faceMore: View

    private lateinit var faceGoldBadge: View
    private lateinit var faceMinimalBadge: View
    private lateinit var faceLuxuryBadge: View
    private lateinit var faceModernBadge: View
    private lateinit var faceVintageBadge: View
    private lateinit var faceNeonBadge: View

    private lateinit var btnFooterShare: View
    private lateinit var btnFooterWidget: View
    private lateinit var btnFooterAlarm: View
    private lateinit var btnFooterSettings: View

    private lateinit var layoutFullscreenClockContainer: View
    private lateinit var fullscreenClockView: AnalogClockView
    private lateinit var tvFullscreenDigitalTime: TextView
    private lateinit var tvFullscreenDate: TextView

    /**
     * Toggled only by toggleFullscreenMode. updateDigitalClockText writes the fullscreen texts
     * only while this is true.
     */
    private var isFullscreenMode = false
    /**
     * While true, each city card shows its delete button, and tapping the card deletes it instead
     * of selecting its zone.
     */
    private var isWorldClockEditMode = false

    /**
     * The order of this list is the order of the cards in the row. updateWorldClocksText pairs
     * child i with element i, so the list and the row must be changed together. A delete or add is
     * always followed by populateWorldClocks.
     */
    private val currentCities = mutableListOf(
        WorldClockCity("Dhaka", "Asia/Dhaka", R.drawable.ic_flag_bangladesh),
        WorldClockCity("London", "Europe/London", R.drawable.ic_flag_uk),
        WorldClockCity("New York", "America/New_York", R.drawable.ic_flag_usa),
        WorldClockCity("Tokyo", "Asia/Tokyo", R.drawable.ic_flag_japan)
    )

    /**
     * Pool offered by the Add dialog. Entries are compared to currentCities by timezoneId, so a
     * city already shown is not offered again. None of these zone ids is in the chip mapping, so
     * selecting one of their cards clears the chip group.
     */
    private val availableCities = listOf(
        WorldClockCity("Paris", "Europe/Paris", R.drawable.ic_flag),
        WorldClockCity("Sydney", "Australia/Sydney", R.drawable.ic_flag),
        WorldClockCity("Moscow", "Europe/Moscow", R.drawable.ic_flag),
        WorldClockCity("New Delhi", "Asia/Kolkata", R.drawable.ic_flag),
        WorldClockCity("Cairo", "Africa/Cairo", R.drawable.ic_flag),
        WorldClockCity("Dubai", "Asia/Dubai", R.drawable.ic_flag),
        WorldClockCity("Singapore", "Asia/Singapore", R.drawable.ic_flag)
    )

    /**
     * Bound to the main looper so the periodic runnable can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in startDigitalClockUpdates and removed from the handler in onDestroy.
     */
    private lateinit var updateTimeRunnable: Runnable
    /**
     * Every call to triggerVibration checks this flag first. It starts true, so taps vibrate until
     * the vibrate widget is used.
     */
    private var isVibrationOn = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analog_clock)

        // Transparent status bar drawn behind the content, light status bar icons
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, content is laid out behind the system bars. Passing 0 with the
        // light-status-bar mask clears that appearance flag, so status bar icons are drawn light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } else {
            // Older APIs reach the same behind-the-status-bar layout through the deprecated
            // visibility flags.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }

        // initViews must come first because the listeners and the timer dereference the lateinit
        // fields it fills. The timer starts last, so its first tick finds every view bound.
        initViews()
        setupStatusBarSpacer()
        setupListeners()
        startDigitalClockUpdates()
    }

    /**
     * Besides binding views, this sets the starting state. It selects theme 1, loads the sunrise
     * data for the device zone, styles the two widgets and builds the city cards.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.analog_clock_root)
        headerBg = findViewById(R.id.header_gradient_bg)
        toolbarContainer = findViewById(R.id.toolbar_container)
        btnBack = findViewById(R.id.btn_back)
        analogClockView = findViewById(R.id.analog_clock_view)
        tvDigitalTime = findViewById(R.id.tv_digital_time)
        tvDateDisplay = findViewById(R.id.tv_date_display)
        tvTimezoneDisplay = findViewById(R.id.tv_timezone_display)
        btnWidgetFormat = findViewById(R.id.btn_widget_format)
        ivWidgetFormat = findViewById(R.id.iv_widget_format)
        tvWidgetFormat = findViewById(R.id.tv_widget_format)
        btnWidgetVibrate = findViewById(R.id.btn_widget_vibrate)
        ivWidgetVibrate = findViewById(R.id.iv_widget_vibrate)
        tvWidgetVibrate = findViewById(R.id.tv_widget_vibrate)
        btnWidgetTheme = findViewById(R.id.btn_widget_theme)
        ivWidgetTheme = findViewById(R.id.iv_widget_theme)
        tvWidgetTheme = findViewById(R.id.tv_widget_theme)
        btnWidgetFullscreen = findViewById(R.id.btn_widget_fullscreen)
        tvSunriseTime = findViewById(R.id.tv_sunrise_time)
        tvSunsetTime = findViewById(R.id.tv_sunset_time)
        tvSunriseLocation = findViewById(R.id.tv_sunrise_location)
        chipGroupTz = findViewById(R.id.chip_group_tz)
        layoutWorldClocksContainer = findViewById(R.id.layout_world_clocks_container)
        btnEditWorldClocks = findViewById(R.id.btn_edit_world_clocks)
        cardWorldAdd = findViewById(R.id.card_world_add)
        switchSweep = findViewById(R.id.switch_sweep)
        switchSeconds = findViewById(R.id.switch_seconds)
        switchDate = findViewById(R.id.switch_date)
        switch12h = findViewById(R.id.switch_12h)
        switchVibrateHour = findViewById(R.id.switch_vibrate_hour)
        switchDark = findViewById(R.id.switch_dark)

        faceGold = findViewById(R.id.face_gold)
        faceMinimal = findViewById(R.id.face_minimal)
        faceLuxury = findViewById(R.id.face_luxury)
        faceModern = findViewById(R.id.face_modern)
        faceVintage = findViewById(R.id.face_vintage)
        faceNeon = findViewById(R.id.face_neon)
        faceMore = findViewById(R.id.face_more)

        faceGoldBadge = findViewById(R.id.face_gold_badge)
        faceMinimalBadge = findViewById(R.id.face_minimal_badge)
        faceLuxuryBadge = findViewById(R.id.face_luxury_badge)
        faceModernBadge = findViewById(R.id.face_modern_badge)
        faceVintageBadge = findViewById(R.id.face_vintage_badge)
        faceNeonBadge = findViewById(R.id.face_neon_badge)

        btnFooterShare = findViewById(R.id.btn_footer_share)
        btnFooterWidget = findViewById(R.id.btn_footer_widget)
        btnFooterAlarm = findViewById(R.id.btn_footer_alarm)
        btnFooterSettings = findViewById(R.id.btn_footer_settings)

        layoutFullscreenClockContainer = findViewById(R.id.layout_fullscreen_clock_container)
        fullscreenClockView = findViewById(R.id.fullscreen_clock_view)
        tvFullscreenDigitalTime = findViewById(R.id.tv_fullscreen_digital_time)
        tvFullscreenDate = findViewById(R.id.tv_fullscreen_date)

        // Set default theme
        analogClockView.themeType = 1
        // Keeps the face badges and the screen colors in step with the theme just set on the clock
        // view.
        selectThemeFaceBadge(1)
        updateActivityThemeColors(1)

        // Uses the device zone id. Any id missing from the sunrise table shows the Dhaka row.
        val currentId = TimeZone.getDefault().id
        updateSunriseSunsetData(currentId)
        // updateFormatWidgetUI also calls updateDigitalClockText. The time text is therefore
        // filled before the first timer tick, using whatever timeZoneId the clock view holds at
        // this point.
        updateFormatWidgetUI()
        updateVibrateWidgetUI()

        // Must run after cardWorldAdd is bound, because it re-appends that card at the end of the
        // row.
        populateWorldClocks()
    }

    /**
     * Content is drawn behind the status bar, so this spacer is sized to the platform's
     * status_bar_height dimension to keep the toolbar below it. If the identifier lookup returns
     * 0, the spacer keeps its layout height.
     */
    private fun setupStatusBarSpacer() {
        val statusBarSpacer = findViewById<View>(R.id.status_bar_spacer)
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            val statusBarHeight = resources.getDimensionPixelSize(resourceId)
            val lp = statusBarSpacer.layoutParams
            lp.height = statusBarHeight
            statusBarSpacer.layoutParams = lp
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            triggerVibration()
            finish()
        }

        // The flag is flipped first and then mirrored into switch12h. If that changes the switch's
        // checked state, the switch's own listener also runs: it sets the same flag value,
        // restyles the widget and vibrates.
        btnWidgetFormat.setOnClickListener {
            isFormat24h = !isFormat24h
            switch12h.isChecked = !isFormat24h
            updateFormatWidgetUI()
            triggerVibration()
        }

        // The flag flips before triggerVibration runs. Turning vibration on gives a pulse, and
        // turning it off gives none.
        btnWidgetVibrate.setOnClickListener {
            isVibrationOn = !isVibrationOn
            updateVibrateWidgetUI()
            triggerVibration()
        }

        // Always selects face 1 rather than cycling through faces. While the dark switch is on,
        // the dark colors stay and only the face and badge change.
        btnWidgetTheme.setOnClickListener {
            analogClockView.themeType = 1
            selectThemeFaceBadge(1)
            if (!switchDark.isChecked) {
                updateActivityThemeColors(1)
            }
            triggerVibration()
            Toast.makeText(this, "Classic Gold Theme activated!", Toast.LENGTH_SHORT).show()
        }

        btnWidgetFullscreen.setOnClickListener {
            toggleFullscreenMode()
            triggerVibration()
        }

        chipGroupTz.setOnCheckedChangeListener { _, checkedId ->
            // No chip checked (a city card without a chip cleared them) keeps the zone just set.
            if (checkedId == View.NO_ID) return@setOnCheckedChangeListener
            triggerVibration()
            // Maps the checked chip to a zone id. Any unmatched id falls back to the device zone.
            val tz = when (checkedId) {
                R.id.chip_tz_local -> TimeZone.getDefault().id
                R.id.chip_tz_utc -> "UTC"
                R.id.chip_tz_london -> "Europe/London"
                R.id.chip_tz_newyork -> "America/New_York"
                R.id.chip_tz_tokyo -> "Asia/Tokyo"
                else -> TimeZone.getDefault().id
            }

            // The zone is stored on the clock view first, because the next three calls read
            // analogClockView.timeZoneId rather than tz.
            analogClockView.timeZoneId = tz
            updateSunriseSunsetData(tz)
            updateDigitalClockText()
            populateWorldClocks() // Refresh styling highlights
        }

        btnEditWorldClocks.setOnClickListener {
            triggerVibration()
            isWorldClockEditMode = !isWorldClockEditMode
            // Looked up on every tap with a safe call, so a layout without this label just skips
            // the text change.
            val tvEdit = findViewById<TextView>(R.id.tv_edit_world_clocks)
            tvEdit?.text = if (isWorldClockEditMode) "Done" else "Edit"
            populateWorldClocks()
        }

        cardWorldAdd.setOnClickListener {
            triggerVibration()
            // A city counts as present when any current entry has the same timezoneId, whatever
            // its name.
            val addableCities = availableCities.filter { avail ->
                currentCities.none { curr -> curr.timezoneId == avail.timezoneId }
            }

            if (addableCities.isEmpty()) {
                Toast.makeText(this, "All available cities are already added!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The names array has the same order as addableCities, so the dialog's `which` index
            // selects the matching city.
            val cityNames = addableCities.map { it.name }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("Add City")
                .setItems(cityNames) { _, which ->
                    triggerVibration()
                    val selected = addableCities[which]
                    // Appended at the end, so its card is built before the "+" card on the next
                    // populate.
                    currentCities.add(selected)
                    populateWorldClocks()
                    Toast.makeText(this, "${selected.name} added successfully!", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // These switches write straight into the clock view's properties. The fullscreen view
        // copies them only when fullscreen is entered.
        switchSweep.setOnCheckedChangeListener { _, isChecked ->
            analogClockView.isSmoothSweep = isChecked
            triggerVibration()
        }

        switchSeconds.setOnCheckedChangeListener { _, isChecked ->
            analogClockView.isShowSeconds = isChecked
            triggerVibration()
        }

        // Only the main date line is hidden. The fullscreen date is not affected.
        switchDate.setOnCheckedChangeListener { _, isChecked ->
            tvDateDisplay.visibility = if (isChecked) View.VISIBLE else View.GONE
            triggerVibration()
        }

        // Checked means 12-hour. For example, checked gives isFormat24h false, so the pattern
        // becomes "hh:mm:ss a".
        switch12h.setOnCheckedChangeListener { _, isChecked ->
            isFormat24h = !isChecked
            updateFormatWidgetUI()
            triggerVibration()
        }

        switchVibrateHour.setOnCheckedChangeListener { _, isChecked ->
            isHourlyVibrate = isChecked
            triggerVibration()
            Toast.makeText(this, if (isChecked) "Hourly vibration Enabled" else "Hourly vibration Disabled", Toast.LENGTH_SHORT).show()
        }

        // On: applies theme 3's text colors, then overrides the root background with #090D16. Off:
        // restores the full color set of the face currently on the clock view.
        switchDark.setOnCheckedChangeListener { _, isChecked ->
            triggerVibration()
            if (isChecked) {
                updateActivityThemeColors(3) // Luxury / Dark style
                rootLayout.setBackgroundColor(Color.parseColor("#090D16"))
            } else {
                updateActivityThemeColors(analogClockView.themeType)
            }
        }

        // Face ids 1 to 6 are the same numbers used by updateActivityThemeColors,
        // selectThemeFaceBadge and the fullscreen color tables.
        faceGold.setOnClickListener { selectThemeFace(1) }
        faceMinimal.setOnClickListener { selectThemeFace(2) }
        faceLuxury.setOnClickListener { selectThemeFace(3) }
        faceModern.setOnClickListener { selectThemeFace(4) }
        faceVintage.setOnClickListener { selectThemeFace(5) }
        faceNeon.setOnClickListener { selectThemeFace(6) }
        faceMore.setOnClickListener {
            triggerVibration()
            Toast.makeText(this, "Opening Clock Face Store...", Toast.LENGTH_SHORT).show()
        }

        // Bottom Footer Actions
        btnFooterShare.setOnClickListener {
            triggerVibration()
            Toast.makeText(this, "Sharing current clock time: ${tvDigitalTime.text}", Toast.LENGTH_SHORT).show()
        }
        btnFooterWidget.setOnClickListener {
            triggerVibration()
            Toast.makeText(this, "Shortcut widget added to home screen!", Toast.LENGTH_SHORT).show()
        }
        btnFooterAlarm.setOnClickListener {
            triggerVibration()
            Toast.makeText(this, "Alarm set successfully for 07:00 AM!", Toast.LENGTH_SHORT).show()
        }
        btnFooterSettings.setOnClickListener {
            triggerVibration()
            Toast.makeText(this, "Opening Advanced Settings Panel...", Toast.LENGTH_SHORT).show()
        }

        // Tap layout to toggle fullscreen back
        layoutFullscreenClockContainer.setOnClickListener {
            toggleFullscreenMode()
        }
    }

    /**
     * The face and badge always change. Screen colors follow only when the dark switch is off, so
     * dark mode survives a face change.
     */
    private fun selectThemeFace(themeId: Int) {
        triggerVibration()
        analogClockView.themeType = themeId
        selectThemeFaceBadge(themeId)
        if (!switchDark.isChecked) {
            updateActivityThemeColors(themeId)
        }
    }

    /**
     * For ids 1 to 6, exactly one badge is visible and one circle gets its selected background.
     * Any other id hides all badges and shows every circle unselected.
     */
    private fun selectThemeFaceBadge(themeId: Int) {
        faceGoldBadge.visibility = if (themeId == 1) View.VISIBLE else View.GONE
        faceMinimalBadge.visibility = if (themeId == 2) View.VISIBLE else View.GONE
        faceLuxuryBadge.visibility = if (themeId == 3) View.VISIBLE else View.GONE
        faceModernBadge.visibility = if (themeId == 4) View.VISIBLE else View.GONE
        faceVintageBadge.visibility = if (themeId == 5) View.VISIBLE else View.GONE
        faceNeonBadge.visibility = if (themeId == 6) View.VISIBLE else View.GONE

        val goldFace = findViewById<View>(R.id.face_gold_circle)
        goldFace.setBackgroundResource(if (themeId == 1) R.drawable.bg_face_gold_selected else R.drawable.bg_face_gold)

        val minimalFace = findViewById<View>(R.id.face_minimal_circle)
        minimalFace.setBackgroundResource(if (themeId == 2) R.drawable.bg_face_minimal_selected else R.drawable.bg_face_minimal)

        val luxuryFace = findViewById<View>(R.id.face_luxury_circle)
        luxuryFace.setBackgroundResource(if (themeId == 3) R.drawable.bg_face_luxury_selected else R.drawable.bg_face_luxury)

        val modernFace = findViewById<View>(R.id.face_modern_circle)
        modernFace.setBackgroundResource(if (themeId == 4) R.drawable.bg_face_modern_selected else R.drawable.bg_face_modern)

        val vintageFace = findViewById<View>(R.id.face_vintage_circle)
        vintageFace.setBackgroundResource(if (themeId == 5) R.drawable.bg_face_vintage_selected else R.drawable.bg_face_vintage)

        val neonFace = findViewById<View>(R.id.face_neon_circle)
        neonFace.setBackgroundResource(if (themeId == 6) R.drawable.bg_face_neon_selected else R.drawable.bg_face_neon)
    }

    /**
     * Entering copies the zone, theme, sweep and seconds settings from the main clock once, then
     * colors the overlay for that theme. Leaving only hides the overlay. Only the time text color
     * is set here; the fullscreen date keeps its layout color.
     */
    private fun toggleFullscreenMode() {
        isFullscreenMode = !isFullscreenMode
        if (isFullscreenMode) {
            triggerVibration()
            fullscreenClockView.timeZoneId = analogClockView.timeZoneId
            fullscreenClockView.themeType = analogClockView.themeType
            fullscreenClockView.isSmoothSweep = analogClockView.isSmoothSweep
            fullscreenClockView.isShowSeconds = analogClockView.isShowSeconds

            // Match fullscreen background color and time color with current theme
            val themeId = analogClockView.themeType
            // Theme 1 and any unlisted id use the #F8FAFC background. For example, theme 4 gives
            // #0F172A.
            val bgColor = when (themeId) {
                2 -> "#FFFFFF" // Minimal
                3 -> "#090A0F" // Luxury
                6 -> "#090D16" // Neon
                5 -> "#FAF7F2" // Vintage
                4 -> "#0F172A" // Modern
                else -> "#F8FAFC" // Gold
            }
            layoutFullscreenClockContainer.setBackgroundColor(Color.parseColor(bgColor))

            // Themes 1, 2 and 5 fall to the #1E293B default.
            val timeColor = when (themeId) {
                3 -> "#D97706" // Luxury Gold
                4 -> "#06B6D4" // Modern Cyan
                6 -> "#00F2FE" // Neon Cyan
                else -> "#1E293B" // Default text black
            }
            tvFullscreenDigitalTime.setTextColor(Color.parseColor(timeColor))

            layoutFullscreenClockContainer.visibility = View.VISIBLE
            // isFullscreenMode is already true here, so this call fills the fullscreen texts at
            // once instead of waiting up to a second for the next tick.
            updateDigitalClockText() // Update values immediately
        } else {
            triggerVibration()
            layoutFullscreenClockContainer.visibility = View.GONE
        }
    }

    /**
     * Both branches set the same icon and label; only the tints differ, purple for 24-hour and
     * grey for 12-hour. The text refresh at the end makes the new pattern show immediately.
     */
    private fun updateFormatWidgetUI() {
        if (isFormat24h) {
            ivWidgetFormat.setImageResource(R.drawable.ic_clock_format_24)
            ivWidgetFormat.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#7C3AED"))
            tvWidgetFormat.text = "24h\nFormat"
            tvWidgetFormat.setTextColor(Color.parseColor("#7C3AED"))
        } else {
            ivWidgetFormat.setImageResource(R.drawable.ic_clock_format_24)
            ivWidgetFormat.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#94A3B8"))
            tvWidgetFormat.text = "24h\nFormat"
            tvWidgetFormat.setTextColor(Color.parseColor("#64748B"))
        }
        updateDigitalClockText()
    }

    /**
     * Only the tint and label change here. The flag itself is read by triggerVibration.
     */
    private fun updateVibrateWidgetUI() {
        if (isVibrationOn) {
            ivWidgetVibrate.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#7C3AED"))
            tvWidgetVibrate.text = "On\nVibrate"
            tvWidgetVibrate.setTextColor(Color.parseColor("#7C3AED"))
        } else {
            ivWidgetVibrate.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#94A3B8"))
            tvWidgetVibrate.text = "Mute\nVibrate"
            tvWidgetVibrate.setTextColor(Color.parseColor("#64748B"))
        }
    }

    /**
     * A fixed lookup keyed by exact zone id, with no date-based calculation. Every id not listed,
     * including all the add-dialog cities, gets the Dhaka row.
     */
    private fun updateSunriseSunsetData(tzId: String) {
        val data = when (tzId) {
            "Asia/Dhaka" -> Triple("5:18 AM", "6:47 PM", "Dhaka, Bangladesh")
            "Europe/London" -> Triple("5:01 AM", "9:15 PM", "London, UK")
            "America/New_York" -> Triple("5:35 AM", "8:30 PM", "New York, USA")
            "Asia/Tokyo" -> Triple("4:30 AM", "7:00 PM", "Tokyo, Japan")
            "UTC" -> Triple("6:00 AM", "6:00 PM", "UTC Prime Meridian")
            else -> Triple("5:18 AM", "6:47 PM", "Dhaka, Bangladesh")
        }
        tvSunriseTime.text = data.first
        tvSunsetTime.text = data.second
        tvSunriseLocation.text = data.third
    }

    /**
     * Each run reposts itself 1000 ms after it finishes. handler.post queues the first run on the
     * main thread without delay.
     */
    private fun startDigitalClockUpdates() {
        updateTimeRunnable = object : Runnable {
            override fun run() {
                updateDigitalClockText()
                updateWorldClocksText()
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(updateTimeRunnable)
    }

    /**
     * Formatters are rebuilt on every call. Locale.US keeps the AM/PM marker and the day and month
     * names in English.
     */
    private fun updateDigitalClockText() {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise.
        val tz = TimeZone.getTimeZone(analogClockView.timeZoneId)
        val pattern = if (isFormat24h) "HH:mm:ss" else "hh:mm:ss a"
        val timeFormat = SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }
        val dateFormat = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).apply { timeZone = tz }

        // One Date instance feeds every field, so the time and date cannot straddle a tick.
        val now = Date()
        tvDigitalTime.text = timeFormat.format(now)
        tvDateDisplay.text = dateFormat.format(now)
        // displayName is the zone's long name in the default locale, not the raw id.
        tvTimezoneDisplay.text = tz.displayName

        if (isFullscreenMode) {
            tvFullscreenDigitalTime.text = timeFormat.format(now)
            tvFullscreenDate.text = dateFormat.format(now)
        }
    }

    /**
     * Rebuilds the whole row from currentCities on each call, which is why every list change and
     * every zone change calls it.
     */
    private fun populateWorldClocks() {
        layoutWorldClocksContainer.removeAllViews()
        for (i in currentCities.indices) {
            val city = currentCities[i]
            val card = layoutInflater.inflate(R.layout.item_world_clock, layoutWorldClocksContainer, false)
            val ivFlag = card.findViewById<ImageView>(R.id.iv_flag)
            val tvCityName = card.findViewById<TextView>(R.id.tv_city_name)
            val btnDelete = card.findViewById<ImageView>(R.id.btn_delete_city)

            ivFlag.setImageResource(city.flagResId)
            tvCityName.text = city.name

            btnDelete.visibility = if (isWorldClockEditMode) View.VISIBLE else View.GONE
            // Captures the index i of this build. This is correct because the row is rebuilt right
            // after each removal, giving the remaining cards fresh indices.
            btnDelete.setOnClickListener {
                triggerVibration()
                currentCities.removeAt(i)
                populateWorldClocks()
            }

            // Highlight city if currently active in the clock face
            val mCard = card.findViewById<MaterialCardView>(R.id.card_world_root)
            // Exact string match against the clock view's zone. A city shares the highlight with
            // the local chip when its id equals the device zone.
            if (analogClockView.timeZoneId == city.timezoneId) {
                mCard.strokeColor = Color.parseColor("#7C3AED")
                // Converts dp to pixels and truncates. At density 2.0 this gives 3 px, against 2
                // px for the 1 dp unselected stroke.
                mCard.strokeWidth = (1.5f * resources.displayMetrics.density).toInt()
                mCard.setCardBackgroundColor(Color.parseColor("#F5F3FF"))
                tvCityName.setTextColor(Color.parseColor("#7C3AED"))
            } else {
                mCard.strokeColor = Color.parseColor("#F1F5F9")
                mCard.strokeWidth = (1f * resources.displayMetrics.density).toInt()
                mCard.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
                tvCityName.setTextColor(Color.parseColor("#1E293B"))
            }

            card.setOnClickListener {
                if (isWorldClockEditMode) {
                    // In edit mode a card tap reuses the delete handler, so it removes the city.
                    btnDelete.performClick()
                } else {
                    triggerVibration()
                    analogClockView.timeZoneId = city.timezoneId
                    updateSunriseSunsetData(city.timezoneId)
                    updateDigitalClockText()
                    populateWorldClocks() // re-highlight active card

                    // Attempt to match on chip group toggles
                    val chipId = when (city.timezoneId) {
                        // `when` checks branches in order, so the device zone wins. If the device
                        // zone is Europe/London, the local chip is checked rather than the London
                        // chip.
                        TimeZone.getDefault().id -> R.id.chip_tz_local
                        "UTC" -> R.id.chip_tz_utc
                        "Europe/London" -> R.id.chip_tz_london
                        "America/New_York" -> R.id.chip_tz_newyork
                        "Asia/Tokyo" -> R.id.chip_tz_tokyo
                        else -> -1
                    }
                    // check() fires the chip listener, which sets a zone again, reloads the
                    // sunrise data and rebuilds the row. clearCheck() fires it with NO_ID, which
                    // returns early and keeps the card's zone.
                    if (chipId != -1) {
                        chipGroupTz.check(chipId)
                    } else {
                        chipGroupTz.clearCheck()
                    }
                }
            }

            layoutWorldClocksContainer.addView(card)
        }

        // Re-add the '+' icon card at the end
        layoutWorldClocksContainer.addView(cardWorldAdd)

        // Refresh times
        updateWorldClocksText()
    }

    /**
     * World times always use the 12-hour "hh:mm a" pattern, whatever isFormat24h says. A single
     * pair of formatters is reused, with the zone swapped for each city.
     */
    private fun updateWorldClocksText() {
        val now = Date()
        val timeFormat = SimpleDateFormat("hh:mm a", Locale.US)
        val dateFormat = SimpleDateFormat("EEE, MMM d", Locale.US)

        val container = findViewById<LinearLayout>(R.id.layout_world_clocks_container) ?: return
        // The "+" card is always the last child. With 4 cities there are 5 children, so 4 cards
        // are updated. With an empty container the count is -1 and the loop does not run.
        val count = container.childCount - 1 // skip the "+" card
        for (i in 0 until count) {
            val child = container.getChildAt(i)
            // getOrNull skips any child without a matching city instead of throwing.
            val city = currentCities.getOrNull(i) ?: continue
            timeFormat.timeZone = TimeZone.getTimeZone(city.timezoneId)
            dateFormat.timeZone = TimeZone.getTimeZone(city.timezoneId)

            val tvTime = child.findViewById<TextView>(R.id.tv_time)
            val tvDate = child.findViewById<TextView>(R.id.tv_date)
            tvTime?.text = timeFormat.format(now)
            tvDate?.text = dateFormat.format(now)
        }
    }

    /**
     * Ids outside 1 to 6 match no branch, so the current colors and label stay as they are. The
     * time zone line keeps its layout color for every theme.
     */
    private fun updateActivityThemeColors(themeId: Int) {
        when (themeId) {
            1 -> { // Gold
                rootLayout.setBackgroundColor(Color.parseColor("#F8FAFC"))
                tvDigitalTime.setTextColor(Color.parseColor("#1E293B"))
                tvDateDisplay.setTextColor(Color.parseColor("#64748B"))
                tvWidgetTheme.text = "Gold\nTheme"
            }
            2 -> { // Minimal
                rootLayout.setBackgroundColor(Color.parseColor("#FFFFFF"))
                tvDigitalTime.setTextColor(Color.parseColor("#1E293B"))
                tvDateDisplay.setTextColor(Color.parseColor("#64748B"))
                tvWidgetTheme.text = "Minimal\nTheme"
            }
            3 -> { // Luxury
                rootLayout.setBackgroundColor(Color.parseColor("#090A0F"))
                tvDigitalTime.setTextColor(Color.parseColor("#D97706")) // Gold
                tvDateDisplay.setTextColor(Color.parseColor("#B45309"))
                tvWidgetTheme.text = "Luxury\nTheme"
            }
            4 -> { // Modern
                rootLayout.setBackgroundColor(Color.parseColor("#0F172A"))
                tvDigitalTime.setTextColor(Color.parseColor("#06B6D4")) // Cyan
                tvDateDisplay.setTextColor(Color.parseColor("#475569"))
                tvWidgetTheme.text = "Modern\nTheme"
            }
            5 -> { // Vintage
                rootLayout.setBackgroundColor(Color.parseColor("#FAF7F2")) // cream
                tvDigitalTime.setTextColor(Color.parseColor("#1E293B"))
                tvDateDisplay.setTextColor(Color.parseColor("#78350F")) // brownish
                tvWidgetTheme.text = "Vintage\nTheme"
            }
            6 -> { // Neon
                rootLayout.setBackgroundColor(Color.parseColor("#090D16"))
                tvDigitalTime.setTextColor(Color.parseColor("#00F2FE")) // Neon Cyan
                tvDateDisplay.setTextColor(Color.parseColor("#F355FF")) // Purple
                tvWidgetTheme.text = "Neon\nTheme"
            }
        }
    }

    /**
     * Sends a 30 ms pulse. On API 26 and above it goes through VibrationEffect at default
     * amplitude, and devices without a vibrator get nothing. The service is fetched on each call.
     */
    private fun triggerVibration() {
        if (!isVibrationOn) return
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(30L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(30L)
            }
        }
    }

    /**
     * Removing the runnable stops it from reposting itself after the activity is gone. Otherwise
     * it would keep touching this activity's views every second.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(updateTimeRunnable)
    }
}
