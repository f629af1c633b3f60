/*
 * Runs one screen that combines a month grid, a per-day task planner, a date-difference
 * calculator, and a header with a clock, zodiac labels and network weather. Tapping a grid cell or
 * the today button sets selectedDate. updateSelectedDateDetails then redraws the header, seeds the
 * calculator start date and rebuilds the task rows through displayPlannerTasks. Tasks are held in
 * three parallel maps keyed by getDateKey strings. Every add, toggle or delete rebuilds the rows
 * and asks the inner grid adapter to redraw its dot indicators. Location and weather come from two
 * HTTP calls run on the IO dispatcher inside lifecycleScope, parsed with regular expressions back
 * on the main thread.
 */
package com.quanevo

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

class CalendarActivity : AppCompatActivity() {

    // Calendar state variables
    private val selectedDate = Calendar.getInstance()
    /**
     * Only its year and month drive the grid. Stepping by a month relies on Calendar.add clamping
     * the day, so 31 March minus one month lands on the last day of February.
     */
    private val activeMonth = Calendar.getInstance() // Points to the month being displayed in the grid
    /**
     * Start of the date calculator. updateSelectedDateDetails overwrites its time with every newly
     * selected day, while the picker or the swap button may replace the object itself.
     */
    private var startDate = Calendar.getInstance()
    /**
     * Null means no end date has been chosen; calculateDaysDifference returns without touching the
     * results while it is null, and the clear button sets it back to null.
     */
    private var endDate: Calendar? = null
    /**
     * Any other value makes displayPlannerTasks show every row and leaves all three pills styled
     * inactive.
     */
    private var activeFilter = "ALL" // "ALL", "PENDING", "COMPLETED"

    // Custom Calendar Planner tasks database:
    // Mapped by Date String ("yyyy-MM-dd") -> List of task strings and their completion status
    private val taskMap = HashMap<String, ArrayList<String>>()
    /**
     * Kept index-aligned with taskMap and taskTagMap for the same key: position i in each of the
     * three lists describes one task, so every insert or removal must touch all three.
     */
    private val taskStatusMap = HashMap<String, ArrayList<Boolean>>() // true = completed
    /**
     * The tag text selects the badge colours in displayPlannerTasks; any tag other than Work,
     * Medium or Health gets the else styling.
     */
    private val taskTagMap = HashMap<String, ArrayList<String>>() // tags: Work, Medium, Health, Personal

