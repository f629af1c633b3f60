/*
 * Shows a Bangla calendar screen: a header card for today's date, and a month grid that can be
 * paged back and forward. onCreate converts today's Gregorian date through BanglaCalendarHelper
 * and stores the Bangla month and year as the displayed month. Every navigation tap changes that
 * pair and calls loadCalendarGrid. loadCalendarGrid maps the Bangla month onto a Gregorian start
 * date, walks it one day at a time into a list of BanglaCalendarDay cells, and hands the list to a
 * fresh CalendarGridAdapter. The adapter draws each cell, shading today and colouring weekend
 * days.
 */
package com.quanevo

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar

class BanglaCalendarActivity : AppCompatActivity() {

    private lateinit var tvTodayBangla: TextView
    private lateinit var tvTodayGregorian: TextView
    private lateinit var tvTodaySeason: TextView
    private lateinit var cardTodayHeader: CardView

    private lateinit var btnPrevMonth: ImageButton
    private lateinit var btnNextMonth: ImageButton
    private lateinit var tvCurrentMonthYear: TextView
    private lateinit var rvCalendarGrid: RecyclerView
    private lateinit var btnBack: ImageButton

    /**
     * Zero-based Bangla month index, kept within 0..11 by the navigation listeners; the two month
     * pickers and loadCalendarGrid index by it directly.
     */
    private var displayedBanglaMonth: Int = 0
    /**
     * Replaced in onCreate by the year computed for today before the grid is first built.
     */
    private var displayedBanglaYear: Int = 1433

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bangla_calendar)

        // Edge-to-edge adjustment and status bar transparency
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Clearing the light-status-bar appearance through the insets controller here, and
            // through the legacy flag below, makes both API paths show light status bar icons over
            // the transparent bar.
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // The lateinit views must be bound before the listeners and the grid touch them, so this
        // order is required.
        initViews()
        setupListeners()

        // Load current Bangla month from Gregorian today's date
        val today = Calendar.getInstance()
        val bnDate = BanglaCalendarHelper.getBanglaDate(today)
        // Starting the grid on today's Bangla month means the highlighted today cell is visible
        // when the screen first opens.
        displayedBanglaMonth = bnDate.monthIndex
        displayedBanglaYear = bnDate.year

        updateTodayHeader(bnDate, today)
        loadCalendarGrid()
    }

    private fun initViews() {
        tvTodayBangla = findViewById(R.id.tv_today_bangla)
        tvTodayGregorian = findViewById(R.id.tv_today_gregorian)
        tvTodaySeason = findViewById(R.id.tv_today_season)
        cardTodayHeader = findViewById(R.id.card_today_header)

        btnPrevMonth = findViewById(R.id.btn_prev_month)
        btnNextMonth = findViewById(R.id.btn_next_month)
        tvCurrentMonthYear = findViewById(R.id.tv_current_month_year)
        rvCalendarGrid = findViewById(R.id.rv_calendar_grid)
        btnBack = findViewById(R.id.btn_back)

        rvCalendarGrid.layoutManager = GridLayoutManager(this, 7)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Stepping back from month 0 wraps to month 11 of the previous year; there is no lower
        // bound on the year.
        btnPrevMonth.setOnClickListener {
            // Navigate backwards
            if (displayedBanglaMonth == 0) {
                displayedBanglaMonth = 11
                displayedBanglaYear -= 1
            } else {
                displayedBanglaMonth -= 1
            }
            loadCalendarGrid()
        }

        btnNextMonth.setOnClickListener {
            // Navigate forwards
            if (displayedBanglaMonth == 11) {
                displayedBanglaMonth = 0
                displayedBanglaYear += 1
            } else {
                displayedBanglaMonth += 1
            }
            loadCalendarGrid()
        }
    }

    private fun updateTodayHeader(today: BanglaCalendarHelper.BanglaDate, gregorian: Calendar) {
        val engDays = arrayOf("রবিবার", "সোমবার", "মঙ্গলবার", "বুধবার", "বৃহস্পতিবার", "শুক্রবার", "শনিবার")
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting one indexes this
        // Sunday-first array.
        val engDay = engDays[gregorian.get(Calendar.DAY_OF_WEEK) - 1]
        val monthName = when (gregorian.get(Calendar.MONTH)) {
            Calendar.JANUARY -> "January"
            Calendar.FEBRUARY -> "February"
            Calendar.MARCH -> "March"
            Calendar.APRIL -> "April"
            Calendar.MAY -> "May"
            Calendar.JUNE -> "June"
            Calendar.JULY -> "July"
            Calendar.AUGUST -> "August"
            Calendar.SEPTEMBER -> "September"
            Calendar.OCTOBER -> "October"
            Calendar.NOVEMBER -> "November"
            Calendar.DECEMBER -> "December"
            else -> ""
        }

        val engTodayStr = "Gregorian: $engDay, $monthName ${gregorian.get(Calendar.DAY_OF_MONTH)}, ${gregorian.get(Calendar.YEAR)}"
        tvTodayBangla.text = "${BanglaCalendarHelper.toBanglaNumber(today.day)}ই ${today.month}, ${BanglaCalendarHelper.toBanglaNumber(today.year)} বঙ্গাব্দ"
        tvTodayGregorian.text = engTodayStr
        tvTodaySeason.text = "ঋতু: ${today.season} (${getEnglishSeason(today.monthIndex)})"
    }

    private fun getEnglishSeason(monthIdx: Int): String {
        // Months are paired two per season, so index 0 or 1 gives 0 (Summer) and index 10 or 11
        // gives 5 (Spring).
        return when (monthIdx / 2) {
            0 -> "Summer"
            1 -> "Monsoon"
            2 -> "Autumn"
            3 -> "Late Autumn"
            4 -> "Winter"
            5 -> "Spring"
            else -> "Summer"
        }
    }

    private fun loadCalendarGrid() {
        val monthName = BanglaCalendarHelper.banglaMonths[displayedBanglaMonth]
        tvCurrentMonthYear.text = "$monthName ${BanglaCalendarHelper.toBanglaNumber(displayedBanglaYear)}"

        // Set background theme tint for the current month header card according to the seasons
        val themeColorHex = getSeasonThemeColor(displayedBanglaMonth)
        // The tint follows the displayed month, not today's month, so the header card changes
        // colour while paging.
        cardTodayHeader.backgroundTintList = ColorStateList.valueOf(Color.parseColor(themeColorHex))

        // Construct Calendar day array for the specified Bangla month
        val daysList = mutableListOf<BanglaCalendarDay>()

        // Gregorian start month and year of the Bangla month
        val gYear = if (displayedBanglaMonth <= 8) displayedBanglaYear + 593 else displayedBanglaYear + 594
        val gMonth = when (displayedBanglaMonth) {
            0 -> Calendar.APRIL
            1 -> Calendar.MAY
            2 -> Calendar.JUNE
            3 -> Calendar.JULY
            4 -> Calendar.AUGUST
            5 -> Calendar.SEPTEMBER
            6 -> Calendar.OCTOBER
            7 -> Calendar.NOVEMBER
            8 -> Calendar.DECEMBER
            9 -> Calendar.JANUARY
            10 -> Calendar.FEBRUARY
            11 -> Calendar.MARCH
            else -> Calendar.APRIL
        }
        // The Gregorian day of month on which each Bangla month begins, paired by index with
        // gMonth above.
        val gStartDay = when (displayedBanglaMonth) {
            0 -> 14
            1 -> 15
            2 -> 15
            3 -> 16
            4 -> 16
            5 -> 16
            6 -> 17
            7 -> 16
            8 -> 16
            9 -> 15
            10 -> 14
            11 -> 15
            else -> 14
        }

        // Set start Calendar
        val tempCal = Calendar.getInstance().apply {
            set(Calendar.YEAR, gYear)
            set(Calendar.MONTH, gMonth)
            set(Calendar.DAY_OF_MONTH, gStartDay)
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }

        // Leading empty cells (to align starting day with weekday position)
        // dayOfWeek: 1 (Sun) ... 7 (Sat)
        val firstDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK)
        // With Sunday as column 0 of the 7-column grid, a Sunday start needs no padding and a
        // Saturday start (7) needs six blank cells.
        val emptyCells = firstDayOfWeek - 1
        for (i in 0 until emptyCells) {
            // A banglaDay of 0 marks a padding cell, and the adapter hides those cells.
            daysList.add(BanglaCalendarDay(0, 0, false, 0))
        }

        // gYear for month 10 is the year whose February the month starts in, so this Gregorian
        // leap test decides its length: if gYear is divisible by 4 but not by 100, the month gets
        // 30 days instead of 29.
        val isLeap = gYear % 4 == 0 && (gYear % 100 != 0 || gYear % 400 == 0)
        val daysCount = when (displayedBanglaMonth) {
            in 0..5 -> 31
            10 -> if (isLeap) 30 else 29
            else -> 30
        }

        // Current actual date to detect today
        val actualToday = Calendar.getInstance()
        val todayYear = actualToday.get(Calendar.YEAR)
        val todayMonth = actualToday.get(Calendar.MONTH)
        val todayDate = actualToday.get(Calendar.DAY_OF_MONTH)

        // Each pass records the current Gregorian fields and then advances one day, so
        // Calendar.add carries the walk across Gregorian month and year ends.
        for (d in 1..daysCount) {
            val cYear = tempCal.get(Calendar.YEAR)
            val cMonth = tempCal.get(Calendar.MONTH)
            val cDay = tempCal.get(Calendar.DAY_OF_MONTH)
            val cDoW = tempCal.get(Calendar.DAY_OF_WEEK)

            // Today is compared against the real current date, so a highlight appears only when
            // the displayed month contains it.
            val isToday = cYear == todayYear && cMonth == todayMonth && cDay == todayDate
            daysList.add(BanglaCalendarDay(d, cDay, isToday, cDoW))
            tempCal.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Each month change swaps in a whole new adapter and list rather than updating the
        // existing one.
        rvCalendarGrid.adapter = CalendarGridAdapter(daysList, themeColorHex)
    }

    private fun getSeasonThemeColor(monthIdx: Int): String {
        return when (monthIdx / 2) {
            0 -> "#EA580C"  // Summer - Orange
            1 -> "#0D9488"  // Monsoon - Teal
            2 -> "#0284C7"  // Autumn - Sky Blue
            3 -> "#B45309"  // Late Autumn - Amber/Bronze
            4 -> "#475569"  // Winter - Slate Blue
            5 -> "#DB2777"  // Spring - Pinkish
            else -> "#0D9488"
        }
    }

    /**
     * banglaDay is 1-based within the Bangla month, or 0 for a padding cell; dayOfWeek holds a
     * Calendar DAY_OF_WEEK constant.
     */
    data class BanglaCalendarDay(
        val banglaDay: Int,
        val gregorianDay: Int,
        val isToday: Boolean,
        val dayOfWeek: Int
    )

    inner class CalendarGridAdapter(
        private val days: List<BanglaCalendarDay>,
        private val themeColor: String
    ) : RecyclerView.Adapter<CalendarGridAdapter.ViewHolder>() {

        /**
         * Looks up the cell's container and its two day labels once, when the holder is created.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layoutContainer: LinearLayout = view.findViewById(R.id.layout_cell_container)
            val tvBanglaDay: TextView = view.findViewById(R.id.tv_cell_bangla_day)
            val tvGregorianDay: TextView = view.findViewById(R.id.tv_cell_gregorian_day)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bangla_calendar_cell, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val day = days[position]
            // Cells are recycled, so every branch sets visibility and colours explicitly;
            // otherwise a reused cell would keep the look of its previous position.
            if (day.banglaDay == 0) {
                // Empty padding cell
                holder.layoutContainer.visibility = View.INVISIBLE
            } else {
                holder.layoutContainer.visibility = View.VISIBLE
                holder.tvBanglaDay.text = BanglaCalendarHelper.toBanglaNumber(day.banglaDay)
                holder.tvGregorianDay.text = "${day.gregorianDay}"

                if (day.isToday) {
                    // High contrast selection color for current active day
                    holder.layoutContainer.backgroundTintList = ColorStateList.valueOf(Color.parseColor(themeColor))
                    holder.layoutContainer.setBackgroundResource(R.drawable.button_ar_control)
                    holder.tvBanglaDay.setTextColor(Color.WHITE)
                    holder.tvGregorianDay.setTextColor(Color.parseColor("#E0F2FE")) // Soft sky blue
                } else {
                    // Regular day styling
                    holder.layoutContainer.backgroundTintList = null
                    // Removing both tint and background clears any today highlight left on a
                    // recycled cell.
                    holder.layoutContainer.background = null // Transparent

                    // Weekend highlights: Friday in red, Saturday in green
                    if (day.dayOfWeek == Calendar.FRIDAY) {
                        holder.tvBanglaDay.setTextColor(Color.parseColor("#EF4444")) // Red
                        holder.tvGregorianDay.setTextColor(Color.parseColor("#FCA5A5"))
                    } else if (day.dayOfWeek == Calendar.SATURDAY) {
                        holder.tvBanglaDay.setTextColor(Color.parseColor("#059669")) // Green
                        holder.tvGregorianDay.setTextColor(Color.parseColor("#A7F3D0"))
                    } else {
                        holder.tvBanglaDay.setTextColor(Color.parseColor("#1E293B"))
                        holder.tvGregorianDay.setTextColor(Color.parseColor("#64748B"))
                    }
                }
            }
        }

        override fun getItemCount(): Int = days.size
    }
}
