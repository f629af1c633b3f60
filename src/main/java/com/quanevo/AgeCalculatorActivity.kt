/*
 * Computes the exact age between a chosen birth date and a target date. It shows the result as
 * years, months and days, a countdown to the next birthday, and running totals in months, weeks,
 * days, hours, minutes and seconds. onCreate binds the views, wires the buttons and applies the
 * default colour scheme. Each picker button opens a custom day/month/year dialog that writes a
 * midnight-aligned Calendar into dobCal or targetCal and updates that button's label. The
 * calculate button reads both fields, rejects a missing or later birth date, fills the result
 * views and then makes the result cards visible; the share button renders the summary card to a
 * PNG and hands it to the system share sheet through a FileProvider URI.
 */
package com.quanevo

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class AgeCalculatorActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView

    private lateinit var btnSelectDob: MaterialButton
    private lateinit var btnSelectToday: MaterialButton
    private lateinit var btnCalculate: MaterialButton

    private lateinit var cardSelectors: CardView
    private lateinit var cardResultSummary: CardView
    private lateinit var btnShareResult: ImageButton

    private lateinit var tvYearsResult: TextView
    private lateinit var tvMonthsDaysResult: TextView
    private lateinit var tvNextBirthdayCountdown: TextView

    private lateinit var cardDetailsStats: LinearLayout
    private lateinit var tvStatMonths: TextView
    private lateinit var tvStatWeeks: TextView
    private lateinit var tvStatDays: TextView
    private lateinit var tvStatHours: TextView
    private lateinit var tvStatMinutes: TextView
    private lateinit var tvStatSeconds: TextView

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout

    /**
     * Null until the user confirms a birth date in the dialog; calculateAge shows a toast and
     * returns while it is still null, and the dialog opens twenty years before now while it is
     * unset.
     */
    private var dobCal: Calendar? = null
    /**
     * Starts as the current moment including time of day; the dialog replaces it with a midnight
     * value and calculateAge strips the time anyway, so only its date matters.
     */
    private var targetCal: Calendar = Calendar.getInstance()
    /**
     * Fixed to Locale.US so month names in the button labels are English on any device language; a
     * date formats like "March 15, 2024".
     */
    private val dateFormatter = SimpleDateFormat("MMMM d, yyyy", Locale.US)

    /**
     * Written by applyThemeColors and read by showDatePickerDialog to choose the dialog's accent
     * colour; any id other than 2 or 3 gets the first colour there.
     */
    private var activeThemeId = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_age_calculator)

        // initViews must run before setupListeners and applyThemeColors, because both touch the
        // lateinit view fields and reading one before assignment throws
        // UninitializedPropertyAccessException.
        initViews()
        setupListeners()

        // Initialize target default to today
        btnSelectToday.text = dateFormatter.format(targetCal.time)
        
        applyThemeColors(1) // Default to Theme 1
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        btnSelectDob = findViewById(R.id.btn_select_dob)
        btnSelectToday = findViewById(R.id.btn_select_today)
        btnCalculate = findViewById(R.id.btn_calculate)

        cardResultSummary = findViewById(R.id.card_result_summary)
        btnShareResult = findViewById(R.id.btn_share_result)

        tvYearsResult = findViewById(R.id.tv_years_result)
        tvMonthsDaysResult = findViewById(R.id.tv_months_days_result)
        tvNextBirthdayCountdown = findViewById(R.id.tv_next_birthday_countdown)

        cardDetailsStats = findViewById(R.id.card_details_stats)
        tvStatMonths = findViewById(R.id.tv_stat_months)
        tvStatWeeks = findViewById(R.id.tv_stat_weeks)
        tvStatDays = findViewById(R.id.tv_stat_days)
        tvStatHours = findViewById(R.id.tv_stat_hours)
        tvStatMinutes = findViewById(R.id.tv_stat_minutes)
        tvStatSeconds = findViewById(R.id.tv_stat_seconds)

        rootLayout = findViewById(R.id.age_calc_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        cardSelectors = findViewById(R.id.card_selectors)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnSelectDob.setOnClickListener {
            showDatePickerDialog(isDob = true)
        }

        btnSelectToday.setOnClickListener {
            showDatePickerDialog(isDob = false)
        }

        btnCalculate.setOnClickListener {
            calculateAge()
        }

        // Only the summary card is captured into the shared image, not the detailed stats list.
        btnShareResult.setOnClickListener {
            shareCardAsImage(cardResultSummary)
        }
    }

    /**
     * Builds the date dialog by hand from three NumberPickers. isDob chooses the initial date, the
     * title, and which field and button label receive the confirmed date; cancelling leaves both
     * fields unchanged.
     */
    private fun showDatePickerDialog(isDob: Boolean) {
        val defaultCal = if (isDob) {
            dobCal ?: Calendar.getInstance().apply { add(Calendar.YEAR, -20) }
        } else {
            targetCal
        }

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_custom_date_picker, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val pickerDay = dialogView.findViewById<NumberPicker>(R.id.picker_day)
        val pickerMonth = dialogView.findViewById<NumberPicker>(R.id.picker_month)
        val pickerYear = dialogView.findViewById<NumberPicker>(R.id.picker_year)
        val btnCancel = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_cancel)
        val btnSet = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_set)

        tvTitle.text = if (isDob) "Select Date of Birth" else "Select Target Date"

        // Match button tint colors to active theme
        val accentColor = when (activeThemeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }
        btnSet.backgroundTintList = ColorStateList.valueOf(accentColor)

        // Populate Year picker (1900 to CurrentYear + 50)
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Years run from 1900 to fifty years past the current year, so future target dates can be
        // chosen as well.
        pickerYear.minValue = 1900
        pickerYear.maxValue = currentYear + 50
        pickerYear.value = defaultCal.get(Calendar.YEAR)

        // Populate Months
        val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        // Month values are the zero-based Calendar.MONTH numbers, so index 0 shows "Jan" and the
        // value goes straight into Calendar.set.
        pickerMonth.minValue = 0
        pickerMonth.maxValue = 11
        pickerMonth.displayedValues = months
        pickerMonth.value = defaultCal.get(Calendar.MONTH)

        // Update Day maximums based on month and year
        val updateMaxDays: () -> Unit = {
            val checkCal = Calendar.getInstance()
            checkCal.set(Calendar.DAY_OF_MONTH, 1)
            checkCal.set(Calendar.YEAR, pickerYear.value)
            checkCal.set(Calendar.MONTH, pickerMonth.value)
            val maxDays = checkCal.getActualMaximum(Calendar.DAY_OF_MONTH)
            pickerDay.minValue = 1
            if (pickerDay.value > maxDays) {
                // Lowering the selected day before shrinking maxValue keeps the selection inside
                // the new range.
                pickerDay.value = maxDays
            }
            pickerDay.maxValue = maxDays
        }

        // updateMaxDays sets day 1 before year and month so the check calendar cannot overflow,
        // for example on January 31 setting February would otherwise roll into March. It then
        // limits the day picker to the real month length, so switching to February 2023 with day
        // 31 selected drops the day to 28.
        updateMaxDays()
        // Runs after updateMaxDays so the range already matches the default month; coerceIn guards
        // a default day larger than that month's length.
        pickerDay.value = defaultCal.get(Calendar.DAY_OF_MONTH).coerceIn(1, pickerDay.maxValue)

        // Day limits are recomputed whenever month or year changes, so February offers 29 days
        // only in leap years.
        pickerMonth.setOnValueChangedListener { _, _, _ -> updateMaxDays() }
        pickerYear.setOnValueChangedListener { _, _, _ -> updateMaxDays() }

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnSet.setOnClickListener {
            // Calendar.getInstance starts at the current moment, so every time field is zeroed
            // below to leave a local midnight; calculateAge compares these as date-only values.
            val selectedCal = Calendar.getInstance()
            selectedCal.set(Calendar.YEAR, pickerYear.value)
            selectedCal.set(Calendar.MONTH, pickerMonth.value)
            // Constrain day selection
            val dayVal = pickerDay.value.coerceIn(1, pickerDay.maxValue)
            selectedCal.set(Calendar.DAY_OF_MONTH, dayVal)
            selectedCal.set(Calendar.HOUR_OF_DAY, 0)
            selectedCal.set(Calendar.MINUTE, 0)
            selectedCal.set(Calendar.SECOND, 0)
            selectedCal.set(Calendar.MILLISECOND, 0)

            if (isDob) {
                dobCal = selectedCal
                btnSelectDob.text = dateFormatter.format(selectedCal.time)
            } else {
                targetCal = selectedCal
                btnSelectToday.text = dateFormatter.format(selectedCal.time)
            }
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Subtracts the year, month and day fields and borrows where they go negative, then computes
     * the next-birthday countdown the same way, then whole-day totals in UTC. Either early return
     * leaves earlier results and card visibility as they were.
     */
    private fun calculateAge() {
        val dob = dobCal
        if (dob == null) {
            Toast.makeText(this, "Please select your Date of Birth", Toast.LENGTH_SHORT).show()
            return
        }

        // Date-only boundaries
        val d1 = Calendar.getInstance().apply {
            // Copies dob into a fresh Calendar rather than changing the field, then zeroes the
            // time so the comparison and differences are date-only.
            timeInMillis = dob.timeInMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val d2 = Calendar.getInstance().apply {
            timeInMillis = targetCal.timeInMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // A birth date equal to the target passes and yields 0 Years, 0 Months and 0 Days.
        if (d1.after(d2)) {
            Toast.makeText(this, "Date of Birth cannot be after Target Date", Toast.LENGTH_SHORT).show()
            return
        }

        val y1 = d1.get(Calendar.YEAR)
        val m1 = d1.get(Calendar.MONTH)
        val day1 = d1.get(Calendar.DAY_OF_MONTH)

        val y2 = d2.get(Calendar.YEAR)
        val m2 = d2.get(Calendar.MONTH)
        val day2 = d2.get(Calendar.DAY_OF_MONTH)

        var ageYears = y2 - y1
        var ageMonths = m2 - m1
        var ageDays = day2 - day1

        // Normalisation
        if (ageDays < 0) {
            // A negative day difference borrows the length of the month before the target month.
            // Example: birth 2000-03-31, target 2024-03-15 gives 24, 0, -16; February 2024 has 29
            // days, so days become 13 and months -1, and the month borrow below then gives 23
            // years, 11 months, 13 days.
            val prevMonth = Calendar.getInstance()
            prevMonth.timeInMillis = d2.timeInMillis
            prevMonth.add(Calendar.MONTH, -1)
            val daysInPrevMonth = prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
            ageDays += daysInPrevMonth
            ageMonths -= 1
        }

        // Borrowing a year here brings months back into 0..11 after the possible day borrow above.
        if (ageMonths < 0) {
            ageMonths += 12
            ageYears -= 1
        }

        // Set exact years & months & days results
        val yearsLabel = if (ageYears == 1) "1 Year" else "$ageYears Years"
        // Labels use the singular only for exactly 1, so 0 prints as "0 Months".
        val monthsLabel = if (ageMonths == 1) "1 Month" else "$ageMonths Months"
        val daysLabel = if (ageDays == 1) "1 Day" else "$ageDays Days"

        tvYearsResult.text = yearsLabel
        tvMonthsDaysResult.text = "$monthsLabel and $daysLabel"

        // Calculate next birthday
        val nextBdayCal = Calendar.getInstance().apply {
            // Starts from the target date and moves it to the birth month and day in the target's
            // year. If that is earlier than the target or equal to it, one year is added, so a
            // birthday falling on the target date counts as a year away.
            timeInMillis = d2.timeInMillis
            set(Calendar.MONTH, m1)
            set(Calendar.DAY_OF_MONTH, day1)

            // If birthday has already passed or is today relative to targetCal, set to next year
            if (before(d2) || this == d2) {
                add(Calendar.YEAR, 1)
            }
        }

        // The countdown repeats the subtract-and-borrow scheme with the target as start and
        // nextBdayCal as end, borrowing the length of the month before the birthday month.
        // Example: birthday 10 July, target 15 March 2024 gives months 6-2=4 and days 10-15=-5;
        // June 2024 has 30 days, so the result is 3 Months, 25 Days.
        val daysToNextY = nextBdayCal.get(Calendar.YEAR) - d2.get(Calendar.YEAR)
        var daysToNextM = nextBdayCal.get(Calendar.MONTH) - d2.get(Calendar.MONTH)
        var daysToNextD = nextBdayCal.get(Calendar.DAY_OF_MONTH) - d2.get(Calendar.DAY_OF_MONTH)

        if (daysToNextD < 0) {
            val prevNextBday = Calendar.getInstance().apply {
                timeInMillis = nextBdayCal.timeInMillis
                add(Calendar.MONTH, -1)
            }
            val daysInPrevMonth = prevNextBday.getActualMaximum(Calendar.DAY_OF_MONTH)
            daysToNextD += daysInPrevMonth
            daysToNextM -= 1
        }

        // The month difference goes negative when the next birthday falls in the following year.
        // Example: birthday 5 January, target 15 March 2024: next birthday 5 January 2025, months
        // -2, days -10; December has 31 days, so days 21 and months -3, then adding 12 gives 9
        // Months, 21 Days.
        if (daysToNextM < 0) {
            daysToNextM += 12
            // Years are already calculated correctly from nextBdayCal year - targetCal year
        }

        // Pick formatting text based on remaining months/days
        val dayOfWeek = nextBdayCal.get(Calendar.DAY_OF_WEEK)
        val weekdayName = when (dayOfWeek) {
            Calendar.SUNDAY -> "Sunday"
            Calendar.MONDAY -> "Monday"
            Calendar.TUESDAY -> "Tuesday"
            Calendar.WEDNESDAY -> "Wednesday"
            Calendar.THURSDAY -> "Thursday"
            Calendar.FRIDAY -> "Friday"
            Calendar.SATURDAY -> "Saturday"
            else -> ""
        }

        // Both differences are 0 only when nextBdayCal has the target's month and day, which
        // happens when the equality branch above pushed a birthday on the target date to the next
        // year.
        val countdownText = if (daysToNextM == 0 && daysToNextD == 0) {
            "Happy Birthday! Today is your birthday! ($weekdayName)"
        } else {
            val mLabel = if (daysToNextM > 0) {
                if (daysToNextM == 1) "1 Month, " else "$daysToNextM Months, "
            } else ""
            // With less than a month left the month part is dropped, giving text such as "Next
            // birthday in 12 Days (Friday)".
            val dLabel = if (daysToNextD == 1) "1 Day" else "$daysToNextD Days"
            "Next birthday in $mLabel$dLabel ($weekdayName)"
        }

        tvNextBirthdayCountdown.text = countdownText

        // Calculate detailed stats
        val utcDob = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            set(d1.get(Calendar.YEAR), d1.get(Calendar.MONTH), d1.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Both dates are rebuilt from their year, month and day in UTC, where every day is exactly
        // 86,400,000 ms, so a daylight-saving shift between the local dates cannot leave a partial
        // day that the integer division would cut off.
        val utcTarget = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            set(d2.get(Calendar.YEAR), d2.get(Calendar.MONTH), d2.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val diffMillis = utcTarget.timeInMillis - utcDob.timeInMillis
        // Example: 2000-01-01 to 2000-01-31 gives 30 days, 4 weeks by integer division, 720 hours,
        // 43,200 minutes and 2,592,000 seconds.
        val totalDays = diffMillis / (24 * 60 * 60 * 1000L)
        // Months come from the normalised calendar difference, not from the day count, so 23 years
        // 11 months gives 287 whatever the month lengths.
        val totalMonths = (ageYears * 12L) + ageMonths
        val totalWeeks = totalDays / 7L
        val totalHours = totalDays * 24L
        val totalMinutes = totalHours * 60L
        val totalSeconds = totalMinutes * 60L

        // Locale.US with %,d groups thousands with commas, so 2592000 prints as 2,592,000.
        tvStatMonths.text = String.format(Locale.US, "%,d", totalMonths)
        tvStatWeeks.text = String.format(Locale.US, "%,d", totalWeeks)
        tvStatDays.text = String.format(Locale.US, "%,d", totalDays)
        tvStatHours.text = String.format(Locale.US, "%,d", totalHours)
        tvStatMinutes.text = String.format(Locale.US, "%,d", totalMinutes)
        tvStatSeconds.text = String.format(Locale.US, "%,d", totalSeconds)

        // Show hidden results
        cardResultSummary.visibility = View.VISIBLE
        // The cards become visible only after a successful calculation; both early returns above
        // skip this.
        cardDetailsStats.visibility = View.VISIBLE
    }

    /**
     * Records the scheme id and recolours the result card, calculate button, picker outlines and
     * header. Every branch clears the light-status-bar appearance so status bar icons draw light
     * over the header, through WindowInsetsController on API 30 and up and through the deprecated
     * systemUiVisibility flag on every version. An id outside 1..3 updates activeThemeId but
     * changes no colours.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        val window = window
        val decorView = window.decorView
        
        when (themeId) {
            1 -> { // Blue
                cardResultSummary.setCardBackgroundColor(Color.parseColor("#2196F3"))
                btnCalculate.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2196F3"))
                tvYearsResult.setTextColor(Color.parseColor("#FFFFFF"))
                tvMonthsDaysResult.setTextColor(Color.parseColor("#FFFFFF"))
                tvNextBirthdayCountdown.setTextColor(Color.parseColor("#E3F2FD"))

                btnSelectDob.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                btnSelectToday.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))

                appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
                tvToolbarTitle.setTextColor(Color.WHITE)
                btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

                // A transparent status bar lets the header background show behind it.
                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            2 -> { // Green
                cardResultSummary.setCardBackgroundColor(Color.parseColor("#4CAF50"))
                btnCalculate.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
                tvYearsResult.setTextColor(Color.parseColor("#FFFFFF"))
                tvMonthsDaysResult.setTextColor(Color.parseColor("#FFFFFF"))
                tvNextBirthdayCountdown.setTextColor(Color.parseColor("#E8F5E9"))

                btnSelectDob.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                btnSelectToday.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))

                appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
                tvToolbarTitle.setTextColor(Color.WHITE)
                btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            3 -> { // Slate
                cardResultSummary.setCardBackgroundColor(Color.parseColor("#64748B"))
                btnCalculate.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#64748B"))
                tvYearsResult.setTextColor(Color.parseColor("#FFFFFF"))
                tvMonthsDaysResult.setTextColor(Color.parseColor("#FFFFFF"))
                tvNextBirthdayCountdown.setTextColor(Color.parseColor("#F1F5F9"))

                btnSelectDob.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
                btnSelectToday.strokeColor = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))

                appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
                tvToolbarTitle.setTextColor(Color.WHITE)
                btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Draws the laid-out view into a bitmap of the same size and passes it on for sharing. The
     * share button inside the card is hidden during drawing so it does not appear in the image,
     * and is shown again on both success and failure. A view with width or height 0 makes
     * createBitmap throw, and the catch reports the message in a toast.
     */
    private fun shareCardAsImage(view: View) {
        val btnShare = view.findViewById<View>(R.id.btn_share_result)
        btnShare?.visibility = View.INVISIBLE

        try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)

            btnShare?.visibility = View.VISIBLE
            saveAndShareBitmap(bitmap)
        } catch (e: Exception) {
            btnShare?.visibility = View.VISIBLE
            Toast.makeText(this, "Failed to share result card: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the bitmap as PNG to one fixed file under cacheDir/shared_images, overwriting the
     * previous share, then exposes it as a content URI for the chooser. mkdirs also returns
     * normally when the folder already exists.
     */
    private fun saveAndShareBitmap(bitmap: Bitmap) {
        try {
            val imagesDir = File(cacheDir, "shared_images")
            imagesDir.mkdirs()
            val imageFile = File(imagesDir, "age_result.png")

            FileOutputStream(imageFile).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }

            // getUriForFile throws when the authority or the file's location is not configured for
            // the provider; the catch turns that into a toast.
            val imageUri: Uri? = FileProvider.getUriForFile(this, "com.quanevo.fileprovider", imageFile)

            if (imageUri != null) {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, imageUri)
                    // The read-grant flag lets the receiving app open the content URI without any
                    // storage permission of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "image/png"
                }
                startActivity(Intent.createChooser(shareIntent, "Share Age Result"))
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to save or share image: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