    // Handlers for live clock updating
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so the single post in onResume keeps the clock ticking until
     * onPause removes the pending callback. It writes tvHeaderTime, which is only assigned once
     * initViews has run in onCreate.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            // hh with a plus the US locale gives 12-hour text such as 03:07 PM.
            val format = SimpleDateFormat("hh:mm a", Locale.US)
            tvHeaderTime.text = format.format(Date())
            clockHandler.postDelayed(this, 10000) // Update every 10 seconds
        }
    }

    // Views
    private lateinit var rootLayout: View
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnSearch: ImageButton
    private lateinit var btnMore: ImageButton

    private lateinit var tvHeaderDayOfWeek: TextView
    private lateinit var tvHeaderDate: TextView
    private lateinit var tvZodiacInfo: TextView
    private lateinit var tvChineseYearInfo: TextView
    private lateinit var tvTasksHeaderCount: TextView
    private lateinit var tvTasksHeaderDetails: TextView
    private lateinit var layoutGradientHeader: View

    private lateinit var tvWeatherTemp: TextView
    private lateinit var tvWeatherDesc: TextView
    private lateinit var tvHeaderTime: TextView
    private lateinit var tvHeaderLocation: TextView
    private lateinit var imgWeatherIcon: android.widget.ImageView

    private lateinit var tvCalendarMonthYear: TextView
    private lateinit var btnPrevMonth: androidx.cardview.widget.CardView
    private lateinit var btnNextMonth: androidx.cardview.widget.CardView
    private lateinit var btnCalendarToday: TextView
    private lateinit var gridCalendarDays: GridView

    private lateinit var btnFilterAll: TextView
    private lateinit var btnFilterPending: TextView
    private lateinit var btnFilterCompleted: TextView
    private lateinit var etTaskInput: EditText
    private lateinit var btnAddTask: androidx.cardview.widget.CardView
    private lateinit var tvNoTasks: TextView
    private lateinit var layoutTasks: LinearLayout
    private lateinit var btnViewAllTasks: View

    private lateinit var btnCalendarFloatAdd: androidx.cardview.widget.CardView
    private lateinit var btnCalcClear: View

    private lateinit var btnSelectStartDate: View
    private lateinit var tvStartDateValue: TextView
    private lateinit var btnSwapDates: androidx.cardview.widget.CardView
    private lateinit var btnSelectEndDate: View
    private lateinit var tvEndDateValue: TextView

    private lateinit var tvResDaysVal: TextView
    private lateinit var tvResWeeksVal: TextView
    private lateinit var tvResMonthsVal: TextView
    private lateinit var tvResYearsVal: TextView

    private lateinit var btnCalculate: androidx.cardview.widget.CardView
    private lateinit var layoutBtnCalculateGradient: LinearLayout
    private lateinit var appBarLayout: AppBarLayout

    private lateinit var cardDateHeader: androidx.cardview.widget.CardView
    private lateinit var cardCalendarView: androidx.cardview.widget.CardView
    private lateinit var cardPlanner: androidx.cardview.widget.CardView
    private lateinit var cardDateCalc: androidx.cardview.widget.CardView

    /**
     * Assigned in setupCalendarGrid; refreshCalendarMonth and the task mutators all call it, so
     * none of them may run before that call.
     */
    private lateinit var calendarGridAdapter: CalendarGridAdapter

    /**
     * The numbered steps depend on their order. initViews must run before anything reads a view,
     * and setupCalendarGrid creates the adapter that refreshCalendarMonth needs. Seeding first
     * means today's sample tasks already exist when updateSelectedDateDetails draws the planner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        // 1. Initialize the custom planner tasks store
        seedInitialTasks()

        // 2. Initialize UI components
        initViews()

        // 3. Wire listeners
        setupListeners()

        // 4. Initial grid calendar refresh
        setupCalendarGrid()

        // 5. Setup details
        updateSelectedDateDetails()

        // 6. Update colors dynamically
        applyThemeColors()

        // 7. Fetch real weather at startup
        fetchRealWeather()
    }

    /**
     * Draws the time at once; the runnable keeps rescheduling itself for as long as the activity
     * stays resumed.
     */
    override fun onResume() {
        super.onResume()
        clockHandler.post(clockRunnable)
    }

    /**
     * Removing the pending callback breaks the self-reposting loop, so no tick touches the views
     * while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        clockHandler.removeCallbacks(clockRunnable)
    }

    /**
     * Binds every lateinit view field from activity_calendar; all other methods assume this has
     * already run.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnSearch = findViewById(R.id.btn_search)
        btnMore = findViewById(R.id.btn_more)

        tvHeaderDayOfWeek = findViewById(R.id.tv_header_day_of_week)
        tvHeaderDate = findViewById(R.id.tv_header_date)
        tvZodiacInfo = findViewById(R.id.tv_zodiac_info)
        tvChineseYearInfo = findViewById(R.id.tv_chinese_year_info)
        tvTasksHeaderCount = findViewById(R.id.tv_tasks_header_count)
        tvTasksHeaderDetails = findViewById(R.id.tv_tasks_header_details)
        layoutGradientHeader = findViewById(R.id.layout_gradient_header)

        tvWeatherTemp = findViewById(R.id.tv_weather_temp)
        tvWeatherDesc = findViewById(R.id.tv_weather_desc)
        tvHeaderTime = findViewById(R.id.tv_header_time)
        tvHeaderLocation = findViewById(R.id.tv_header_location)
        imgWeatherIcon = findViewById(R.id.img_weather_icon)

        tvCalendarMonthYear = findViewById(R.id.tv_calendar_month_year)
        btnPrevMonth = findViewById(R.id.btn_prev_month)
        btnNextMonth = findViewById(R.id.btn_next_month)
        btnCalendarToday = findViewById(R.id.btn_calendar_today)
        gridCalendarDays = findViewById(R.id.grid_calendar_days)

        btnFilterAll = findViewById(R.id.btn_filter_all)
        btnFilterPending = findViewById(R.id.btn_filter_pending)
        btnFilterCompleted = findViewById(R.id.btn_filter_completed)
        etTaskInput = findViewById(R.id.et_task_input)
        btnAddTask = findViewById(R.id.btn_add_task)
        tvNoTasks = findViewById(R.id.tv_no_tasks)
        layoutTasks = findViewById(R.id.layout_tasks)
        btnViewAllTasks = findViewById(R.id.btn_view_all_tasks)

        btnCalendarFloatAdd = findViewById(R.id.btn_calendar_float_add)
        btnCalcClear = findViewById(R.id.btn_calc_clear)

        btnSelectStartDate = findViewById(R.id.btn_select_start_date)
        tvStartDateValue = findViewById(R.id.tv_start_date_value)
        btnSwapDates = findViewById(R.id.btn_swap_dates)
        btnSelectEndDate = findViewById(R.id.btn_select_end_date)
        tvEndDateValue = findViewById(R.id.tv_end_date_value)

        tvResDaysVal = findViewById(R.id.tv_res_days_val)
        tvResWeeksVal = findViewById(R.id.tv_res_weeks_val)
        tvResMonthsVal = findViewById(R.id.tv_res_months_val)
        tvResYearsVal = findViewById(R.id.tv_res_years_val)

        btnCalculate = findViewById(R.id.btn_calculate)
        layoutBtnCalculateGradient = findViewById(R.id.layout_btn_calculate_gradient)
        rootLayout = findViewById(R.id.calendar_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        // Apply status bar padding/insets
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        // Any background this sets on the app bar is replaced later in onCreate, when
        // applyThemeColors calls setBackgroundResource on the same view.
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        cardDateHeader = findViewById(R.id.card_date_header)
        cardCalendarView = findViewById(R.id.card_calendar_view)
        cardPlanner = findViewById(R.id.card_planner)
        cardDateCalc = findViewById(R.id.card_date_calc)
    }

    /**
     * Wires each control to the methods that change state and redraw. Handlers only fire after
     * onCreate has finished, so they can rely on the views and the adapter being ready.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnSearch.setOnClickListener { Toast.makeText(this, "Search feature is under development", Toast.LENGTH_SHORT).show() }
        btnMore.setOnClickListener { Toast.makeText(this, "Settings clicked", Toast.LENGTH_SHORT).show() }

        // Calendar Navigation
        btnPrevMonth.setOnClickListener {
            // Month steps move activeMonth only; selectedDate, the header and the planner stay on
            // the previously chosen day.
            activeMonth.add(Calendar.MONTH, -1)
            refreshCalendarMonth()
        }
        btnNextMonth.setOnClickListener {
            activeMonth.add(Calendar.MONTH, 1)
            refreshCalendarMonth()
        }
        btnCalendarToday.setOnClickListener {
            // Both calendars are reset, so the grid jumps back to the current month and the
            // highlighted cell follows.
            selectedDate.time = Date()
            activeMonth.time = Date()
            refreshCalendarMonth()
            updateSelectedDateDetails()
        }

        // Task Filtering Pills
        btnFilterAll.setOnClickListener {
            activeFilter = "ALL"
            updateFilterUi()
            // Only the rows are rebuilt; the header counts ignore the filter and stay the same.
            displayPlannerTasks(getDateKey(selectedDate))
        }
        btnFilterPending.setOnClickListener {
            activeFilter = "PENDING"
            updateFilterUi()
            displayPlannerTasks(getDateKey(selectedDate))
        }
        btnFilterCompleted.setOnClickListener {
            activeFilter = "COMPLETED"
            updateFilterUi()
            displayPlannerTasks(getDateKey(selectedDate))
        }

        // Task Creator
        btnAddTask.setOnClickListener {
            // Trimming means input made only of spaces counts as empty and shows the toast instead
            // of adding a task.
            val input = etTaskInput.text.toString().trim()
            if (input.isNotEmpty()) {
                // The task is filed under selectedDate, not today, so it lands on whichever day is
                // highlighted in the grid.
                addPlannerTask(input)
                etTaskInput.text.clear()
            } else {
                Toast.makeText(this, "Please enter a task", Toast.LENGTH_SHORT).show()
            }
        }

        // Floating add button
        btnCalendarFloatAdd.setOnClickListener {
            etTaskInput.requestFocus()
            Toast.makeText(this, "Enter task details above", Toast.LENGTH_SHORT).show()
        }

        // View All Tasks Link
        btnViewAllTasks.setOnClickListener {
            Toast.makeText(this, "Opening Tasks Planner list...", Toast.LENGTH_SHORT).show()
        }

        // Date Calculator Operations
        btnCalcClear.setOnClickListener {
            // Only the end date and the results are reset; startDate keeps its value and its
            // label.
            endDate = null
            tvEndDateValue.text = "Select Date"
            tvResDaysVal.text = "0"
            tvResWeeksVal.text = "0"
            tvResMonthsVal.text = "0"
            tvResYearsVal.text = "0"
            Toast.makeText(this, "Inputs Cleared", Toast.LENGTH_SHORT).show()
        }

        btnSelectStartDate.setOnClickListener {
            showDatePickerDialog(true)
        }

        btnSelectEndDate.setOnClickListener {
            showDatePickerDialog(false)
        }

        btnSwapDates.setOnClickListener {
            val temp = startDate
            // With no end date set, the swap puts today in the start slot and the old start
            // becomes the end. For example, start 1 Jan with no end becomes start today and end 1
            // Jan, and the recalculation below then runs, because endDate is now non-null.
            startDate = if (endDate != null) endDate!! else Calendar.getInstance()
            endDate = temp
            updateDateCalculatorFields()
            calculateDaysDifference()
        }

        btnCalculate.setOnClickListener {
            calculateDaysDifference()
        }
    }

    // --- Calendar Planner Tasks Database Seeding ---
    private fun seedInitialTasks() {
        val today = Calendar.getInstance()
        val dateKey = getDateKey(today)

        // Create some sample tasks for today
        val tasks = arrayListOf("UI Design for Smart Toolkit", "Update App Screens", "Workout")
        // The three lists must have equal lengths, because displayPlannerTasks reads status and
        // tag by each task's position.
        val statuses = arrayListOf(true, false, false)
        val tags = arrayListOf("Work", "Medium", "Health")

        // Today's key starts with one completed and two pending tasks, so its grid dot shows the
        // pending colour.
        taskMap[dateKey] = tasks
        taskStatusMap[dateKey] = statuses
        taskTagMap[dateKey] = tags
    }

    /**
     * Creates the adapter before refreshCalendarMonth fills it with 42 days and before any click
     * can arrive.
     */
    private fun setupCalendarGrid() {
        calendarGridAdapter = CalendarGridAdapter()
        gridCalendarDays.adapter = calendarGridAdapter
        refreshCalendarMonth()

        gridCalendarDays.setOnItemClickListener { _, _, position, _ ->
            val clickedDayCal = calendarGridAdapter.getItem(position)
            if (clickedDayCal != null) {
                // Copies the time into the existing selectedDate rather than storing the cell's
                // Calendar, so later changes to selectedDate never alter a grid cell.
                selectedDate.time = clickedDayCal.time
                // If different month clicked, sync grid
                if (clickedDayCal.get(Calendar.MONTH) != activeMonth.get(Calendar.MONTH)) {
                    // Tapping a greyed cell from the adjacent month moves activeMonth to that
                    // date, so the grid rebuilds around the tapped day's month.
                    activeMonth.time = clickedDayCal.time
                    refreshCalendarMonth()
                }
                updateSelectedDateDetails()
                // Needed when the month did not change, because only getView compares the cells
                // with selectedDate to move the highlight.
                calendarGridAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Keeps the title and the grid in step; call it after any change to activeMonth.
     */
    private fun refreshCalendarMonth() {
        val sdf = SimpleDateFormat("MMMM yyyy", Locale.US)
        tvCalendarMonthYear.text = sdf.format(activeMonth.time)
        calendarGridAdapter.updateMonth(activeMonth)
    }

    /**
     * Gives the active drawable and white text only to the pill whose name equals activeFilter;
     * the other two get the grey pill and slate text.
     */
    private fun updateFilterUi() {
        val activeBg = R.drawable.all_tools_header_bg // gradient background
        val transparentBg = R.drawable.gray_pill_background
        val activeColor = Color.WHITE
        val inactiveColor = Color.parseColor("#64748B") // slate gray

        btnFilterAll.setBackgroundResource(if (activeFilter == "ALL") activeBg else transparentBg)
        btnFilterAll.setTextColor(if (activeFilter == "ALL") activeColor else inactiveColor)

        btnFilterPending.setBackgroundResource(if (activeFilter == "PENDING") activeBg else transparentBg)
        btnFilterPending.setTextColor(if (activeFilter == "PENDING") activeColor else inactiveColor)

        btnFilterCompleted.setBackgroundResource(if (activeFilter == "COMPLETED") activeBg else transparentBg)
        btnFilterCompleted.setTextColor(if (activeFilter == "COMPLETED") activeColor else inactiveColor)
    }

    /**
     * Central redraw after selectedDate changes: it updates the header labels, then the calculator
     * start, then the planner rows.
     */
    private fun updateSelectedDateDetails() {
        val dateKey = getDateKey(selectedDate)

        // 1. Update Header Details
        val sdfDayOfWeek = SimpleDateFormat("EEEE", Locale.US)
        tvHeaderDayOfWeek.text = sdfDayOfWeek.format(selectedDate.time)

        val sdfFullDate = SimpleDateFormat("MMMM d, yyyy", Locale.US)
        tvHeaderDate.text = sdfFullDate.format(selectedDate.time)

        // Zodiac & Chinese Year calculations
        val day = selectedDate.get(Calendar.DAY_OF_MONTH)
        val month = selectedDate.get(Calendar.MONTH) // 0 to 11
        val year = selectedDate.get(Calendar.YEAR)

        // The month is passed zero-based, matching the cases in getWesternZodiac.
        val zodiacSign = getWesternZodiac(day, month)
        tvZodiacInfo.text = "Zodiac: $zodiacSign"

        val chineseZodiac = getChineseZodiac(year)
        tvChineseYearInfo.text = "Chinese Year: $chineseZodiac"

        // 2. Update Date Calculator start seed
        startDate.time = selectedDate.time
        // Only the labels change here. The result numbers stay from the last calculation until
        // calculate, swap or a picker choice runs calculateDaysDifference.
        updateDateCalculatorFields()

        // 3. Update custom Calendar Planner Tasks
        displayPlannerTasks(dateKey)
    }

    /**
     * While endDate is null the end label shows Select Date, the same text the clear button
     * writes.
     */
    private fun updateDateCalculatorFields() {
        val sdf = SimpleDateFormat("MMM d, yyyy", Locale.US)
        tvStartDateValue.text = sdf.format(startDate.time)
        tvEndDateValue.text = if (endDate != null) sdf.format(endDate!!.time) else "Select Date"
    }

    /**
     * For a day with no entry, the three lists are created empty and must be stored in the maps.
     * For an existing day, the same lists are changed in place and stored again.
     */
    private fun addPlannerTask(task: String) {
        val dateKey = getDateKey(selectedDate)
        val list = taskMap[dateKey] ?: ArrayList()
        val status = taskStatusMap[dateKey] ?: ArrayList()
        val tags = taskTagMap[dateKey] ?: ArrayList()

        list.add(task)
        status.add(false)
        // Alternate tags by task count
        val defaultTags = arrayOf("Work", "Medium", "Health", "Personal")
        // The index uses the size after adding. On an empty day the first task gets Medium (1 % 4
        // = 1), and a fourth task on the seeded day gets Work (4 % 4 = 0).
        tags.add(defaultTags[list.size % defaultTags.size])

        taskMap[dateKey] = list
        taskStatusMap[dateKey] = status
        taskTagMap[dateKey] = tags

        displayPlannerTasks(dateKey)
        calendarGridAdapter.notifyDataSetChanged() // Updates day dot indicators
    }

    /**
     * index is a position in the full task list of the selected day, not in the filtered rows.
     * Out-of-range indexes, and days without a status list, are ignored.
     */
    private fun togglePlannerTaskStatus(index: Int) {
        val dateKey = getDateKey(selectedDate)
        val status = taskStatusMap[dateKey] ?: return
        if (index >= 0 && index < status.size) {
            status[index] = !status[index]
            displayPlannerTasks(dateKey)
            calendarGridAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Removes the same position from all three lists so they stay aligned, and returns early if
     * any list is missing. An emptied day keeps its empty lists, which the planner and the grid
     * dot both treat as having no tasks.
     */
    private fun deletePlannerTask(index: Int) {
        val dateKey = getDateKey(selectedDate)
        val list = taskMap[dateKey] ?: return
        val status = taskStatusMap[dateKey] ?: return
        val tags = taskTagMap[dateKey] ?: return

        if (index >= 0 && index < list.size) {
            list.removeAt(index)
            status.removeAt(index)
            tags.removeAt(index)
            displayPlannerTasks(dateKey)
            calendarGridAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds the rows from scratch on each call: it removes all children and inflates one row
     * per task that passes the filter. Counts cover every task of the day, filtered or not. If the
     * task list is missing or empty, or either parallel list is missing, the empty-state text
     * shows and the counts stay zero.
     */
    private fun displayPlannerTasks(dateKey: String) {
        layoutTasks.removeAllViews()
        val list = taskMap[dateKey]
        val status = taskStatusMap[dateKey]
        val tags = taskTagMap[dateKey]

        var totalCount = 0
        var completedCount = 0
        var pendingCount = 0

        if (list == null || list.isEmpty() || status == null || tags == null) {
            tvNoTasks.visibility = View.VISIBLE
            layoutTasks.visibility = View.GONE
        } else {
            tvNoTasks.visibility = View.GONE
            layoutTasks.visibility = View.VISIBLE

            for (i in list.indices) {
                val taskText = list[i]
                // Assumes status and tags are at least as long as list; the mutators keep the
                // three the same length.
                val isDone = status[i]
                val tag = tags[i]

                totalCount++
                if (isDone) completedCount++ else pendingCount++

                // Evaluate Filter
                if (activeFilter == "PENDING" && isDone) continue
                if (activeFilter == "COMPLETED" && !isDone) continue

                // Inflate row
                val taskView = LayoutInflater.from(this).inflate(R.layout.item_calendar_task, null)
                val tvText = taskView.findViewById<TextView>(R.id.tv_task_text)
                val tvTime = taskView.findViewById<TextView>(R.id.tv_task_time)
                val imgCheckbox = taskView.findViewById<android.widget.ImageView>(R.id.img_task_status_checkbox)
                val tvTagBadge = taskView.findViewById<TextView>(R.id.tv_task_priority_badge)
                val btnDelete = taskView.findViewById<ImageButton>(R.id.btn_delete_task)

                tvText.text = taskText

                // Create custom displayed times for tasks
                val taskTime = i * 2 + 9
                // Times come from the row position, two hours apart starting at nine. Index 0
                // gives 09:00 AM and index 1 gives 11:00 AM; index 2 gives 13, which prints as
                // 01:00 PM, and a value of 12 prints as 12:00 PM.
                tvTime.text = String.format(Locale.US, "%02d:00 %s", if (taskTime > 12) taskTime - 12 else taskTime, if (taskTime >= 12) "PM" else "AM")

                // Tags must match the case labels exactly, letter case included, to get their own
                // colours.
                tvTagBadge.text = tag
                // Apply colors corresponding to tag types
                when (tag) {
                    "Work" -> {
                        tvTagBadge.setBackgroundResource(R.drawable.semi_transparent_pill)
                        tvTagBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#ECFDF5"))
                        tvTagBadge.setTextColor(Color.parseColor("#10B981"))
                    }
                    "Medium" -> {
                        tvTagBadge.setBackgroundResource(R.drawable.semi_transparent_pill)
                        tvTagBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFFBEB"))
                        tvTagBadge.setTextColor(Color.parseColor("#F59E0B"))
                    }
                    "Health" -> {
                        tvTagBadge.setBackgroundResource(R.drawable.semi_transparent_pill)
                        tvTagBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FDF2F8"))
                        tvTagBadge.setTextColor(Color.parseColor("#EC4899"))
                    }
                    else -> {
                        tvTagBadge.setBackgroundResource(R.drawable.semi_transparent_pill)
                        tvTagBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#EFF6FF"))
                        tvTagBadge.setTextColor(Color.parseColor("#2563EB"))
                    }
                }

                // Setup Checkbox icon and markings
                if (isDone) {
                    imgCheckbox.setImageResource(R.drawable.ic_checkbox_checked)
                    imgCheckbox.imageTintList = ColorStateList.valueOf(Color.parseColor("#10B981"))
                    // Strikethrough text
                    tvText.paintFlags = tvText.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    // Each row is freshly inflated, so this branch has no strikethrough left over
                    // to clear.
                    imgCheckbox.setImageResource(R.drawable.ic_checkbox_unchecked)
                    imgCheckbox.imageTintList = ColorStateList.valueOf(Color.parseColor("#94A3B8"))
                }

                // Checkbox click listener
                val currentIndex = i
                // The captured index is the position in the full list, which
                // togglePlannerTaskStatus expects even when the filter hides other rows.
                imgCheckbox.setOnClickListener { togglePlannerTaskStatus(currentIndex) }

                // Complete or delete popup menu
                btnDelete.setOnClickListener { v ->
                    val popup = androidx.appcompat.widget.PopupMenu(this, v)
                    popup.menu.add("Complete Task")
                    popup.menu.add("Delete Task")
                    popup.setOnMenuItemClickListener { item ->
                        if (item.title == "Complete Task") {
                            // Complete Task calls the toggle, so choosing it on a task that is
                            // already done marks it pending again; any other item deletes the
                            // task.
                            togglePlannerTaskStatus(currentIndex)
                        } else {
                            deletePlannerTask(currentIndex)
                        }
                        true
                    }
                    popup.show()
                }

                layoutTasks.addView(taskView)
            }
        }

        // Update header details Stats
        tvTasksHeaderCount.text = "$totalCount Tasks Today"
        tvTasksHeaderDetails.text = "$completedCount Completed • $pendingCount Pending"
    }

    // --- Date Difference Calculator Utilities ---
    private fun showDatePickerDialog(isStart: Boolean) {
        // The elvis belongs only to the else branch. The start picker opens on startDate, and the
        // end picker opens on endDate, or on today if none is set.
        val cal = if (isStart) startDate else endDate ?: Calendar.getInstance()
        val datePicker = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val selected = Calendar.getInstance()
                // The picker's month is zero-based like Calendar.MONTH, so it passes straight
                // through. The hour and minute keep the current clock time, which
                // calculateDaysDifference later zeroes.
                selected.set(year, month, dayOfMonth)
                if (isStart) {
                    // A new Calendar replaces the field, so the field holds its own object,
                    // separate from selectedDate.
                    startDate = selected
                } else {
                    endDate = selected
                }
                updateDateCalculatorFields()
                // Recalculates at once; while no end date is set, this returns without changing
                // the results.
                calculateDaysDifference()
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )
        datePicker.show()
    }

    /**
     * Fills the four result labels from startDate and endDate, in either order, and does nothing
     * while endDate is null.
     */
    private fun calculateDaysDifference() {
        val end = endDate ?: return

        // Zero out hours to calculate clean days difference
        val s = Calendar.getInstance().apply {
            // Works on copies, so the stored dates keep their time of day.
            time = startDate.time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val e = Calendar.getInstance().apply {
            time = end.time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // abs makes the order of the two dates irrelevant for days and weeks.
        val diffInMillis = abs(e.timeInMillis - s.timeInMillis)
        // Round so that days shortened or lengthened by daylight saving still count as whole days
        val days = Math.round(diffInMillis / (1000.0 * 60 * 60 * 24))
        // Integer division: 13 days give 1 week, and 6 days give 0.
        val weeks = days / 7

        // Whole months and years elapsed: a month counts once the later date reaches the earlier
        // date's day of the month, so 31 December to 1 January is no month and no year.
        val (earlier, later) = if (s.before(e)) s to e else e to s
        // Counts month boundaries between the dates. For example, 31 January to 1 March of a
        // non-leap year gives 2 here, drops to 1 on the next line, and the day count is 29.
        var diffMonths = later.get(Calendar.YEAR) * 12 + later.get(Calendar.MONTH) - (earlier.get(Calendar.YEAR) * 12 + earlier.get(Calendar.MONTH))
        // Removes the partial month. Years then follow from whole months by integer division, so
        // 23 months gives 1 year.
        if (later.get(Calendar.DAY_OF_MONTH) < earlier.get(Calendar.DAY_OF_MONTH)) diffMonths--
        val diffYears = diffMonths / 12

        tvResDaysVal.text = days.toString()
        tvResWeeksVal.text = weeks.toString()
        tvResMonthsVal.text = diffMonths.toString()
        tvResYearsVal.text = diffYears.toString()
    }

    /**
     * Sets two-colour gradient backgrounds built in code, then restyles the app bar and status
     * bar; it reads views, so it must run after initViews.
     */
    private fun applyThemeColors() {
        // Programmatically apply gradient drawables onto custom layouts
        val headPill = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#8B5CF6"), Color.parseColor("#EC4899"))
        )
        // The radius is given in dp and converted to pixels, so 20 dp at density 3.0 becomes 60
        // px.
        headPill.cornerRadius = 20f * resources.displayMetrics.density
        layoutGradientHeader.background = headPill

        val btnGrad = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#8B5CF6"), Color.parseColor("#EC4899"))
        )
        btnGrad.cornerRadius = 16f * resources.displayMetrics.density
        layoutBtnCalculateGradient.background = btnGrad

        // Reapply custom theme style to headers
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)

        // Keep status bar transparent with light status bar icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // From API 30 the insets controller clears the light-status-bar appearance by passing 0
        // under that mask. Older versions clear the same bit from systemUiVisibility with and plus
        // inv.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    /**
     * Builds the task map key. MONTH is zero-based, hence the +1, so 5 March 2024 gives
     * 2024-03-05. Any two Calendars on the same calendar day yield the same key, whatever their
     * time.
     */
    private fun getDateKey(cal: Calendar): String {
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return String.format(Locale.US, "%d-%02d-%02d", y, m, d)
    }

    /**
     * The month is zero-based. Each case returns one sign before its cut-off day and the next sign
     * from that day on, so month 0 day 19 gives Capricorn and day 20 gives Aquarius. Any month
     * outside 0 to 11 gives Unknown.
     */
    private fun getWesternZodiac(day: Int, month: Int): String {
        return when (month) {
            0 -> if (day < 20) "Capricorn" else "Aquarius"
            1 -> if (day < 19) "Aquarius" else "Pisces"
            2 -> if (day < 21) "Pisces" else "Aries"
            3 -> if (day < 20) "Aries" else "Taurus"
            4 -> if (day < 21) "Taurus" else "Gemini"
            5 -> if (day < 21) "Gemini" else "Cancer"
            6 -> if (day < 23) "Cancer" else "Leo"
            7 -> if (day < 23) "Leo" else "Virgo"
            8 -> if (day < 23) "Virgo" else "Libra"
            9 -> if (day < 23) "Libra" else "Scorpio"
            10 -> if (day < 22) "Scorpio" else "Sagittarius"
            11 -> if (day < 22) "Sagittarius" else "Capricorn"
            else -> "Unknown"
        }
    }

    /**
     * The array is aligned with the plain year modulo 12, so 2024 % 12 = 8 gives Dragon. The range
     * check turns the negative remainders of negative years into Unknown.
     */
    private fun getChineseZodiac(year: Int): String {
        val animals = arrayOf("Monkey", "Rooster", "Dog", "Pig", "Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Sheep")
        val index = (year % 12)
        return if (index in 0..11) animals[index] else "Unknown"
    }

    // --- Real Weather Fetching Integration (Open-Meteo & IP Geolocation) ---
    private fun fetchRealWeather() {
        // Runs on the main thread and is cancelled with the activity's lifecycle. Only the two
        // fetchUrl calls move to the IO dispatcher, and the view updates after each withContext
        // happen back on the main thread.
        lifecycleScope.launch {
            try {
                // 1. Fetch IP-based geolocation coordinates
                val ipJson = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    fetchUrl("https://ip-api.com/json/")
                }

                // These values stay when the geolocation call returns null or a field is missing.
                // lat and lon are replaced independently, while the city label needs both the city
                // match and the country match.
                var lat = 23.7275
                var lon = 90.4106
                var cityName = "Dhaka, BD"

                if (ipJson != null) {
                    // The patterns scan the raw JSON text instead of parsing it; each one takes
                    // the first occurrence of its key that has a value of the expected shape.
                    val latPattern = Regex("\"lat\":\\s*([-\\d.]+)")
                    val lonPattern = Regex("\"lon\":\\s*([-\\d.]+)")
                    val cityPattern = Regex("\"city\":\\s*\"([^\"]+)\"")
                    val countryPattern = Regex("\"countryCode\":\\s*\"([^\"]+)\"")

                    latPattern.find(ipJson)?.groupValues?.get(1)?.toDoubleOrNull()?.let { lat = it }
                    lonPattern.find(ipJson)?.groupValues?.get(1)?.toDoubleOrNull()?.let { lon = it }
                    val matchedCity = cityPattern.find(ipJson)?.groupValues?.get(1)
                    val matchedCountry = countryPattern.find(ipJson)?.groupValues?.get(1)
                    if (matchedCity != null && matchedCountry != null) {
                        cityName = "$matchedCity, $matchedCountry"
                    }
                }

                // 2. Fetch real-time weather using coordinates
                val weatherApiUrl = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current_weather=true"
                val weatherJson = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    fetchUrl(weatherApiUrl)
                }

                if (weatherJson != null) {
                    // The numeric group only matches a number right after the colon, so an
                    // occurrence of the key with a quoted value is skipped and find moves on to
                    // the next one.
                    val tempPattern = Regex("\"temperature\":\\s*([-\\d.]+)")
                    val weatherCodePattern = Regex("\"weathercode\":\\s*(\\d+)")

                    val tempMatch = tempPattern.find(weatherJson)
                    val codeMatch = weatherCodePattern.find(weatherJson)

                    // Update UI Texts
                    if (tempMatch != null) {
                        // toInt truncates toward zero, so 27.8 shows as 27°C and -3.6 as -3°C.
                        val temperature = tempMatch.groupValues[1].toDoubleOrNull()?.toInt() ?: 32
                        tvWeatherTemp.text = "${temperature}°C"
                    }

                    if (codeMatch != null) {
                        val code = codeMatch.groupValues[1].toIntOrNull() ?: 1
                        val (desc, iconRes) = mapWeatherCode(code)
                        tvWeatherDesc.text = desc
                        imgWeatherIcon.setImageResource(iconRes)
                    }
                }

                // Update city location caption
                tvHeaderLocation.text = cityName

            } catch (e: Exception) {
                // Only exceptions that escape the block reach this fallback, since fetchUrl
                // already turns its own failures into null. A null weather response instead leaves
                // the temperature and description text unchanged, while the location is still set.
                e.printStackTrace()
                // Fallback to defaults on disconnect/error
                tvWeatherTemp.text = "32°C"
                tvWeatherDesc.text = "Partly Cloudy"
                tvHeaderLocation.text = "Dhaka, BD"
                imgWeatherIcon.setImageResource(R.drawable.ic_weather_cloudy)
            }
        }
    }

    /**
     * Blocking GET that returns the whole body for status 200, and null for any other status or
     * any exception. Connect and read each time out after five seconds, and callers run it on the
     * IO dispatcher.
     */
    private fun fetchUrl(urlString: String): String? {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (connection.responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns a label and a drawable resource id for a code; codes not listed, such as 71, fall
     * through to Overcast.
     */
    private fun mapWeatherCode(code: Int): Pair<String, Int> {
        // WMO Weather interpretation codes
        return when (code) {
            0 -> Pair("Clear Sky", R.drawable.ic_weather_cloudy)
            1, 2, 3 -> Pair("Partly Cloudy", R.drawable.ic_weather_cloudy)
            45, 48 -> Pair("Foggy", R.drawable.ic_weather_cloudy)
            51, 53, 55 -> Pair("Drizzle", R.drawable.ic_weather_cloudy)
            61, 63, 65 -> Pair("Rainy", R.drawable.ic_weather_cloudy)
            80, 81, 82 -> Pair("Showers", R.drawable.ic_weather_cloudy)
            95, 96, 99 -> Pair("Thunderstorm", R.drawable.ic_weather_cloudy)
            else -> Pair("Overcast", R.drawable.ic_weather_cloudy)
        }
    }

    // --- Calendar Grid View Adapter ---
    inner class CalendarGridAdapter : BaseAdapter() {
        /**
         * After updateMonth this holds 42 entries, one independent Calendar per cell, starting on
         * the Monday on or before the first of the month.
         */
        private val dayList = ArrayList<Calendar>()
        /**
         * The zero-based month being shown; getView greys every cell whose month differs from it.
         */
        private var currentMonthIndex = 0

        /**
         * Builds six full weeks around monthCal. A month whose first falls on a Wednesday
         * (DAY_OF_WEEK 4) gets shift 2, so the grid starts two days earlier, on a Monday; a month
         * starting on a Sunday gets shift 6.
         */
        fun updateMonth(monthCal: Calendar) {
            dayList.clear()
            currentMonthIndex = monthCal.get(Calendar.MONTH)

            val firstOfMonth = Calendar.getInstance().apply {
                time = monthCal.time
                set(Calendar.DAY_OF_MONTH, 1)
            }

            // Adjust day shift so grid always has 42 visible cells, starting Monday
            var dayOfWeek = firstOfMonth.get(Calendar.DAY_OF_WEEK)
            // Calendar.SUNDAY = 1, MONDAY = 2
            if (dayOfWeek == Calendar.SUNDAY) dayOfWeek = 8 // Sunday moves to the end of the week
            val shiftOffset = dayOfWeek - Calendar.MONDAY // 0 for Monday, 6 for Sunday

            val startCal = Calendar.getInstance().apply {
                time = firstOfMonth.time
                add(Calendar.DAY_OF_MONTH, -shiftOffset)
            }

            // Standard calendar grid shows 6 weeks (42 cells)
            for (i in 0..41) {
                // A fresh copy per cell is needed because startCal keeps advancing; adding
                // startCal itself would leave 42 references to one date.
                val cal = Calendar.getInstance().apply {
                    time = startCal.time
                }
                dayList.add(cal)
                startCal.add(Calendar.DAY_OF_MONTH, 1)
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int = dayList.size

        override fun getItem(position: Int): Calendar? {
            // Returns null outside the 42 cells; the grid's click listener checks for it.
            return if (position in 0 until dayList.size) dayList[position] else null
        }

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled view when one is given, so each branch below sets every styled
            // property again instead of relying on layout defaults.
            val view = convertView ?: LayoutInflater.from(this@CalendarActivity).inflate(R.layout.item_calendar_day, parent, false)

            val tvDayNum = view.findViewById<TextView>(R.id.tv_day_number)
            val viewSelectedBg = view.findViewById<View>(R.id.view_day_selected_bg)
            val viewDot = view.findViewById<View>(R.id.view_day_dot)

            val cal = dayList[position]
            val day = cal.get(Calendar.DAY_OF_MONTH)
            tvDayNum.text = day.toString()

            val isCurrentMonth = cal.get(Calendar.MONTH) == currentMonthIndex
            // Compares year, month and day only, so the time of day stored in selectedDate does
            // not matter.
            val isSelected = cal.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) &&
                             cal.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
                             cal.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH)

            // Style day label
            if (isSelected) {
                viewSelectedBg.visibility = View.VISIBLE
                tvDayNum.setTextColor(Color.WHITE)
                tvDayNum.setTypeface(null, android.graphics.Typeface.BOLD)
            } else {
                viewSelectedBg.visibility = View.INVISIBLE
                tvDayNum.setTypeface(null, android.graphics.Typeface.NORMAL)

                // Weekend colours apply only to days of the shown month, and the selected cell's
                // white text takes priority over both.
                if (isCurrentMonth) {
                    val itemDayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                    when (itemDayOfWeek) {
                        Calendar.SUNDAY -> tvDayNum.setTextColor(Color.parseColor("#EC4899")) // red/pink highlight on Sunday
                        Calendar.SATURDAY -> tvDayNum.setTextColor(Color.parseColor("#10B981"))
                        else -> tvDayNum.setTextColor(Color.parseColor("#1E293B"))
                    }
                } else {
                    tvDayNum.setTextColor(Color.parseColor("#94A3B8")) // gray scale for inactive month days
                }
            }

            // Style indicator dot
            val dateKey = getDateKey(cal)
            // Uses the same key format as the planner, so the dot reflects exactly the tasks
            // stored for that cell's day.
            val tasks = taskMap[dateKey]
            val hasTasks = tasks != null && tasks.isNotEmpty()

            if (hasTasks) {
                viewDot.visibility = View.VISIBLE
                // Color dot based on whether all tasks of the day are completed
                val statusList = taskStatusMap[dateKey]
                // A missing status list counts as not all completed, which gives the pending
                // colour.
                val allCompleted = statusList?.all { it } == true
                if (allCompleted) {
                    // Green dot for completed days
                    val d = android.graphics.drawable.GradientDrawable()
                    d.shape = android.graphics.drawable.GradientDrawable.OVAL
                    d.setColor(Color.parseColor("#10B981"))
                    viewDot.background = d
                } else {
                    // Purple dot for pending tasks
                    val d = android.graphics.drawable.GradientDrawable()
                    d.shape = android.graphics.drawable.GradientDrawable.OVAL
                    d.setColor(Color.parseColor("#8B5CF6"))
                    viewDot.background = d
                }
            } else {
                viewDot.visibility = View.INVISIBLE
            }

            return view
        }
    }
}
