/*
 * Runs a foreground service that turns the cumulative hardware step counter into a per-day step
 * total, kept in shared preferences so it survives restarts. Intents carrying start, pause or stop
 * actions drive onStartCommand, which registers or drops the sensor listener and a ten-minute
 * keep-alive alarm. onSensorChanged adds the difference from a stored baseline reading to today's
 * count. The in-memory fields mirror the prefs keys: loadSavedStates reads them back and each
 * accepted sensor event writes them out. A date string rolls the count over on a new day, and
 * state changes rebuild the ongoing notification with its pause/resume button.
 */
package com.quanevo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PedometerService : Service(), SensorEventListener {

    private var sensorManager: SensorManager? = null
    private var stepCounterSensor: Sensor? = null

    private lateinit var prefs: SharedPreferences

    private var stepsToday = 0
    /**
     * -1 means no baseline yet, so the next reading only becomes the baseline and adds no steps.
     */
    private var lastSensorValue = -1f
    /**
     * Holds a yyyy-MM-dd string that is compared with today's string to detect a new day.
     */
    private var lastDate: String = ""
    private var stepGoal = 10000
    private var isTrackingPaused = false
    /**
     * Guards against registering the listener twice, since start intents can arrive repeatedly.
     */
    private var isSensorRegistered = false

    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_PAUSE = "ACTION_PAUSE"
        const val ACTION_STOP = "ACTION_STOP"

        private const val NOTIFICATION_ID = 9001
        private const val PERSISTENT_NOTIFICATION_ID = 9002
        private const val CHANNEL_ID = "pedometer_service_channel"
        private const val PREFS_NAME = "pedometer_prefs"

        private const val KEY_STEPS_TODAY = "pedometer_steps_today"
        private const val KEY_LAST_SENSOR_VALUE = "pedometer_last_sensor_value"
        private const val KEY_LAST_DATE = "pedometer_last_date"
        private const val KEY_GOAL = "pedometer_goal"
        private const val KEY_PAUSED = "pedometer_paused"
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepCounterSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

        loadSavedStates()
        createNotificationChannel()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears anything posted under the other ID before this service posts under
        // NOTIFICATION_ID.
        notificationManager.cancel(PERSISTENT_NOTIFICATION_ID)

        // Activity recognition is a runtime permission only from Android 10, so earlier versions
        // count as granted.
        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        // Without permission the service does not enter the foreground here, and onStartCommand
        // then stops it for start and pause actions.
        if (hasPermission) {
            // From Android 14 the foreground service type must be passed explicitly, here the
            // health type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, is treated as ACTION_START, or as ACTION_PAUSE
        // when tracking was paused.
        val action = intent?.action ?: if (prefs.getBoolean(KEY_PAUSED, false)) ACTION_PAUSE else ACTION_START

        // Stop skips the permission check so the service can always be shut down.
        if (action == ACTION_START || action == ACTION_PAUSE) {
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }

            if (!hasPermission) {
                stopSelf()
                // Not sticky, so the system does not recreate a service that cannot count.
                return START_NOT_STICKY
            }
        }

        when (action) {
            ACTION_START -> {
                // The screen's reset and goal change reach the running service through prefs.
                loadSavedStates()
                isTrackingPaused = false
                prefs.edit().putBoolean(KEY_PAUSED, false).apply()
                registerStepSensor()
                registerKeepAlive()

                // Calling startForeground again refreshes the notification with the counts just
                // reloaded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification())
                }
            }
            ACTION_PAUSE -> {
                isTrackingPaused = true
                // Dropping the baseline keeps the steps walked while paused out of the count.
                prefs.edit().putBoolean(KEY_PAUSED, true).putFloat(KEY_LAST_SENSOR_VALUE, -1f).apply()
                unregisterStepSensor()
                unregisterKeepAlive()

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(NOTIFICATION_ID, buildNotification())
            }
            ACTION_STOP -> {
                unregisterStepSensor()
                unregisterKeepAlive()
                // Passing true also removes the ongoing notification.
                stopForeground(true)
                stopSelf()
            }
        }

        // Sticky, so the system may recreate the service with a null intent, which the fallback
        // above resolves.
        return START_STICKY
    }

    /**
     * Schedules a one-shot broadcast to the keep-alive receiver ten minutes ahead; the fixed
     * request code and matching intent let FLAG_UPDATE_CURRENT reuse one PendingIntent, so each
     * call replaces the earlier alarm instead of adding another.
     */
    private fun registerKeepAlive() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val keepAliveIntent = Intent(this, PedometerKeepAliveReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            this, 2002, keepAliveIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val triggerTime = System.currentTimeMillis() + 10 * 60 * 1000L
        try {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        } catch (e: Exception) {
            // Background scheduling failed
        }
    }

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent or null, so nothing is cancelled when no
     * alarm was set.
     */
    private fun unregisterKeepAlive() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val keepAliveIntent = Intent(this, PedometerKeepAliveReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            this, 2002, keepAliveIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * When the saved date differs from today, including the empty default on first run, count and
     * baseline are zeroed and today's date is written; otherwise both are restored from prefs.
     */
    private fun loadSavedStates() {
        stepGoal = prefs.getInt(KEY_GOAL, 10000)
        isTrackingPaused = prefs.getBoolean(KEY_PAUSED, false)
        val today = getTodayDateString()
        lastDate = prefs.getString(KEY_LAST_DATE, "") ?: ""

        if (lastDate != today) {
            stepsToday = 0
            lastSensorValue = -1f
            prefs.edit().apply {
                putInt(KEY_STEPS_TODAY, 0)
                putFloat(KEY_LAST_SENSOR_VALUE, -1f)
                putString(KEY_LAST_DATE, today)
                apply()
            }
        } else {
            stepsToday = prefs.getInt(KEY_STEPS_TODAY, 0)
            lastSensorValue = prefs.getFloat(KEY_LAST_SENSOR_VALUE, -1f)
        }
    }

    private fun registerStepSensor() {
        // Registers only when not already registered, not paused and the device has a step
        // counter.
        if (!isSensorRegistered && !isTrackingPaused && stepCounterSensor != null) {
            sensorManager?.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL)
            isSensorRegistered = true
        }
    }

    private fun unregisterStepSensor() {
        if (isSensorRegistered) {
            // Passing only the listener removes it from every sensor it was registered for.
            sensorManager?.unregisterListener(this)
            isSensorRegistered = false
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        // Drops events that arrive while paused, even if the listener is still registered.
        if (isTrackingPaused) return

        val rawSensorValue = event.values[0]
        // Runs before the baseline check, so on a new day the baseline is -1 and the day's first
        // reading becomes the baseline.
        checkNewDayReset()

        // A raw value of 0 also becomes the baseline: with baseline 5000 and raw 0, nothing is
        // added, and a later raw 12 adds 12.
        if (lastSensorValue == -1f || rawSensorValue == 0f) {
            lastSensorValue = rawSensorValue
        }

        // A lower counter value means the sensor was reset; only rebase the baseline
        if (rawSensorValue < lastSensorValue) {
            lastSensorValue = rawSensorValue
        } else {
            // With baseline 5000 and raw 5042, 42 steps are added and the baseline moves to 5042;
            // a difference under one step leaves the baseline unchanged, so the fraction carries
            // into the next event.
            val intDelta = (rawSensorValue - lastSensorValue).toInt()
            if (intDelta > 0) {
                stepsToday += intDelta
                lastSensorValue = rawSensorValue
            }
        }

        // Saved on every event so a recreated service resumes from the same count and baseline.
        prefs.edit().apply {
            putInt(KEY_STEPS_TODAY, stepsToday)
            putFloat(KEY_LAST_SENSOR_VALUE, lastSensorValue)
            putString(KEY_LAST_DATE, getTodayDateString())
            apply()
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Compares with the in-memory lastDate that loadSavedStates or an earlier rollover set, and
     * writes the reset to prefs at once.
     */
    private fun checkNewDayReset() {
        val today = getTodayDateString()
        if (lastDate != today) {
            stepsToday = 0
            lastSensorValue = -1f
            lastDate = today
            prefs.edit().apply {
                putInt(KEY_STEPS_TODAY, 0)
                putFloat(KEY_LAST_SENSOR_VALUE, -1f)
                putString(KEY_LAST_DATE, today)
                apply()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Reads the saved paused flag; when paused, no restart alarm is set.
        val isDnDFromToggle = prefs.getBoolean(KEY_PAUSED, false)
        if (!isDnDFromToggle) {
            val intentRestart = Intent(applicationContext, PedometerKeepAliveReceiver::class.java).apply {
                action = "ACTION_RESTART_PEDOMETER"
            }

            val pIntentRestart = PendingIntent.getBroadcast(
                applicationContext, 2003, intentRestart,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // Fires 300 ms later through setAlarmClock, with the same broadcast PendingIntent
            // passed as the alarm's show intent.
            val triggerTime = System.currentTimeMillis() + 300
            val clockInfo = AlarmManager.AlarmClockInfo(triggerTime, pIntentRestart)
            alarmManager?.setAlarmClock(clockInfo, pIntentRestart)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Releases the sensor listener; any keep-alive alarm stays set unless a stop or pause
        // cancelled it.
        unregisterStepSensor()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8; low importance lets the count update without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Pedometer Active Tracking",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows live step count in notification bar"
                setShowBadge(false)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // 2500 steps of a 10000 goal give 25; a goal of 0 gives 0 instead of dividing by zero.
        val progressPercent = if (stepGoal > 0) ((stepsToday.toDouble() / stepGoal) * 100).toInt() else 0

        val openAppIntent = Intent(this, PedometerActivity::class.java)
        val openAppPendingIntent = PendingIntent.getActivity(
            this, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val toggleIntent = Intent(this, PedometerService::class.java).apply {
            // The button sends the opposite of the current state, so tapping it while paused
            // resumes tracking.
            action = if (isTrackingPaused) ACTION_START else ACTION_PAUSE
        }
        // The fixed request code with FLAG_UPDATE_CURRENT makes each rebuild replace the previous
        // button intent's action.
        val togglePendingIntent = PendingIntent.getService(
            this, 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val buttonTitle = if (isTrackingPaused) "Resume Tracking" else "Pause Tracking"
        val statusText = if (isTrackingPaused) "Step Tracking Paused" else "Counting Steps..."
        val description = "Steps: $stepsToday / $stepGoal ($progressPercent% completed)"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(statusText)
            .setContentText(description)
            .setSmallIcon(R.drawable.ic_steps_pedometer)
            .setContentIntent(openAppPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_steps_pedometer, buttonTitle, togglePendingIntent)
            .build()
    }

    private fun getTodayDateString(): String {
        // Locale.US keeps the digits consistent for storing and comparing; the device's default
        // time zone decides where a day ends.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
}
