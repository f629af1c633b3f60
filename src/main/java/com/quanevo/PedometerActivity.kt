/*
 * Runs a daily step-count screen that shows today's steps against a goal, distance, calorie and
 * time estimates derived from the count, six achievement badges and a Monday-to-Sunday bar chart,
 * with dialogs to edit the goal, reset the count and see weekly and achievement detail. The
 * activity starts and pauses PedometerService with intents and reads the count from
 * SharedPreferences. Data flows from prefs through loadSavedStates into the fields, then through
 * updateUI into the views. updateUI writes today's count back under a dated key, and
 * loadWeeklySteps reads those keys for the chart. Prefs are reloaded on resume, and again whenever
 * the steps, pause or goal key changes while the activity is resumed. applyThemeColors styles the
 * start/pause card from isTrackingPaused, so it must run after every change of that flag.
 */
package com.quanevo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements the preference listener so that writes to the step, pause or goal keys redraw the
 * screen. The listener is registered only between onResume and onPause, so changes made while the
 * screen is hidden are picked up by the reload in onResume.
 */
class PedometerActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        /**
         * Only the steps, paused and goal keys trigger a reload in onSharedPreferenceChanged.
         * KEY_THEME and the weekly keys are written during every reload, and because they are not
         * in that list, those writes do not start another reload.
         */
        private const val KEY_STEPS_TODAY = "pedometer_steps_today"
        private const val KEY_PAUSED = "pedometer_paused"
        private const val KEY_GOAL = "pedometer_goal"
        /**
         * This class only writes this key, storing -1f in resetSteps together with a zero step
         * count.
         */
        private const val KEY_LAST_SENSOR_VALUE = "pedometer_last_sensor_value"
        private const val KEY_THEME = "pedometer_theme"
        private const val PREFS_NAME = "pedometer_prefs"
        /**
         * Joined with a date formatted as yyyy-MM-dd in Locale.US, giving one Int entry per day,
         * for example pedometer_weekly_steps_ plus 2024-03-06. saveStepsForToday writes these keys
         * and loadWeeklySteps reads them, so both must keep the same pattern or the chart reads
         * zeros.
         */
        private const val KEY_WEEKLY_PREFIX = "pedometer_weekly_steps_"

        /**
         * Request codes for the single permission request. onRequestPermissionsResult reacts only
         * to the activity-recognition code.
         */
        private const val PERMISSION_REQUEST_ACTIVITY_RECOGNITION = 100
        private const val PERMISSION_REQUEST_POST_NOTIFICATIONS = 101
    }

    /**
     * Holds every persisted value the screen uses: goal, pause flag, theme, today's count and the
     * per-day history.
     */
    private lateinit var prefs: SharedPreferences

    // UI Elements
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnCalendar: ImageButton
    private lateinit var btnMenu: ImageButton
    private lateinit var btnEditGoal: ImageButton
    private lateinit var tvGoalRight: TextView
    
    private lateinit var pbPedometer: PedometerProgressView
    private lateinit var tvSteps: TextView
    private lateinit var tvStepsLabel: TextView
    private lateinit var tvGoal: TextView
    private lateinit var tvPercent: TextView

    private lateinit var tvDistance: TextView
    private lateinit var tvCalories: TextView
    private lateinit var tvDuration: TextView
    
    private lateinit var tvTodaySteps: TextView
    private lateinit var tvTodayDistance: TextView
    private lateinit var tvTodayCalories: TextView
    private lateinit var tvTodayDuration: TextView

    private lateinit var cardWarning: CardView
    private lateinit var tvWarning: TextView

    private lateinit var tvMotivationStepsLeft: TextView
    private lateinit var cardMotivation: CardView

    private lateinit var btnToggle: CardView
    private lateinit var layoutToggleInner: View
    private lateinit var ivToggleIcon: ImageView
    private lateinit var tvToggleTitle: TextView
    private lateinit var tvToggleSubtitle: TextView
    private lateinit var btnSetGoal: MaterialButton
    private lateinit var btnReset: MaterialButton
    
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout

    /**
     * These three lists are indexed 0 = Monday through 6 = Sunday, the same order loadWeeklySteps
     * returns. updateUI indexes 0 until 7, so each list must hold exactly seven views.
     */
    private lateinit var weeklyBars: List<View>
    private lateinit var weeklyStars: List<View>
    private lateinit var weeklyVals: List<TextView>

    private lateinit var ivAchievementCheck1: ImageView
    private lateinit var ivAchievementCheck2: ImageView
    private lateinit var ivAchievementCheck3: ImageView
    private lateinit var layoutAchievementProgress3: View
    private lateinit var pbAchievement3: ProgressBar
    private lateinit var tvAchievementProgress3: TextView

    private lateinit var ivAchievementCheck4: ImageView
    private lateinit var ivAchievementCheck5: ImageView
    private lateinit var ivAchievementCheck6: ImageView
    private lateinit var layoutAchievementProgress6: View
    private lateinit var pbAchievement6: ProgressBar
    private lateinit var tvAchievementProgress6: TextView

    private lateinit var tvWeeklyViewAll: TextView
    private lateinit var tvAchievementsViewAll: TextView

    /**
     * In-memory copies of the persisted values. loadSavedStates overwrites them from prefs, and
     * the defaults here match the defaults used there.
     */
    private var stepsToday = 0
    private var stepGoal = 10000
    private var isTrackingPaused = false
    private var activeThemeId = 1 // 1 = Indigo (default), 2 = Green, 3 = Slate gray

    /**
     * The order of steps matters. Views are bound first because loadSavedStates,
     * checkSensorAvailability and applyThemeColors all touch lateinit views, and reading one
     * before initViews throws. State is then loaded and drawn, the sensor check may disable the
     * toggle, the theme styles the toggle from the loaded pause flag, and only then are
     * permissions requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pedometer)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        initViews()
        setupListeners()

        // Read saved states and UI should be updated before requesting permissions
        loadSavedStates()
        
        // Initial sensor availability check
        checkSensorAvailability()

        // apply themes
        applyThemeColors(activeThemeId)

        // Check & Request Permissions
        checkAndRequestPermissions()
    }

    /**
     * Binds every view field by id. Each id must exist in activity_pedometer with a type that
     * matches the field, or the cast fails when findViewById returns.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnCalendar = findViewById(R.id.btn_calendar)
        btnMenu = findViewById(R.id.btn_menu)
        btnEditGoal = findViewById(R.id.btn_edit_goal)
        tvGoalRight = findViewById(R.id.tv_goal_right)

        pbPedometer = findViewById(R.id.pb_pedometer)
        tvSteps = findViewById(R.id.tv_steps)
        tvStepsLabel = findViewById(R.id.tv_steps_label)
        tvGoal = findViewById(R.id.tv_goal)
        tvPercent = findViewById(R.id.tv_percent)

        tvDistance = findViewById(R.id.tv_distance)
        tvCalories = findViewById(R.id.tv_calories)
        tvDuration = findViewById(R.id.tv_duration)

        tvTodaySteps = findViewById(R.id.tv_today_steps)
        tvTodayDistance = findViewById(R.id.tv_today_distance)
        tvTodayCalories = findViewById(R.id.tv_today_calories)
        tvTodayDuration = findViewById(R.id.tv_today_duration)

        cardWarning = findViewById(R.id.card_pedometer_warning)
        tvWarning = findViewById(R.id.tv_pedometer_warning)

        tvMotivationStepsLeft = findViewById(R.id.tv_motivation_steps_left)
        cardMotivation = findViewById(R.id.card_motivation)

        btnToggle = findViewById(R.id.btn_pedometer_toggle)
        layoutToggleInner = findViewById(R.id.layout_toggle_inner)
        ivToggleIcon = findViewById(R.id.iv_toggle_icon)
        tvToggleTitle = findViewById(R.id.tv_toggle_title)
        tvToggleSubtitle = findViewById(R.id.tv_toggle_subtitle)

        btnSetGoal = findViewById(R.id.btn_pedometer_set_goal)
        btnReset = findViewById(R.id.btn_pedometer_reset)

        rootLayout = findViewById(R.id.pedometer_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        
        // Pad the app bar below the status bar and give it the header background
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        // Listed Monday first so that position i lines up with weeklyArr[i] in updateUI.
        weeklyBars = listOf(
            findViewById(R.id.bar_mon),
            findViewById(R.id.bar_tue),
            findViewById(R.id.bar_wed),
            findViewById(R.id.bar_thu),
            findViewById(R.id.bar_fri),
            findViewById(R.id.bar_sat),
            findViewById(R.id.bar_sun)
        )

        weeklyStars = listOf(
            findViewById(R.id.iv_star_mon),
            findViewById(R.id.iv_star_tue),
            findViewById(R.id.iv_star_wed),
            findViewById(R.id.iv_star_thu),
            findViewById(R.id.iv_star_fri),
            findViewById(R.id.iv_star_sat),
            findViewById(R.id.iv_star_sun)
        )

        weeklyVals = listOf(
            findViewById(R.id.tv_weekly_val_mon),
            findViewById(R.id.tv_weekly_val_tue),
            findViewById(R.id.tv_weekly_val_wed),
            findViewById(R.id.tv_weekly_val_thu),
            findViewById(R.id.tv_weekly_val_fri),
            findViewById(R.id.tv_weekly_val_sat),
            findViewById(R.id.tv_weekly_val_sun)
        )

        ivAchievementCheck1 = findViewById(R.id.iv_achievement_check_1)
        ivAchievementCheck2 = findViewById(R.id.iv_achievement_check_2)
        ivAchievementCheck3 = findViewById(R.id.iv_achievement_check_3)
        layoutAchievementProgress3 = findViewById(R.id.layout_achievement_progress_3)
        pbAchievement3 = findViewById(R.id.pb_achievement_3)
        tvAchievementProgress3 = findViewById(R.id.tv_achievement_progress_3)

        ivAchievementCheck4 = findViewById(R.id.iv_achievement_check_4)
        ivAchievementCheck5 = findViewById(R.id.iv_achievement_check_5)
        ivAchievementCheck6 = findViewById(R.id.iv_achievement_check_6)
        layoutAchievementProgress6 = findViewById(R.id.layout_achievement_progress_6)
        pbAchievement6 = findViewById(R.id.pb_achievement_6)
        tvAchievementProgress6 = findViewById(R.id.tv_achievement_progress_6)

        tvWeeklyViewAll = findViewById(R.id.tv_weekly_view_all)
        tvAchievementsViewAll = findViewById(R.id.tv_achievements_view_all)
    }

    private fun setupListeners() {
        // The back arrow only finishes this activity. Tracking state stays in prefs and the
        // service is left running.
        btnBack.setOnClickListener { finish() }

        btnToggle.setOnClickListener { toggleTracking() }

        btnSetGoal.setOnClickListener { showSetGoalDialog() }

        btnReset.setOnClickListener { showResetConfirmationDialog() }

        btnEditGoal.setOnClickListener { showSetGoalDialog() }

        // If starting CalendarActivity throws, the exception is swallowed and a short toast is
        // shown instead.
        btnCalendar.setOnClickListener {
            try {
                val intent = Intent(this, CalendarActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Opening Calendar...", Toast.LENGTH_SHORT).show()
            }
        }

        // The menu button only shows a toast. No menu is built.
        btnMenu.setOnClickListener {
            Toast.makeText(this, "Pedometer Options Menu", Toast.LENGTH_SHORT).show()
        }

        tvWeeklyViewAll.setOnClickListener {
            showWeeklyActivityDialog()
        }

        tvAchievementsViewAll.setOnClickListener {
            showAchievementsDialog()
        }
    }

    /**
     * Reads goal, pause flag, theme id and today's count, each with a default when missing (10000,
     * false, 1, 0), then redraws through updateUI. The theme id is only stored here; callers apply
     * it. This runs from onCreate, onResume and the preference listener.
     */
    private fun loadSavedStates() {
        stepGoal = prefs.getInt(KEY_GOAL, 10000)
        isTrackingPaused = prefs.getBoolean(KEY_PAUSED, false)
        activeThemeId = prefs.getInt(KEY_THEME, 1)
        stepsToday = prefs.getInt(KEY_STEPS_TODAY, 0)

        updateUI()
    }

    /**
     * Looks up the hardware step counter. When there is none, the warning card is shown and the
     * toggle is dimmed to half alpha and made non-clickable. That state is not undone later in
     * this class.
     */
    private fun checkSensorAvailability() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        
        if (stepSensor == null) {
            cardWarning.visibility = View.VISIBLE
            tvWarning.text = getString(R.string.pedometer_sensor_missing)
            // Turning off clickability stops toggleTracking from being reached through the card.
            btnToggle.isClickable = false
            btnToggle.alpha = 0.5f
        } else {
            cardWarning.visibility = View.GONE
        }
    }

    /**
     * Collects only the permissions that exist on the running API level and are not yet granted.
     * Activity recognition is checked on API 29 and up, notifications on API 33 and up. Nothing is
     * requested when the list ends up empty.
     */
    private fun checkAndRequestPermissions() {
        val needed = mutableListOf<String>()
        // Android 10+ ACTIVITY_RECOGNITION permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
        }

        // Android 13+ POST_NOTIFICATIONS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Both are asked in one request, activity recognition first so its result is at index 0.
        if (needed.isNotEmpty()) {
            // The request code follows the first permission in the list. When activity recognition
            // is missing, the code is 100 even if notifications are requested in the same call.
            // When only notifications are missing, the code is 101.
            val requestCode = if (needed[0] == Manifest.permission.ACTIVITY_RECOGNITION) PERMISSION_REQUEST_ACTIVITY_RECOGNITION else PERMISSION_REQUEST_POST_NOTIFICATIONS
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), requestCode)
        }
    }

    /**
     * Only code 100 is handled, and for that code the first result belongs to activity
     * recognition. When it is granted, the service is started. When it is denied, or when the
     * results are empty, the shared warning card shows the permission message, which replaces any
     * sensor message set earlier.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_ACTIVITY_RECOGNITION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startStepService()
            } else {
                cardWarning.visibility = View.VISIBLE
                tvWarning.text = getString(R.string.pedometer_permission_required)
            }
        }
    }

    /**
     * Sends ACTION_START to PedometerService. It does nothing while paused or while activity
     * recognition is ungranted on API 29 and up. It is called again after a goal change, a reset,
     * a resume and an unpause, so it must be fine to call repeatedly. Any exception from starting
     * the service is swallowed.
     */
    private fun startStepService() {
        if (isTrackingPaused) return
        
        // Ensure ACTIVITY_RECOGNITION is granted for Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        // The action string is how PedometerService tells start, pause and stop intents apart.
        val intent = Intent(this, PedometerService::class.java).apply {
            action = "ACTION_START"
        }
        try {
            // On API 26 and up the service is started as a foreground service. Below that, a plain
            // startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Ends the service with stopService. Start and pause, by contrast, deliver their action
     * through a start command.
     */
    private fun stopStepService() {
        val intent = Intent(this, PedometerService::class.java).apply {
            action = "ACTION_STOP"
        }
        stopService(intent)
    }

    /**
     * Sends ACTION_PAUSE through a start command so that the service receives the action, using
     * the same foreground-or-plain choice as startStepService. Unlike startStepService, it does
     * not check the pause flag. It still returns early when activity recognition is missing.
     */
    private fun pauseStepService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        val intent = Intent(this, PedometerService::class.java).apply {
            action = "ACTION_PAUSE"
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Registers the listener before reloading, so a write that lands after the reload still causes
     * a redraw. Counts stored while the screen was hidden are drawn here, and the service is
     * started again when tracking is not paused.
     */
    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(this)
        loadSavedStates()
        if (!isTrackingPaused) {
            startStepService()
        }
    }

    /**
     * Unregisters so that the activity does not update its views while it is not in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Reloads and restyles only for the steps, pause and goal keys. A change to the pause flag,
     * for example from toggleTracking, therefore also refreshes the toggle card.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            KEY_STEPS_TODAY, KEY_PAUSED, KEY_GOAL -> {
                // Keeps the view updates on the main thread in case the change is reported on
                // another thread.
                runOnUiThread {
                    loadSavedStates()
                    applyThemeColors(activeThemeId)
                }
            }
        }
    }

    /**
     * Flips the pause flag, persists it, and then pauses or starts the service to match.
     * Persisting it also fires onSharedPreferenceChanged while the activity is resumed, which
     * reloads the same value. The final applyThemeColors call redraws the card between Pause and
     * Resume.
     */
    private fun toggleTracking() {
        isTrackingPaused = !isTrackingPaused
        prefs.edit().putBoolean(KEY_PAUSED, isTrackingPaused).apply()

        if (isTrackingPaused) {
            pauseStepService()
        } else {
            startStepService()
        }

        applyThemeColors(activeThemeId)
    }

    // --- Dialogs ---

    private fun showSetGoalDialog() {
        // Shows a number-only input prefilled with the current goal, with the cursor placed after
        // the last digit.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.pedometer_select_goal_title))

        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(stepGoal.toString())
        input.setSelection(input.text.length)
        input.setPadding(48, 24, 48, 24)
        builder.setView(input)

        // An empty field closes the dialog with no change. Text that is non-numeric, zero,
        // negative or too large for an Int makes toIntOrNull return null or a value of 0 or less,
        // which shows the toast and leaves the goal as it was. A valid goal is stored, redrawn,
        // and followed by a start intent while tracking is active.
        builder.setPositiveButton(getString(R.string.pedometer_ok)) { dialog, _ ->
            val textVal = input.text.toString().trim()
            if (textVal.isNotEmpty()) {
                val newGoal = textVal.toIntOrNull()
                if (newGoal != null && newGoal > 0) {
                    stepGoal = newGoal
                    prefs.edit().putInt(KEY_GOAL, stepGoal).apply()
                    updateUI()
                    if (!isTrackingPaused) {
                        startStepService()
                    }
                } else {
                    Toast.makeText(this, "Please enter a valid goal step count", Toast.LENGTH_SHORT).show()
                }
            }
            dialog.dismiss()
        }

        builder.setNegativeButton(getString(R.string.pedometer_cancel)) { dialog, _ ->
            dialog.cancel()
        }

        builder.show()
    }

    /**
     * Asks for confirmation before resetSteps. Cancelling changes nothing.
     */
    private fun showResetConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pedometer_reset))
            .setMessage(getString(R.string.pedometer_reset_confirm))
            .setPositiveButton(getString(R.string.pedometer_ok)) { dialog, _ ->
                resetSteps()
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.pedometer_cancel)) { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    /**
     * Zeroes the in-memory and stored count and stores -1f for the last sensor value in a single
     * edit, then redraws. Because updateUI runs saveStepsForToday, today's history entry becomes 0
     * too. A start intent follows while tracking is active.
     */
    private fun resetSteps() {
        stepsToday = 0
        prefs.edit().apply {
            putInt(KEY_STEPS_TODAY, 0)
            putFloat(KEY_LAST_SENSOR_VALUE, -1f)
            apply()
        }
        updateUI()
        if (!isTrackingPaused) {
            startStepService()
        }
    }

    // --- Updates Dynamic Screen Stats ---

    private fun updateUI() {
        // Redraws every count-based view from stepsToday and stepGoal, then stores today's count
        // for the weekly history. Counts use the default locale's grouping, so 12450 may show as
        // 12,450.
        val formattedSteps = String.format(Locale.getDefault(), "%,d", stepsToday)
        tvSteps.text = formattedSteps
        tvTodaySteps.text = formattedSteps

        // Format goal values
        val goalStr = String.format(Locale.getDefault(), "%,d", stepGoal)
        tvGoal.text = "Goal: $goalStr Steps"
        tvGoalRight.text = "$goalStr Steps"

        // Percent
        val percent = if (stepGoal > 0) (stepsToday * 100) / stepGoal else 0
        // The percent uses integer division, and the shown text is not capped. For example, 7,500
        // of 10,000 gives 75, and 12,000 gives "120% Complete", while the ring is limited to 100.
        // A goal of 0 or less shows 0%.
        tvPercent.text = "$percent% Complete"
        pbPedometer.setProgress(percent.coerceAtMost(100))

        // Stats
        val km = stepsToday * 0.00075f
        val kcal = (stepsToday * 0.04f).toInt()
        val min = (stepsToday * 0.008f).toInt()
        
        // Locale.US keeps a dot as the decimal separator in the distance whatever the device
        // language.
        val distStr = String.format(Locale.US, "%.2f km", km)
        tvDistance.text = distStr
        tvTodayDistance.text = distStr
        
        val kcalStr = "$kcal kcal"
        tvCalories.text = kcalStr
        tvTodayCalories.text = kcalStr
        
        val minStr = "$min min"
        tvDuration.text = minStr
        tvTodayDuration.text = minStr

        // Steps left to goal
        val remaining = (stepGoal - stepsToday).coerceAtLeast(0)
        // remaining is clamped at 0, so reaching or passing the goal shows the congratulation
        // text. For example, 6,200 of 10,000 reads "You need 3,800 more steps".
        if (remaining > 0) {
            val remStr = String.format(Locale.getDefault(), "%,d", remaining)
            tvMotivationStepsLeft.text = "You need $remStr more steps to reach your goal."
        } else {
            tvMotivationStepsLeft.text = "Congratulations! You have reached your goal today!"
        }

        // Achievement Badges
        // 5K steps
        if (stepsToday >= 5000) {
            // Badges 1, 2, 4 and 5 toggle between VISIBLE and INVISIBLE, so the layout keeps their
            // space. Badges 3 and 6 switch between the check and a progress row with GONE.
            ivAchievementCheck1.visibility = View.VISIBLE
        } else {
            ivAchievementCheck1.visibility = View.INVISIBLE
        }

        // 10K steps
        if (stepsToday >= 10000) {
            ivAchievementCheck2.visibility = View.VISIBLE
        } else {
            ivAchievementCheck2.visibility = View.INVISIBLE
        }

        // 20K steps
        if (stepsToday >= 20000) {
            ivAchievementCheck3.visibility = View.VISIBLE
            layoutAchievementProgress3.visibility = View.GONE
        } else {
            ivAchievementCheck3.visibility = View.GONE
            layoutAchievementProgress3.visibility = View.VISIBLE
            // Progress is computed only below the threshold. For example, 8,000 steps gives
            // 8000*100/20000 = 40 here and 16 for the 50K badge.
            val prog20K = (stepsToday * 100) / 20000
            pbAchievement3.setProgress(prog20K.coerceAtMost(100))
            val stepsStr20K = String.format(Locale.getDefault(), "%,d", stepsToday)
            tvAchievementProgress3.text = "$stepsStr20K/20K"
        }

        // 1K steps
        if (stepsToday >= 1000) {
            ivAchievementCheck4.visibility = View.VISIBLE
        } else {
            ivAchievementCheck4.visibility = View.INVISIBLE
        }

        // 15K steps
        if (stepsToday >= 15000) {
            ivAchievementCheck5.visibility = View.VISIBLE
        } else {
            ivAchievementCheck5.visibility = View.INVISIBLE
        }

        // 50K steps
        if (stepsToday >= 50000) {
            ivAchievementCheck6.visibility = View.VISIBLE
            layoutAchievementProgress6.visibility = View.GONE
        } else {
            ivAchievementCheck6.visibility = View.GONE
            layoutAchievementProgress6.visibility = View.VISIBLE
            val prog50K = (stepsToday * 100) / 50000
            pbAchievement6.setProgress(prog50K.coerceAtMost(100))
            val stepsStr50K = String.format(Locale.getDefault(), "%,d", stepsToday)
            tvAchievementProgress6.text = "$stepsStr50K/50K"
        }

        // Configure Week Bar Chart dynamically
        val calendar = Calendar.getInstance()
        // 1=Sunday, 2=Monday, ..., 7=Saturday
        val todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        // Converts Calendar's Sunday-first numbering to a Monday-first index, so Sunday (1)
        // becomes 6 and Monday (2) becomes 0.
        val todayIndex = when (todayOfWeek) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }

        // The returned list already has today's slot replaced by the live stepsToday.
        val weeklyArr = loadWeeklySteps(calendar, todayIndex)

        // maxSteps is the week's highest day and sets the full bar height. Every bar is scaled
        // against it.
        val maxSteps = weeklyArr.maxOrNull() ?: 10000
        // The tallest bar is 110 dp converted to pixels. At density 2.0 that is 220 px.
        val maxPixels = 110f * resources.displayMetrics.density
        for (i in 0 until 7) {
            val steps = weeklyArr[i]
            val barView = weeklyBars[i]
            val starView = weeklyStars[i]
            val valView = weeklyVals[i]

            // Set text format (e.g. 12,450)
            val formattedSteps = String.format(Locale.getDefault(), "%,d", steps)
            valView.text = formattedSteps

            // Calculate bar height
            val ratio = if (maxSteps > 0) steps.toFloat() / maxSteps.toFloat() else 0f
            // Each bar gets its share of maxPixels with a floor of 8 dp. With a max of 12,000
            // steps at density 2.0, a 3,000-step day is 0.25 × 220 = 55 px, and a 0-step day is
            // raised to 16 px.
            val barHeight = (ratio * maxPixels).toInt().coerceAtLeast((8 * resources.displayMetrics.density).toInt())
            
            val params = barView.layoutParams
            params.height = barHeight
            barView.layoutParams = params

            // Set star if max steps and non-zero
            if (steps == maxSteps && steps > 0) {
                // Every day that ties the week's maximum gets a star and highlighted text. A week
                // of all zeros shows no star.
                starView.visibility = View.VISIBLE
                valView.setTextColor(Color.parseColor("#8B5CF6"))
            } else {
                starView.visibility = View.INVISIBLE
                valView.setTextColor(Color.parseColor("#1E293B"))
            }
        }

        // Store today's count for the weekly chart
        saveStepsForToday()
    }

    /**
     * Runs at the end of every updateUI, so the history entry under the current date always holds
     * the last drawn count. The date is taken at write time, so after midnight the count is stored
     * under the new day.
     */
    private fun saveStepsForToday() {
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        prefs.edit().putInt(KEY_WEEKLY_PREFIX + todayStr, stepsToday).apply()
    }

    /**
     * Returns seven counts for Monday through Sunday of the week containing calendar. Each is read
     * from its dated key and defaults to 0, so future or unrecorded days are 0. The slot at
     * todayIndex is then replaced by the in-memory stepsToday.
     */
    private fun loadWeeklySteps(calendar: Calendar, todayIndex: Int): List<Int> {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val result = mutableListOf(0, 0, 0, 0, 0, 0, 0)
        // Works on a clone, so the caller's calendar still points at today afterwards.
        val cal = calendar.clone() as Calendar
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        val mondayIndex = when (dow) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }
        // Steps back to this week's Monday. On a Wednesday, for example, the index is 2, so it
        // moves back two days.
        cal.add(Calendar.DAY_OF_YEAR, -mondayIndex)

        for (i in 0..6) {
            val dateStr = sdf.format(cal.time)
            result[i] = prefs.getInt(KEY_WEEKLY_PREFIX + dateStr, 0)
            // add moves across month and year boundaries, so a week that spans both still produces
            // the correct seven dates.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        if (todayIndex in 0..6) {
            // Uses the live count for today instead of the stored one, so the chart matches the
            // big counter even before saveStepsForToday has run.
            result[todayIndex] = stepsToday
        }

        return result
    }

    /**
     * Builds a one-off dialog from the current week's counts: the total, the average, the days
     * that reached the goal, and one row per day. The contents are not refreshed while it stays
     * open.
     */
    private fun showWeeklyActivityDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_pedometer_weekly, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
            .setView(dialogView)
            .create()

        // A transparent window background lets the inflated layout's own shape and corners show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnClose = dialogView.findViewById<ImageButton>(R.id.btn_close_dialog)
        btnClose.setOnClickListener { dialog.dismiss() }

        val tvStatTotal = dialogView.findViewById<TextView>(R.id.tv_stat_total)
        val tvStatAvg = dialogView.findViewById<TextView>(R.id.tv_stat_avg)
        val tvStatGoals = dialogView.findViewById<TextView>(R.id.tv_stat_goals)
        val layoutList = dialogView.findViewById<LinearLayout>(R.id.layout_weekly_list)

        val calendar = Calendar.getInstance()
        val todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val todayIndex = when (todayOfWeek) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }

        val weeklyArr = loadWeeklySteps(calendar, todayIndex)

        // The average always divides by 7, with integer division, even for days still to come. A
        // total of 45,000 gives 6,428. A day counts as achieved when it reaches the current goal,
        // not the goal that was set on that day.
        val total = weeklyArr.sum()
        val avg = total / 7
        val achievedCount = weeklyArr.count { it >= stepGoal }

        tvStatTotal.text = String.format(Locale.getDefault(), "%,d", total)
        tvStatAvg.text = String.format(Locale.getDefault(), "%,d", avg)
        tvStatGoals.text = "$achievedCount/7 Days"

        // Build weekly row cards
        val dayNames = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        // Row dates use English month names no matter what the device locale is.
        val sdfDisplay = SimpleDateFormat("MMMM d, yyyy", Locale.US)
        
        val weekCal = calendar.clone() as Calendar
        val dowForMap = weekCal.get(Calendar.DAY_OF_WEEK)
        // Recomputes the same Monday as loadWeeklySteps, so the date on row i belongs to
        // weeklyArr[i].
        val currentIdxForMap = when (dowForMap) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }
        weekCal.add(Calendar.DAY_OF_YEAR, -currentIdxForMap)

        for (i in 0..6) {
            // Each row is inflated with no parent and then appended to the list. The list is
            // filled once per dialog.
            val rowView = layoutInflater.inflate(R.layout.item_pedometer_weekly_day, null)
            val tvDayName = rowView.findViewById<TextView>(R.id.tv_day_name)
            val tvDayDate = rowView.findViewById<TextView>(R.id.tv_day_date)
            val tvDaySteps = rowView.findViewById<TextView>(R.id.tv_day_steps)
            val tvStatusBadge = rowView.findViewById<TextView>(R.id.tv_day_status_badge)

            tvDayName.text = dayNames[i]
            tvDayDate.text = sdfDisplay.format(weekCal.time)
            tvDaySteps.text = String.format(Locale.getDefault(), "%,d", weeklyArr[i])

            // Badge precedence: meeting the goal gives "Achieved", any steps below it give "In
            // Progress", and zero gives "No Activity".
            if (weeklyArr[i] >= stepGoal) {
                tvStatusBadge.text = "Achieved"
                tvStatusBadge.setBackgroundResource(R.drawable.rounded_background)
                tvStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0F2FE"))
                tvStatusBadge.setTextColor(Color.parseColor("#0369A1"))
            } else if (weeklyArr[i] > 0) {
                tvStatusBadge.text = "In Progress"
                tvStatusBadge.setBackgroundResource(R.drawable.rounded_background)
                tvStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FEF3C7"))
                tvStatusBadge.setTextColor(Color.parseColor("#B45309"))
            } else {
                tvStatusBadge.text = "No Activity"
                tvStatusBadge.setBackgroundResource(R.drawable.rounded_background)
                tvStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
                tvStatusBadge.setTextColor(Color.parseColor("#64748B"))
            }

            layoutList.addView(rowView)
            weekCal.add(Calendar.DAY_OF_YEAR, 1) // proceed Monday to Sunday
        }

        dialog.show()
        // The width is set after show() so that it applies to the window the dialog has just
        // created. At 90% of a 1080 px screen this is 972 px, and the height wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Shows the six achievements against today's count only, using the same thresholds as the
     * badges in updateUI. Each one is either Unlocked with its own tint or Locked in grey. The 20K
     * and 50K entries show a progress row until they are reached.
     */
    private fun showAchievementsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_pedometer_achievements, null)
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
            .setView(dialogView)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnClose = dialogView.findViewById<ImageButton>(R.id.btn_close_achievements_dialog)
        btnClose.setOnClickListener { dialog.dismiss() }

        // 1: 5K steps
        val ivCheck1 = dialogView.findViewById<ImageView>(R.id.iv_dialog_ach_check_1)
        val tvStatus1 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_status_1)
        // Uses the same 5,000 threshold as the first badge in updateUI. Both places must change
        // together to stay consistent.
        if (stepsToday >= 5000) {
            ivCheck1.visibility = View.VISIBLE
            tvStatus1.text = "Unlocked"
            tvStatus1.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0F2FE"))
            tvStatus1.setTextColor(Color.parseColor("#0369A1"))
        } else {
            ivCheck1.visibility = View.INVISIBLE
            tvStatus1.text = "Locked"
            tvStatus1.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            tvStatus1.setTextColor(Color.parseColor("#64748B"))
        }

        // 2: 10K steps
        val ivCheck2 = dialogView.findViewById<ImageView>(R.id.iv_dialog_ach_check_2)
        val tvStatus2 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_status_2)
        if (stepsToday >= 10000) {
            ivCheck2.visibility = View.VISIBLE
            tvStatus2.text = "Unlocked"
            tvStatus2.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0F2FE"))
            tvStatus2.setTextColor(Color.parseColor("#0369A1"))
        } else {
            ivCheck2.visibility = View.INVISIBLE
            tvStatus2.text = "Locked"
            tvStatus2.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            tvStatus2.setTextColor(Color.parseColor("#64748B"))
        }

        // 3: 20K steps
        val ivCheck3 = dialogView.findViewById<ImageView>(R.id.iv_dialog_ach_check_3)
        val tvStatus3 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_status_3)
        val layoutProgress3 = dialogView.findViewById<LinearLayout>(R.id.layout_dialog_ach_progress_3)
        val pbProgress3 = dialogView.findViewById<ProgressBar>(R.id.pb_dialog_ach_progress_3)
        val tvProgressText3 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_progress_text_3)
        if (stepsToday >= 20000) {
            ivCheck3.visibility = View.VISIBLE
            layoutProgress3.visibility = View.GONE
            tvStatus3.text = "Unlocked"
            tvStatus3.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E0F2FE"))
            tvStatus3.setTextColor(Color.parseColor("#0369A1"))
        } else {
            ivCheck3.visibility = View.INVISIBLE
            layoutProgress3.visibility = View.VISIBLE
            tvStatus3.text = "Locked"
            tvStatus3.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            tvStatus3.setTextColor(Color.parseColor("#64748B"))
            // Integer percent of 20,000 is capped at 100, so 13,000 steps gives 65.
            val prog = (stepsToday * 100) / 20000
            pbProgress3.setProgress(prog.coerceAtMost(100))
            val stStr = String.format(Locale.getDefault(), "%,d", stepsToday)
            tvProgressText3.text = "$stStr/20K"
        }

        // 4: 1K steps
        val ivCheck4 = dialogView.findViewById<ImageView>(R.id.iv_dialog_ach_check_4)
        val tvStatus4 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_status_4)
        if (stepsToday >= 1000) {
            ivCheck4.visibility = View.VISIBLE
            tvStatus4.text = "Unlocked"
            // Unlocked entries use different tints depending on the achievement, while locked
            // entries share one grey tint.
            tvStatus4.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#CCFBF1"))
            tvStatus4.setTextColor(Color.parseColor("#0D9488"))
        } else {
            ivCheck4.visibility = View.INVISIBLE
            tvStatus4.text = "Locked"
            tvStatus4.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            tvStatus4.setTextColor(Color.parseColor("#64748B"))
        }

        // 5: 15K steps
        val ivCheck5 = dialogView.findViewById<ImageView>(R.id.iv_dialog_ach_check_5)
        val tvStatus5 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_status_5)
        if (stepsToday >= 15000) {
            ivCheck5.visibility = View.VISIBLE
            tvStatus5.text = "Unlocked"
            tvStatus5.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F3E8FF"))
            tvStatus5.setTextColor(Color.parseColor("#7C3AED"))
        } else {
            ivCheck5.visibility = View.INVISIBLE
            tvStatus5.text = "Locked"
            tvStatus5.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            tvStatus5.setTextColor(Color.parseColor("#64748B"))
        }

        // 6: 50K steps
        val ivCheck6 = dialogView.findViewById<ImageView>(R.id.iv_dialog_ach_check_6)
        val tvStatus6 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_status_6)
        val layoutProgress6 = dialogView.findViewById<LinearLayout>(R.id.layout_dialog_ach_progress_6)
        val pbProgress6 = dialogView.findViewById<ProgressBar>(R.id.pb_dialog_ach_progress_6)
        val tvProgressText6 = dialogView.findViewById<TextView>(R.id.tv_dialog_ach_progress_text_6)
        if (stepsToday >= 50000) {
            ivCheck6.visibility = View.VISIBLE
            layoutProgress6.visibility = View.GONE
            tvStatus6.text = "Unlocked"
            tvStatus6.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DBEAFE"))
            tvStatus6.setTextColor(Color.parseColor("#1D4ED8"))
        } else {
            ivCheck6.visibility = View.INVISIBLE
            layoutProgress6.visibility = View.VISIBLE
            tvStatus6.text = "Locked"
            tvStatus6.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            tvStatus6.setTextColor(Color.parseColor("#64748B"))
            // Integer percent of 50,000, so 13,000 steps gives 26.
            val prog = (stepsToday * 100) / 50000
            pbProgress6.setProgress(prog.coerceAtMost(100))
            val stStr = String.format(Locale.getDefault(), "%,d", stepsToday)
            tvProgressText6.text = "$stStr/50K"
        }

        dialog.show()
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Stores themeId in both the field and prefs on every call, then styles the percent text, the
     * start/pause card, the header and the status bar. The card's text and colours come from
     * isTrackingPaused, so this must run after every change of that flag. Any theme id other than
     * 1 to 3 uses the indigo accent.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val accentColor = when (themeId) {
            1 -> Color.parseColor("#6366F1") // Indigo
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Slate gray
            else -> Color.parseColor("#6366F1")
        }

        // Apply accent to completion percentage text
        if (themeId == 1) {
            // The default theme uses this purple for the percent text instead of its indigo
            // accent. Themes 2 and 3 use their own accent.
            tvPercent.setTextColor(Color.parseColor("#8B5CF6")) // Purple accent on the default theme
        } else {
            tvPercent.setTextColor(accentColor)
        }

        // Configure Start/Pause button colors
        if (isTrackingPaused) {
            // The paused state is grey whatever the theme, and it offers Resume.
            layoutToggleInner.setBackgroundColor(Color.parseColor("#E2E8F0"))
            ivToggleIcon.setImageResource(R.drawable.ic_steps_pedometer)
            ivToggleIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#64748B"))
            tvToggleTitle.text = getString(R.string.pedometer_resume)
            tvToggleTitle.setTextColor(Color.parseColor("#64748B"))
            tvToggleSubtitle.text = "Tracking is paused"
            tvToggleSubtitle.setTextColor(Color.parseColor("#94A3B8"))
        } else {
            // When active, theme 1 uses the gradient drawable and the other themes use a flat
            // accent fill, with white text and icon.
            if (themeId == 1) {
                layoutToggleInner.setBackgroundResource(R.drawable.bg_pedometer_header_gradient)
            } else {
                layoutToggleInner.setBackgroundColor(accentColor)
            }
            ivToggleIcon.setImageResource(R.drawable.ic_pause)
            ivToggleIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
            tvToggleTitle.text = getString(R.string.pedometer_pause)
            tvToggleTitle.setTextColor(Color.WHITE)
            tvToggleSubtitle.text = "Tracking is active"
            tvToggleSubtitle.setTextColor(Color.parseColor("#F3E8FF"))
        }

        // Set Toolbar/Header Gradient
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        // The header drawable and the white title and back icon are the same for every theme.
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

        // Transparent status bar with light icons
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and up, the light-status-bar appearance is cleared through the insets
        // controller so the icons are drawn light over the header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0, 
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clears the same light-status-bar flag through the older system UI flags, which covers
        // devices below API 30.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
