/*
 * Runs a love compatibility test from two names and two birth dates on one screen that switches
 * among three cards: inputs, a timed scanning animation and results. The date pickers fill two
 * Calendar fields and show each person's western sign and Chinese animal at once. The calculate
 * button checks that both names and both dates are present before it starts the scan. The scan
 * posts timed status texts and a repeating pulse on a main-thread Handler, then
 * concludeCalculations derives four sub-scores from a name hash and the dates, averages them and
 * animates the result bars. Share and try-again read or clear the same fields, and header styling
 * plus the stored theme id are applied when the activity is created.
 */
package com.quanevo

import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LoveTestActivity : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView

    // Inputs Card
    private lateinit var cardInputs: CardView
    private lateinit var etYourName: EditText
    private lateinit var etPartnerName: EditText
    private lateinit var tvYourDob: TextView
    private lateinit var tvYourZodiacComputed: TextView
    private lateinit var tvPartnerDob: TextView
    private lateinit var tvPartnerZodiacComputed: TextView
    private lateinit var btnCalculate: MaterialButton

    // Scanning Card
    private lateinit var cardScanning: CardView
    private lateinit var ivPulsingHeart: ImageView
    private lateinit var pbScanning: ProgressBar
    private lateinit var tvScanningStatus: TextView

    // Results Card
    private lateinit var cardResults: CardView
    private lateinit var pbScoreRing: ProgressBar
    private lateinit var tvScorePercentage: TextView
    private lateinit var tvLoveStatus: TextView
    private lateinit var tvLoveAnalysis: TextView

    private lateinit var btnShare: MaterialButton
    private lateinit var btnTryAgain: MaterialButton

    private lateinit var tvMatchZodiac: TextView
    private lateinit var tvMatchChinese: TextView
    private lateinit var tvRomanticVal: TextView
    private lateinit var pbRomantic: ProgressBar
    private lateinit var tvTrustVal: TextView
    private lateinit var pbTrust: ProgressBar
    private lateinit var tvCommVal: TextView
    private lateinit var pbComm: ProgressBar
    private lateinit var tvStabilityVal: TextView
    private lateinit var pbStability: ProgressBar

    private lateinit var prefs: SharedPreferences
    /**
     * Loaded from preferences in onCreate with 1 as the default; getAccentColor switches on it,
     * and applyThemeColors overwrites it and saves it back.
     */
    private var activeThemeId = 1 // Default theme

    /**
     * Bound to the main looper, so every posted status update, pulse step and conclusion runs on
     * the UI thread, where views may be touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each stays null until its date picker returns a date, and resetTest sets both back to null;
     * the calculate guard relies on this to block the scan until both dates are chosen.
     */
    private var yourCal: Calendar? = null
    private var partnerCal: Calendar? = null
    /**
     * Hold the last computed result so shareLoveScore can build its text after
     * concludeCalculations has run; loveRating is empty before the first result.
     */
    private var scoreValue = 0
    private var loveRating = ""

    /**
     * Copied from the text fields, trimmed, only when calculate is pressed, so later edits to the
     * fields do not change a shown or shared result.
     */
    private var yourNameVal = ""
    private var partnerNameVal = ""

    /**
     * Preference file and key under which the theme id is read in onCreate and written in
     * applyThemeColors.
     */
    companion object {
        private const val PREFS_NAME = "love_test_prefs"
        private const val KEY_THEME = "love_test_theme"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_love_test)

        // prefs must be assigned before applyThemeColors runs, because that method writes the
        // theme id back through it.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // Views are bound before listeners are attached and colors are applied, since both later
        // calls use these lateinit fields.
        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.love_test_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        cardInputs = findViewById(R.id.card_inputs)
        etYourName = findViewById(R.id.et_your_name)
        etPartnerName = findViewById(R.id.et_partner_name)
        tvYourDob = findViewById(R.id.tv_your_dob)
        tvYourZodiacComputed = findViewById(R.id.tv_your_zodiac_computed)
        tvPartnerDob = findViewById(R.id.tv_partner_dob)
        tvPartnerZodiacComputed = findViewById(R.id.tv_partner_zodiac_computed)
        btnCalculate = findViewById(R.id.btn_calculate)

        cardScanning = findViewById(R.id.card_scanning)
        ivPulsingHeart = findViewById(R.id.iv_pulsing_heart)
        pbScanning = findViewById(R.id.pb_scanning)
        tvScanningStatus = findViewById(R.id.tv_scanning_status)

        cardResults = findViewById(R.id.card_results)
        pbScoreRing = findViewById(R.id.pb_score_ring)
        tvScorePercentage = findViewById(R.id.tv_score_percentage)
        tvLoveStatus = findViewById(R.id.tv_love_status)
        tvLoveAnalysis = findViewById(R.id.tv_love_analysis)
        btnShare = findViewById(R.id.btn_share)
        btnTryAgain = findViewById(R.id.btn_try_again)

        tvMatchZodiac = findViewById(R.id.tv_match_zodiac)
        tvMatchChinese = findViewById(R.id.tv_match_chinese)

        tvRomanticVal = findViewById(R.id.tv_romantic_val)
        pbRomantic = findViewById(R.id.pb_romantic)
        tvTrustVal = findViewById(R.id.tv_trust_val)
        pbTrust = findViewById(R.id.pb_trust)
        tvCommVal = findViewById(R.id.tv_comm_val)
        pbComm = findViewById(R.id.pb_comm)
        tvStabilityVal = findViewById(R.id.tv_stability_val)
        pbStability = findViewById(R.id.pb_stability)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        tvYourDob.setOnClickListener {
            showDatePicker { calendar ->
                yourCal = calendar
                // Shows the chosen date in a form such as "05 Mar, 1999", using the device locale
                // for the month name.
                val sdf = SimpleDateFormat("dd MMM, yyyy", Locale.getDefault())
                tvYourDob.text = sdf.format(calendar.time)
                
                // Compute zodiac & chinese instantly and display
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                // Calendar.MONTH is zero-based, so one is added to get the 1–12 month that
                // getZodiacSign expects.
                val month = calendar.get(Calendar.MONTH) + 1
                val year = calendar.get(Calendar.YEAR)
                tvYourZodiacComputed.text = "Zodiac: ${getZodiacSign(day, month)} | Chinese: ${getChineseZodiac(year)}"
            }
        }

        tvPartnerDob.setOnClickListener {
            showDatePicker { calendar ->
                partnerCal = calendar
                val sdf = SimpleDateFormat("dd MMM, yyyy", Locale.getDefault())
                tvPartnerDob.text = sdf.format(calendar.time)
                
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                val month = calendar.get(Calendar.MONTH) + 1
                val year = calendar.get(Calendar.YEAR)
                // Mirrors the first picker but fills the partner's fields.
                tvPartnerZodiacComputed.text = "Zodiac: ${getZodiacSign(day, month)} | Chinese: ${getChineseZodiac(year)}"
            }
        }

        btnCalculate.setOnClickListener {
            // Both names are trimmed first, so a name made only of spaces counts as empty and
            // fails the check below.
            yourNameVal = etYourName.text.toString().trim()
            partnerNameVal = etPartnerName.text.toString().trim()

            if (yourNameVal.isEmpty() || partnerNameVal.isEmpty()) {
                Toast.makeText(this, "Please enter both names first!", Toast.LENGTH_SHORT).show()
                triggerHapticFeedback(longArrayOf(0, 50, 50, 50))
                return@setOnClickListener
            }

            // Both dates are checked here because concludeCalculations dereferences yourCal and
            // partnerCal with !!.
            if (yourCal == null || partnerCal == null) {
                Toast.makeText(this, "Please select birthdates for both partners!", Toast.LENGTH_SHORT).show()
                triggerHapticFeedback(longArrayOf(0, 50, 50, 50))
                return@setOnClickListener
            }

            startScanningSequence()
        }

        btnTryAgain.setOnClickListener {
            resetTest()
        }

        btnShare.setOnClickListener {
            shareLoveScore()
        }
    }

    private fun showDatePicker(onDateSelected: (Calendar) -> Unit) {
        // This calendar only supplies the picker's starting date; the chosen date is built fresh
        // in the callback.
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val selectedCal = Calendar.getInstance()
                selectedCal.set(Calendar.YEAR, year)
                selectedCal.set(Calendar.MONTH, month)
                selectedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                onDateSelected(selectedCal)
            },
            calendar.get(Calendar.YEAR) - 20,
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    private fun startScanningSequence() {
        cardInputs.visibility = View.GONE
        cardResults.visibility = View.GONE
        // Only the scanning card stays visible while the sequence runs; concludeCalculations hides
        // it again.
        cardScanning.visibility = View.VISIBLE

        // Start Pulsing Heartbeat Haptic Loop
        mainHandler.post(pulseRunnable)

        // Status texts change at 0, 800 and 1600 ms, and the result is computed at 2400 ms, all
        // scheduled on the same handler.
        tvScanningStatus.text = "Analyzing name frequencies…"
        
        mainHandler.postDelayed({
            tvScanningStatus.text = "Aligning zodiac constellations…"
        }, 800)

        mainHandler.postDelayed({
            tvScanningStatus.text = "Computing cosmic affinity index…"
        }, 1600)

        mainHandler.postDelayed({
            concludeCalculations()
        }, 2400)
    }

    /**
     * Alternates the heart between 1.2 and 1.0 scale, with a 400 ms animation on each 500 ms tick,
     * and vibrates on every tick; scaleUp carries the phase between runs.
     */
    private val pulseRunnable = object : Runnable {
        var scaleUp = true
        override fun run() {
            val targetScale = if (scaleUp) 1.2f else 1.0f
            ivPulsingHeart.animate().scaleX(targetScale).scaleY(targetScale).setDuration(400).start()
            scaleUp = !scaleUp
            triggerHapticFeedback(longArrayOf(0, 45, 90, 45))
            // Reposts itself, so the loop continues until removeCallbacks in concludeCalculations
            // drops the pending run.
            mainHandler.postDelayed(this, 500)
        }
    }

    private fun concludeCalculations() {
        // Stops the pulse loop first, then animates the heart back to normal size, because the
        // last tick may have left it at 1.2.
        mainHandler.removeCallbacks(pulseRunnable)
        ivPulsingHeart.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        cardScanning.visibility = View.GONE

        // Compute deterministic scores based on inputs!
        val n1 = yourNameVal.lowercase()
        val n2 = partnerNameVal.lowercase()
        // Joining the two lowercased names in sorted order makes the hash the same whichever
        // person is entered first. For example, "Bob" and "Amy" both give "amybob".
        val combined = if (n1 < n2) n1 + n2 else n2 + n1
        val combinedNameHash = Math.abs(combined.hashCode())
        // The length sum, the day product and the month product are also symmetric, so the same
        // pair always scores the same regardless of entry order.
        val nameLengthSum = yourNameVal.length + partnerNameVal.length

        // These non-null assertions hold only because the calculate button refuses to start the
        // scan while either date is null.
        val yCal = yourCal!!
        val pCal = partnerCal!!

        val yourDay = yCal.get(Calendar.DAY_OF_MONTH)
        val yourMonth = yCal.get(Calendar.MONTH) + 1
        val yourYear = yCal.get(Calendar.YEAR)

        val partnerDay = pCal.get(Calendar.DAY_OF_MONTH)
        val partnerMonth = pCal.get(Calendar.MONTH) + 1
        val partnerYear = pCal.get(Calendar.YEAR)

        val yourZodiac = getZodiacSign(yourDay, yourMonth)
        val partnerZodiac = getZodiacSign(partnerDay, partnerMonth)

        val yourChinese = getChineseZodiac(yourYear)
        val partnerChinese = getChineseZodiac(partnerYear)

        // Per-dimension scores derived from the name hash and birth dates
        val romanticChemistry = ((combinedNameHash + nameLengthSum * 3 + yourDay * partnerDay) % 36) + 65
        val mutualTrust = ((combinedNameHash + nameLengthSum * 7 + yourMonth * partnerMonth) % 46) + 55
        val communication = ((combinedNameHash + nameLengthSum * 13 + yourYear + partnerYear) % 36) + 65
        val longTermStability = ((combinedNameHash + nameLengthSum * 17 + yourDay + partnerDay) % 41) + 60

        // Integer division truncates the mean. For example, 80, 70, 90 and 75 sum to 315, giving
        // 78, which falls in the "Deep Affection" band.
        scoreValue = (romanticChemistry + mutualTrust + communication + longTermStability) / 4

        val analysis: String
        // Bands are tested from the top, so the first threshold the score reaches picks the rating
        // and the analysis text.
        if (scoreValue >= 90) {
            loveRating = "Soulmates 💖"
            analysis = "The stars align perfectly for you two. An absolute, unbreakable celestial soulmate connection!"
        } else if (scoreValue >= 80) {
            loveRating = "True Love 💕"
            analysis = "Deep, genuine trust and loving chemistry. A highly compatible and happy relationship!"
        } else if (scoreValue >= 70) {
            loveRating = "Deep Affection 💞"
            analysis = "Strong romantic attraction and mutual values. Love and positive vibes are definitely in the air!"
        } else if (scoreValue >= 60) {
            loveRating = "Good Friends 💛"
            analysis = "A cozy connection built on absolute friendship, easy conversations, and comfortable support."
        } else {
            loveRating = "Complicated Relations 🧡"
            analysis = "A unique spark exists! Giving each other some extra patience and warm attention will help it blossom."
        }

        tvScorePercentage.text = "$scoreValue%"
        tvLoveStatus.text = loveRating
        tvLoveAnalysis.text = analysis

        tvMatchZodiac.text = "Western Zodiac: $yourZodiac + $partnerZodiac"
        tvMatchChinese.text = "Chinese Animal: $yourChinese + $partnerChinese"

        // Populate characteristic scores
        tvRomanticVal.text = "$romanticChemistry%"
        tvTrustVal.text = "$mutualTrust%"
        tvCommVal.text = "$communication%"
        tvStabilityVal.text = "$longTermStability%"

        // Animate Progress Bars decelerating
        animateProgressBar(pbScoreRing, scoreValue)
        animateProgressBar(pbRomantic, romanticChemistry)
        animateProgressBar(pbTrust, mutualTrust)
        animateProgressBar(pbComm, communication)
        animateProgressBar(pbStability, longTermStability)

        cardResults.visibility = View.VISIBLE
        triggerHapticFeedback(120)
    }

    private fun animateProgressBar(pb: ProgressBar, target: Int) {
        val anim = DecelerateInterpolator()
        // Counts from 0 to target over 1400 ms, slowing toward the end, and writes each integer
        // step into the bar's progress.
        val valueAnimator = ValueAnimator.ofInt(0, target)
        valueAnimator.duration = 1400
        valueAnimator.interpolator = anim
        valueAnimator.addUpdateListener { animator ->
            pb.progress = animator.animatedValue as Int
        }
        valueAnimator.start()
    }

    private fun resetTest() {
        // Clears the names, dates and computed sign lines, so another run needs both names and
        // both dates again; the last score fields are left unchanged.
        etYourName.text.clear()
        etPartnerName.text.clear()
        tvYourDob.text = ""
        tvPartnerDob.text = ""
        tvYourZodiacComputed.text = "Zodiac & Chinese Animal: Select date first"
        tvPartnerZodiacComputed.text = "Zodiac & Chinese Animal: Select date first"
        
        yourCal = null
        partnerCal = null
        
        cardResults.visibility = View.GONE
        cardScanning.visibility = View.GONE
        cardInputs.visibility = View.VISIBLE
        triggerHapticFeedback(30)
    }

    private fun shareLoveScore() {
        // The share text takes these values from the result views, so it reflects whatever
        // concludeCalculations last displayed.
        val zodiacMatch = tvMatchZodiac.text
        val chineseMatch = tvMatchChinese.text
        val romanticVal = tvRomanticVal.text
        val trustVal = tvTrustVal.text
        val commVal = tvCommVal.text
        val stabilityVal = tvStabilityVal.text

        val shareText = "💖 LOVE COMPATIBILITY REPORT 💖\n\n" +
                "$yourNameVal and $partnerNameVal share a cosmic compatibility index of $scoreValue%!\n" +
                "Status: $loveRating\n" +
                "Zodiacs: $zodiacMatch\n" +
                "Chinese Animals: $chineseMatch\n\n" +
                "• Romantic Chemistry: $romanticVal\n" +
                "• Trust & Loyalty: $trustVal\n" +
                "• Communication: $commVal\n" +
                "• Future Stability: $stabilityVal\n\n" +
                "Calculated using All Smart Tools app. Test your compatibility now!"

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Love Test Compatibility Score")
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        // The chooser lets the user pick any app that accepts plain text sent with ACTION_SEND.
        startActivity(Intent.createChooser(intent, "Share Report via"))
    }

    // --- Astrology Engines ---

    private fun getZodiacSign(day: Int, month: Int): String {
        // Each month splits at a fixed cut-off day. For example, day 20 of month 1 is not below
        // 20, so it returns Aquarius; a month outside 1–12 returns "Unknown".
        return when (month) {
            1 -> if (day < 20) "Capricorn ♑" else "Aquarius ♒"
            2 -> if (day < 19) "Aquarius ♒" else "Pisces ♓"
            3 -> if (day < 21) "Pisces ♓" else "Aries ♈"
            4 -> if (day < 20) "Aries ♈" else "Taurus ♉"
            5 -> if (day < 21) "Taurus ♉" else "Gemini ♊"
            6 -> if (day < 21) "Gemini ♊" else "Cancer ♋"
            7 -> if (day < 23) "Cancer ♋" else "Leo ♌"
            8 -> if (day < 23) "Leo ♌" else "Virgo ♍"
            9 -> if (day < 23) "Virgo ♍" else "Libra ♎"
            10 -> if (day < 23) "Libra ♎" else "Scorpio ♏"
            11 -> if (day < 22) "Scorpio ♏" else "Sagittarius ♐"
            12 -> if (day < 22) "Sagittarius ♐" else "Capricorn ♑"
            else -> "Unknown"
        }
    }

    private fun getChineseZodiac(year: Int): String {
        val animals = arrayOf(
            "Rat 🐭", "Ox 🐮", "Tiger 🐯", "Rabbit 🐰",
            "Dragon 🐲", "Snake 🐍", "Horse 🐴", "Goat 🐑",
            "Monkey 🐵", "Rooster 🐔", "Dog 🐶", "Pig 🐷"
        )
        // Kotlin's % keeps the sign of the dividend, so negative remainders are shifted by 12. For
        // example, 2000 gives 1996 % 12 = 4, which is Dragon, and year 1 gives -3 + 12 = 9, which
        // is Rooster.
        val rem = (year - 4) % 12
        return if (rem >= 0) animals[rem] else animals[rem + 12]
    }

    // --- Haptic Feedback & Theming ---

    private fun triggerHapticFeedback(duration: Long) {
        // Plays a single vibration of the given milliseconds, using VibrationEffect on API 26 and
        // above and the older call below that.
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(duration)
        }
    }

    private fun triggerHapticFeedback(pattern: LongArray) {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Timings alternate off and on starting with off, so {0, 50, 50, 50} buzzes twice for
            // 50 ms with a 50 ms gap; -1 plays the pattern once without repeating.
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(pattern, -1)
        }
    }

    /**
     * Maps theme ids 1–3 to accent colors, and any other id falls back to the same color as theme
     * 1.
     */
    private fun getAccentColor(): Int {
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }
    }

    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // The id is saved on every call, including the call from onCreate, which writes back the
        // value just read.
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        btnTryAgain.setTextColor(Color.parseColor("#475569"))

        // Apply header background
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, passing 0 under the APPEARANCE_LIGHT_STATUS_BARS mask turns off
        // dark status-bar icons, so the icons stay light over the header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clears the same light-status-bar flag through the older systemUiVisibility route, using
        // a bitwise AND with its inverse so other flags are kept.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
