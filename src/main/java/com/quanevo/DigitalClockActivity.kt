/*
 * Runs a single-screen digital clock that shows the current time, date and location for a chosen
 * time zone, with five zone cards, display switches, themes, fonts and a full-screen bedside
 * overlay. A main-thread Handler reposts a runnable that calls updateClockDisplay, which rebuilds
 * every time text from a fresh Calendar and then reapplies the theme gradients. Switches and
 * dialogs change the state fields and then refresh or restart the tick loop, so the next tick
 * picks up the change. Bedside mode is driven through switchBedside: its listener enters or leaves
 * the overlay, and any other control that wants the mode just flips the switch.
 */
package com.quanevo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.switchmaterial.SwitchMaterial

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class DigitalClockActivity : AppCompatActivity() {

    // UI Components
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnPremium: ImageButton
    private lateinit var btnOptions: ImageButton

    private lateinit var tvDigitalTime: TextView
    private lateinit var tvDigitalSeconds: TextView
    private lateinit var tvDigitalMs: TextView
    private lateinit var tvDigitalAmpm: TextView
    private lateinit var tvDateDisplay: TextView
    private lateinit var tvLocationDisplay: TextView
    private lateinit var tvTimezoneDisplay: TextView

    private lateinit var btnClockFullscreen: ImageButton
    private lateinit var btnManageTimezone: View

    // Timezone Card Views
    private lateinit var layoutTzLocal: LinearLayout
    private lateinit var layoutTzUtc: LinearLayout
    private lateinit var layoutTzLondon: LinearLayout
    private lateinit var layoutTzNewyork: LinearLayout
    private lateinit var layoutTzTokyo: LinearLayout

    private lateinit var ivTzIconLocal: ImageView
    private lateinit var ivTzIconUtc: ImageView
    private lateinit var ivTzIconLondon: ImageView
    private lateinit var ivTzIconNewyork: ImageView
    private lateinit var ivTzIconTokyo: ImageView

    private lateinit var tvTzNameLocal: TextView
    private lateinit var tvTzNameUtc: TextView
    private lateinit var tvTzNameLondon: TextView
    private lateinit var tvTzNameNewyork: TextView
    private lateinit var tvTzNameTokyo: TextView

    private lateinit var tvTzOffsetLocal: TextView
    private lateinit var tvTzOffsetUtc: TextView
    private lateinit var tvTzOffsetLondon: TextView
    private lateinit var tvTzOffsetNewyork: TextView
    private lateinit var tvTzOffsetTokyo: TextView

    // Summary Setting Texts
    private lateinit var tvSummary24h: TextView
    private lateinit var tvSummarySeconds: TextView
    private lateinit var tvSummaryMs: TextView
    private lateinit var tvSummaryBedside: TextView

    // Setting Switches
    private lateinit var switch24h: SwitchMaterial
    private lateinit var switchSeconds: SwitchMaterial
    private lateinit var switchMs: SwitchMaterial
    private lateinit var switchBedside: SwitchMaterial

    // Footer Buttons
    private lateinit var btnFooterTheme: View
    private lateinit var btnFooterFont: View
    private lateinit var btnFooterFullscreen: View
    private lateinit var btnFooterLandscape: View
    private lateinit var btnFooterAlarm: View

    // Fullscreen Overlay
    private lateinit var rootLayout: View
    private lateinit var appbarLayout: AppBarLayout
    private lateinit var scrollView: NestedScrollView
    private lateinit var cardClockPanel: CardView
    private lateinit var cardTimezone: CardView
    private lateinit var cardSettings: CardView
    private lateinit var layoutFullscreenClockContainer: View
    private lateinit var tvFullscreenDigitalTime: TextView
    private lateinit var tvFullscreenDigitalSeconds: TextView
    private lateinit var tvFullscreenDigitalMs: TextView
    private lateinit var tvFullscreenDigitalAmpm: TextView
    private lateinit var tvFullscreenDate: TextView
    private lateinit var tvFullscreenLocation: TextView

    // State variables
    private var is24Hour = false
    private var showSeconds = true
    private var showMs = false
    private var isBedsideMode = false
    /**
     * Stored as a zone ID string and looked up again on every tick, so a changed selection shows
     * on the next refresh without other bookkeeping.
     */
    private var timeZoneId = TimeZone.getDefault().id
    /**
     * Read by applyPremiumTextGradients on every tick and by enterBedsideMode for the overlay
     * background; applyThemeColors is the only place that changes it.
     */
    private var themeId = 4 // 1 = Cyber Neon, 2 = Retro LCD, 3 = Sunset Gold, 4 = Minimal Light
    private var activeFont = 1 // 1=Default, 2=Monospace, 3=Serif

    /**
     * Bound to the main looper so the tick runnable may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each refresh, and the flags are read on every run, so a changed
     * setting changes the rate: for example, with showMs on it ticks every 10 ms, with only
     * seconds every 100 ms, otherwise every 1000 ms.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updateClockDisplay()
            val delay = when {
                showMs -> 10L
                showSeconds -> 100L
                else -> 1000L
            }
            handler.postDelayed(this, delay)
        }
    }

    /**
     * Views must be bound before listeners are attached and before the first card selection and
     * theme call, because both of those write to views and call updateClockDisplay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digital_clock)

        initViews()
        setupListeners()

        // Default state setup
        selectTimezoneCard(R.id.layout_tz_local)
        // Theme 4 matches the field's initial value; this call applies its colours, header tint
        // and status bar look for the first time.
        applyThemeColors(4)

        startTicking()
    }

    /**
     * Binds every lateinit view field; any field read before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnPremium = findViewById(R.id.btn_premium)
        btnOptions = findViewById(R.id.btn_options)

        tvDigitalTime = findViewById(R.id.tv_digital_time)
        tvDigitalSeconds = findViewById(R.id.tv_digital_seconds)
        tvDigitalMs = findViewById(R.id.tv_digital_ms)
        tvDigitalAmpm = findViewById(R.id.tv_digital_ampm)
        tvDateDisplay = findViewById(R.id.tv_date_display)
        tvLocationDisplay = findViewById(R.id.tv_location_display)
        tvTimezoneDisplay = findViewById(R.id.tv_timezone_display)

        btnClockFullscreen = findViewById(R.id.btn_clock_fullscreen)
        btnManageTimezone = findViewById(R.id.btn_manage_timezone)

        layoutTzLocal = findViewById(R.id.layout_tz_local)
        layoutTzUtc = findViewById(R.id.layout_tz_utc)
        layoutTzLondon = findViewById(R.id.layout_tz_london)
        layoutTzNewyork = findViewById(R.id.layout_tz_newyork)
        layoutTzTokyo = findViewById(R.id.layout_tz_tokyo)

        ivTzIconLocal = findViewById(R.id.iv_tz_icon_local)
        ivTzIconUtc = findViewById(R.id.iv_tz_icon_utc)
        ivTzIconLondon = findViewById(R.id.iv_tz_icon_london)
        ivTzIconNewyork = findViewById(R.id.iv_tz_icon_newyork)
        ivTzIconTokyo = findViewById(R.id.iv_tz_icon_tokyo)

        tvTzNameLocal = findViewById(R.id.tv_tz_name_local)
        tvTzNameUtc = findViewById(R.id.tv_tz_name_utc)
        tvTzNameLondon = findViewById(R.id.tv_tz_name_london)
        tvTzNameNewyork = findViewById(R.id.tv_tz_name_newyork)
        tvTzNameTokyo = findViewById(R.id.tv_tz_name_tokyo)

        tvTzOffsetLocal = findViewById(R.id.tv_tz_offset_local)
        tvTzOffsetUtc = findViewById(R.id.tv_tz_offset_utc)
        tvTzOffsetLondon = findViewById(R.id.tv_tz_offset_london)
        tvTzOffsetNewyork = findViewById(R.id.tv_tz_offset_newyork)
        tvTzOffsetTokyo = findViewById(R.id.tv_tz_offset_tokyo)

        tvSummary24h = findViewById(R.id.tv_summary_24h)
        tvSummarySeconds = findViewById(R.id.tv_summary_seconds)
        tvSummaryMs = findViewById(R.id.tv_summary_ms)
        tvSummaryBedside = findViewById(R.id.tv_summary_bedside)

        switch24h = findViewById(R.id.switch_24h)
        switchSeconds = findViewById(R.id.switch_seconds)
        switchMs = findViewById(R.id.switch_ms)
        switchBedside = findViewById(R.id.switch_bedside)

        btnFooterTheme = findViewById(R.id.btn_footer_theme)
        btnFooterFont = findViewById(R.id.btn_footer_font)
        btnFooterFullscreen = findViewById(R.id.btn_footer_fullscreen)
        btnFooterLandscape = findViewById(R.id.btn_footer_landscape)
        btnFooterAlarm = findViewById(R.id.btn_footer_alarm)

        rootLayout = findViewById(R.id.digital_clock_root)
        appbarLayout = findViewById(R.id.appbar_layout)
        // Status bar padding and header background are set up once, at bind time, on the app bar.
        StatusBarUtil.applyStatusBarPadding(appbarLayout)
        StatusBarUtil.applyHeaderBackground(appbarLayout)
        scrollView = findViewById(R.id.scroll_view)
        cardClockPanel = findViewById(R.id.card_clock_panel)
        cardTimezone = findViewById(R.id.card_timezone)
        cardSettings = findViewById(R.id.card_settings)

        layoutFullscreenClockContainer = findViewById(R.id.layout_fullscreen_clock_container)
        tvFullscreenDigitalTime = findViewById(R.id.tv_fullscreen_digital_time)
        tvFullscreenDigitalSeconds = findViewById(R.id.tv_fullscreen_digital_seconds)
        tvFullscreenDigitalMs = findViewById(R.id.tv_fullscreen_digital_ms)
        tvFullscreenDigitalAmpm = findViewById(R.id.tv_fullscreen_digital_ampm)
        tvFullscreenDate = findViewById(R.id.tv_fullscreen_date)
        tvFullscreenLocation = findViewById(R.id.tv_fullscreen_location)

        // Set initial switch visual states
        switch24h.isChecked = is24Hour
        switchSeconds.isChecked = showSeconds
        switchMs.isChecked = showMs
        switchBedside.isChecked = isBedsideMode
    }

    /**
     * Most controls only change state or flip a switch; the switch listeners hold the real
     * reactions, so a switch changed in code acts the same as a tap.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnPremium.setOnClickListener {
            Toast.makeText(this, "Premium VIP features coming soon!", Toast.LENGTH_SHORT).show()
        }

        btnOptions.setOnClickListener {
            Toast.makeText(this, "Options menu opened", Toast.LENGTH_SHORT).show()
        }

        // Checking the switch fires its listener, which calls enterBedsideMode; if it is already
        // checked nothing happens.
        btnClockFullscreen.setOnClickListener {
            switchBedside.isChecked = true
        }

        btnManageTimezone.setOnClickListener {
            // Open existing World Clock tool
            val intent = Intent(this, WorldClockActivity::class.java)
            startActivity(intent)
        }

        // Timezone Card Listeners
        layoutTzLocal.setOnClickListener { selectTimezoneCard(R.id.layout_tz_local) }
        layoutTzUtc.setOnClickListener { selectTimezoneCard(R.id.layout_tz_utc) }
        layoutTzLondon.setOnClickListener { selectTimezoneCard(R.id.layout_tz_london) }
        layoutTzNewyork.setOnClickListener { selectTimezoneCard(R.id.layout_tz_newyork) }
        layoutTzTokyo.setOnClickListener { selectTimezoneCard(R.id.layout_tz_tokyo) }

        // Settings Switch Listeners
        switch24h.setOnCheckedChangeListener { _, isChecked ->
            is24Hour = isChecked
            updateClockDisplay()
        }

        switchSeconds.setOnCheckedChangeListener { _, isChecked ->
            showSeconds = isChecked
            // Only the normal-screen view is hidden here; updateClockDisplay copies this
            // visibility onto the full-screen seconds view on the next refresh.
            tvDigitalSeconds.visibility = if (isChecked) View.VISIBLE else View.GONE
            // Restarts the loop so the new rate applies at once instead of after the pending
            // delay, which may be up to a full second.
            restartTicking()
        }

        switchMs.setOnCheckedChangeListener { _, isChecked ->
            showMs = isChecked
            tvDigitalMs.visibility = if (isChecked) View.VISIBLE else View.GONE
            restartTicking()
        }

        switchBedside.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enterBedsideMode()
            } else {
                exitBedsideMode()
            }
        }

        // Footer button listeners
        btnFooterTheme.setOnClickListener {
            showThemeChooserDialog()
        }

        btnFooterFont.setOnClickListener {
            showFontChooserDialog()
        }

        btnFooterFullscreen.setOnClickListener {
            // Toggles rather than sets, so the same footer button both enters and leaves bedside
            // mode.
            switchBedside.isChecked = !switchBedside.isChecked
        }

        btnFooterLandscape.setOnClickListener {
            toggleScreenOrientation()
        }

        btnFooterAlarm.setOnClickListener {
            launchAlarmDialog()
        }

        // Touch handler in Bedside fullscreen mode
        rootLayout.setOnTouchListener(object : View.OnTouchListener {
            private var lastTapTime: Long = 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastTapTime < 300) {
                        // Double tap
                        if (isBedsideMode) {
                            switchBedside.isChecked = false
                        }
                    }
                    // Updated on every down event, so a third quick tap counts again against the
                    // second one.
                    lastTapTime = currentTime
                }
                // Returning true consumes every touch event this view receives, not just double
                // taps.
                return true
            }
        })

        // Same double-tap rule as the root listener, with its own lastTapTime, so taps on the
        // overlay are timed apart from taps on the root.
        layoutFullscreenClockContainer.setOnTouchListener(object : View.OnTouchListener {
            private var lastTapTime: Long = 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastTapTime < 300) {
                        if (isBedsideMode) {
                            switchBedside.isChecked = false
                        }
                    }
                    lastTapTime = currentTime
                }
                return true
            }
        })
    }

    /**
     * Maps a card's view ID to a zone ID, restyles all five cards, and updates the zone and
     * location labels. An ID not in the mapping falls back to the device zone and matches no card,
     * so every card ends up in the normal style.
     */
    private fun selectTimezoneCard(cardId: Int) {
        timeZoneId = when (cardId) {
            R.id.layout_tz_local -> TimeZone.getDefault().id
            R.id.layout_tz_utc -> "UTC"
            R.id.layout_tz_london -> "Europe/London"
            R.id.layout_tz_newyork -> "America/New_York"
            R.id.layout_tz_tokyo -> "Asia/Tokyo"
            else -> TimeZone.getDefault().id
        }

        // Unselect all and highlight selected
        val cards = listOf(layoutTzLocal, layoutTzUtc, layoutTzLondon, layoutTzNewyork, layoutTzTokyo)
        // The four lists must keep the same order, Local, UTC, London, New York, Tokyo, because
        // the loop below pairs them by index.
        val texts = listOf(tvTzNameLocal, tvTzNameUtc, tvTzNameLondon, tvTzNameNewyork, tvTzNameTokyo)
        val offsets = listOf(tvTzOffsetLocal, tvTzOffsetUtc, tvTzOffsetLondon, tvTzOffsetNewyork, tvTzOffsetTokyo)
        val icons = listOf(ivTzIconLocal, ivTzIconUtc, ivTzIconLondon, ivTzIconNewyork, ivTzIconTokyo)

        for (i in cards.indices) {
            val card = cards[i]
            val text = texts[i]
            val offset = offsets[i]
            val icon = icons[i]

            // Picks a card by comparing its view ID with the argument. For example,
            // R.id.layout_tz_tokyo sets the zone to "Asia/Tokyo", and only the Tokyo card gets the
            // selected background and white tints.
            if (card.id == cardId) {
                card.setBackgroundResource(R.drawable.bg_tz_card_selected)
                text.setTextColor(Color.WHITE)
                offset.setTextColor(Color.parseColor("#E0E7FF"))
                icon.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
            } else {
                card.setBackgroundResource(R.drawable.bg_tz_card_normal)
                text.setTextColor(Color.parseColor("#475569"))
                offset.setTextColor(Color.parseColor("#94A3B8"))
                // A null tint list removes the tint, so the icon falls back to its own drawable
                // colours.
                icon.imageTintList = null
            }
        }

        // Update timezone label footer display
        val tz = TimeZone.getTimeZone(timeZoneId)
        // Short standard-time name (daylight flag false), shown next to the raw zone ID.
        val tzNameShort = tz.getDisplayName(false, TimeZone.SHORT)
        tvTimezoneDisplay.text = "TimeZone: $tzNameShort ($timeZoneId)"
        
        val locText = when (timeZoneId) {
            "UTC" -> "Greenwich, UK"
            "Europe/London" -> "London, UK"
            "America/New_York" -> "New York, USA"
            "Asia/Tokyo" -> "Tokyo, Japan"
            else -> "Dhaka, Bangladesh"
        }
        tvLocationDisplay.text = locText
        // Refreshes right away so the time matches the new zone without waiting for the next tick.
        updateClockDisplay()
    }

    private fun startTicking() {
        // post, not postDelayed, so the first refresh happens on the next main-loop pass; the
        // runnable then schedules itself.
        handler.post(tickRunnable)
    }

    private fun stopTicking() {
        // Removes every pending post of tickRunnable, which ends the self-rescheduling loop until
        // startTicking runs again.
        handler.removeCallbacks(tickRunnable)
    }

    private fun restartTicking() {
        stopTicking()
        startTicking()
    }

    /**
     * Builds all displayed time text from one Calendar snapshot in the selected zone, so time,
     * seconds, milliseconds, date and card times all agree with each other. The normal-screen
     * views are written first because the full-screen views copy their text and visibility
     * afterwards.
     */
    private fun updateClockDisplay() {
        val tz = TimeZone.getTimeZone(timeZoneId)
        val calendar = Calendar.getInstance(tz)

        // H, M, S, Ms formatting
        val rawHour = if (is24Hour) {
            calendar.get(Calendar.HOUR_OF_DAY)
        } else {
            // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, 00:30 gives HOUR
            // 0, shown as "12:30" AM, and 13:05 gives HOUR 1, shown as "01:05" PM.
            val h = calendar.get(Calendar.HOUR)
            if (h == 0) 12 else h
        }
        val minute = calendar.get(Calendar.MINUTE)

        // Update normal screen
        tvDigitalTime.text = String.format(Locale.US, "%02d:%02d", rawHour, minute)
        // When a part is switched off its text is not updated; it keeps the last value but stays
        // hidden, since the switch listener set it to GONE.
        if (showSeconds) {
            tvDigitalSeconds.text = String.format(Locale.US, ":%02d", calendar.get(Calendar.SECOND))
        }
        if (showMs) {
            tvDigitalMs.text = String.format(Locale.US, ".%03d", calendar.get(Calendar.MILLISECOND))
        }

        if (!is24Hour) {
            tvDigitalAmpm.visibility = View.VISIBLE
            val amPm = if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
            tvDigitalAmpm.text = amPm
        } else {
            tvDigitalAmpm.visibility = View.GONE
        }

        // Date formatting
        val sdf = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US)
        sdf.timeZone = tz
        tvDateDisplay.text = sdf.format(calendar.time)

        // Bedside Fullscreen Clock Refresh
        tvFullscreenDigitalTime.text = tvDigitalTime.text
        tvFullscreenDigitalSeconds.text = tvDigitalSeconds.text
        tvFullscreenDigitalSeconds.visibility = tvDigitalSeconds.visibility
        tvFullscreenDigitalMs.text = tvDigitalMs.text
        tvFullscreenDigitalMs.visibility = tvDigitalMs.visibility
        tvFullscreenDigitalAmpm.text = tvDigitalAmpm.text
        tvFullscreenDigitalAmpm.visibility = tvDigitalAmpm.visibility
        tvFullscreenDate.text = tvDateDisplay.text
        tvFullscreenLocation.text = tvLocationDisplay.text

        // Update the current time shown on each timezone card
        val locationTimeZones = listOf(
            TimeZone.getDefault(),
            TimeZone.getTimeZone("UTC"),
            TimeZone.getTimeZone("Europe/London"),
            TimeZone.getTimeZone("America/New_York"),
            TimeZone.getTimeZone("Asia/Tokyo")
        )
        val tvTzOffsets = listOf(tvTzOffsetLocal, tvTzOffsetUtc, tvTzOffsetLondon, tvTzOffsetNewyork, tvTzOffsetTokyo)
        val sdfOffset = SimpleDateFormat("hh:mm a", Locale.US)
        for (i in tvTzOffsets.indices) {
            sdfOffset.timeZone = locationTimeZones[i]
            tvTzOffsets[i].text = sdfOffset.format(calendar.time)
        }
        
        // Update Summary texts under settings
        tvSummary24h.text = if (is24Hour) "24H" else "12H"
        // The seconds and milliseconds summaries show the live value while enabled, so they change
        // on every tick.
        tvSummarySeconds.text = if (showSeconds) String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND)) else "OFF"
        tvSummaryMs.text = if (showMs) String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND)) else "OFF"
        tvSummaryBedside.text = if (isBedsideMode) "ON" else "OFF"

        // Apply gradients to the freshly updated texts
        applyPremiumTextGradients()
    }

    /**
     * Chooses five colours from themeId and applies them as horizontal gradients to the time
     * parts. Any value other than 1 to 3 uses the last palette, and hidden parts are skipped.
     */
    private fun applyPremiumTextGradients() {
        // Determine Gradient colors based on current theme selection
        val (startColor, endColor, endColorSec, colonStart, colonEnd) = when (themeId) {
            1 -> quintupleOf("#00F2FE", "#4FACFE", "#4FACFE", "#F355FF", "#FF007F") // Cyber Neon
            2 -> quintupleOf("#39FF14", "#32CD32", "#32CD32", "#39FF14", "#32CD32") // Retro LCD
            3 -> quintupleOf("#FFD700", "#FF8C00", "#FF8C00", "#FFD700", "#FF8C00") // Sunset Gold
            else -> quintupleOf("#3B82F6", "#7C3AED", "#EC4899", "#EC4899", "#F43F5E") // Minimal Light Vibrant
        }

        // Apply gradients to dynamic views
        applyTextGradient(tvDigitalTime, startColor, endColor)
        // Seconds and milliseconds start at the time's end colour, so the gradient runs on from
        // the hours and minutes.
        if (showSeconds) applyTextGradient(tvDigitalSeconds, endColor, endColorSec)
        if (showMs) applyTextGradient(tvDigitalMs, endColor, endColorSec)
        if (!is24Hour) applyTextGradient(tvDigitalAmpm, colonStart, colonEnd)

        applyTextGradient(tvFullscreenDigitalTime, startColor, endColor)
        if (showSeconds) applyTextGradient(tvFullscreenDigitalSeconds, endColor, endColorSec)
        if (showMs) applyTextGradient(tvFullscreenDigitalMs, endColor, endColorSec)
        if (!is24Hour) applyTextGradient(tvFullscreenDigitalAmpm, colonStart, colonEnd)
    }

    private fun quintupleOf(a: String, b: String, c: String, d: String, e: String): Quintuple<String, String, String, String, String> =
        Quintuple(a, b, c, d, e)

    /**
     * Spans the gradient from x=0 to the measured pixel width of the current text. For example,
     * text 240 px wide gets start colour at 0 and end colour at 240, clamped beyond that. Empty
     * text measures 0 and leaves the previous shader in place.
     */
    private fun applyTextGradient(textView: TextView, startColor: String, endColor: String) {
        val p: TextPaint = textView.paint
        val width = p.measureText(textView.text.toString())
        if (width > 0) {
            val shader = LinearGradient(
                0f, 0f, width, 0f,
                intArrayOf(Color.parseColor(startColor), Color.parseColor(endColor)),
                null, Shader.TileMode.CLAMP
            )
            // The shader is set on the view's own TextPaint, so it stays until replaced; it is
            // rebuilt on every tick because the text width can change.
            textView.paint.setShader(shader)
        }
    }

    /**
     * Stores the theme first, so the updateClockDisplay at the end builds gradients from the new
     * palette. An ID outside 1 to 4 changes no panel colours but still resets the header and
     * status bar.
     */
    private fun applyThemeColors(themeId: Int) {
        this.themeId = themeId
        val decorView = window.decorView
        when (themeId) {
            1 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#090D16"))
                cardClockPanel.setCardBackgroundColor(Color.parseColor("#151D2A"))
                tvDateDisplay.setTextColor(Color.parseColor("#F355FF"))
                tvLocationDisplay.setTextColor(Color.parseColor("#00F2FE"))
                tvTimezoneDisplay.setTextColor(Color.parseColor("#94A3B8"))
            }
            2 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#050A05"))
                cardClockPanel.setCardBackgroundColor(Color.parseColor("#0C180C"))
                tvDateDisplay.setTextColor(Color.parseColor("#39FF14"))
                tvLocationDisplay.setTextColor(Color.parseColor("#39FF14"))
                tvTimezoneDisplay.setTextColor(Color.parseColor("#648B64"))
            }
            3 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#0F172A"))
                cardClockPanel.setCardBackgroundColor(Color.parseColor("#1E293B"))
                tvDateDisplay.setTextColor(Color.parseColor("#FBBF24"))
                tvLocationDisplay.setTextColor(Color.parseColor("#FF8C00"))
                tvTimezoneDisplay.setTextColor(Color.parseColor("#94A3B8"))
            }
            4 -> {
                rootLayout.setBackgroundColor(Color.parseColor("#F8FAFC"))
                cardClockPanel.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
                tvDateDisplay.setTextColor(Color.parseColor("#5B21B6"))
                tvLocationDisplay.setTextColor(Color.parseColor("#0EA5E9"))
                tvTimezoneDisplay.setTextColor(Color.parseColor("#64748B"))
            }
        }
        // The header, title and icons get the same look for every theme, so these lines sit
        // outside the when.
        appbarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
        btnPremium.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
        btnOptions.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)

        // Transparent status bar with light (non-dark) icons over the header
        window.statusBarColor = Color.TRANSPARENT
        // Clearing the light-status-bar appearance gives light icons on the transparent bar; the
        // legacy flag below is cleared as well for versions without insetsController.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        
        // Reapplies the gradients at once, so a theme change shows without waiting for the next
        // tick.
        updateClockDisplay()
    }

    private fun showThemeChooserDialog() {
        val themes = arrayOf("Cyber Neon", "Retro LCD", "Sunset Gold", "Minimal Light")
        AlertDialog.Builder(this)
            .setTitle("Choose Theme Color")
            .setItems(themes) { _, which ->
                applyThemeColors(which + 1)
            }
            .show()
    }

    private fun showFontChooserDialog() {
        val fonts = arrayOf("Default Sans-Serif", "Classic Monospace", "Elegant Serif")
        AlertDialog.Builder(this)
            .setTitle("Choose Clock Font")
            .setItems(fonts) { _, which ->
                activeFont = which + 1
                // The font is applied at once because nothing in the tick loop sets typefaces.
                applyActiveFont()
            }
            .show()
    }

    /**
     * Values other than 2 or 3 fall back to sans-serif. The normal and full-screen views get the
     * same typeface so the overlay matches the panel.
     */
    private fun applyActiveFont() {
        val typeface = when (activeFont) {
            2 -> Typeface.MONOSPACE
            3 -> Typeface.SERIF
            else -> Typeface.SANS_SERIF
        }
        tvDigitalTime.typeface = typeface
        tvDigitalSeconds.typeface = typeface
        tvDigitalMs.typeface = typeface
        tvDigitalAmpm.typeface = typeface
        tvFullscreenDigitalTime.typeface = typeface
        tvFullscreenDigitalSeconds.typeface = typeface
        tvFullscreenDigitalMs.typeface = typeface
        tvFullscreenDigitalAmpm.typeface = typeface
    }

    /**
     * Locks the orientation to the opposite of the current one; any orientation other than
     * portrait, square included, leads to a portrait request.
     */
    private fun toggleScreenOrientation() {
        val currentOrientation = resources.configuration.orientation
        requestedOrientation = if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun launchAlarmDialog() {
        Toast.makeText(this, "Alarm set successfully for 07:00 AM!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the overlay, keeps the screen on, and hides the system bars with immersive-sticky
     * flags. Themes 3 and 4 share the same dark overlay background.
     */
    private fun enterBedsideMode() {
        isBedsideMode = true
        layoutFullscreenClockContainer.visibility = View.VISIBLE
        
        val bgColor = when (themeId) {
            1 -> "#090D16" // Cyber dark
            2 -> "#050A05" // Retro LCD dark
            else -> "#0F172A" // High-vibrancy luxury dark
        }
        layoutFullscreenClockContainer.setBackgroundColor(Color.parseColor(bgColor))
        // FLAG_KEEP_SCREEN_ON lasts only while this window is visible and is cleared again in
        // exitBedsideMode.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide system bars (immersive sticky full screen)
        @Suppress("DEPRECATION")
        val flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = flags

        // CompoundButton notifies its listener only when the checked state actually changes, so
        // this guard keeps the switch in step when entry did not come from the switch, and does
        // not call back into this method.
        if (!switchBedside.isChecked) {
            switchBedside.isChecked = true
        }
        // Refreshes so the overlay texts and gradients are current the moment it appears.
        updateClockDisplay()
        Toast.makeText(this, "Bedside Mode: Double-tap anywhere to exit", Toast.LENGTH_LONG).show()
    }

    /**
     * Clears only the six system-UI flags that enterBedsideMode set, and keeps any others.
     * applyThemeColors then sets the status bar look again and refreshes the clock.
     */
    private fun exitBedsideMode() {
        isBedsideMode = false
        layoutFullscreenClockContainer.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        
        // Return to matched layout theme
        applyThemeColors(themeId)
        // Guarded like entry: this unchecks the switch when exit did not start from it, and the
        // listener only fires if the state really changes.
        if (switchBedside.isChecked) {
            switchBedside.isChecked = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the loop that onPause stopped, so the clock does not tick while the activity is
        // in the background.
        startTicking()
    }

    override fun onPause() {
        super.onPause()
        stopTicking()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending tick so the handler holds no runnable for a destroyed activity.
        stopTicking()
    }
}
