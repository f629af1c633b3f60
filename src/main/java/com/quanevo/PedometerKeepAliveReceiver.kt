/*
 * Handles two broadcasts that keep a step-counting foreground service alive. An intent with action
 * ACTION_RESTART_PEDOMETER posts the tracking notification and starts PedometerService without
 * further checks. Any other intent is treated as the keep-alive alarm. Unless the pedometer_paused
 * flag in pedometer_prefs is set, that path restarts the service when it is not found running and
 * then schedules itself again ten minutes later. Both paths post notification 9002 before starting
 * the service, and withdraw it if the start throws. buildNotification reads the same preferences
 * to show today's steps and a pause or resume action.
 */
package com.quanevo

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class PedometerKeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        if (action == "ACTION_RESTART_PEDOMETER") {
            // 1. Show the tracking notification
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posted before the start call so the ongoing notification is visible as soon as the
            // service is requested; 9002 is the same ID cancelled below if the start fails.
            nm.notify(9002, buildNotification(context))

            // 2. Start pedometer sensor service
            val serviceIntent = Intent(context, PedometerService::class.java).apply {
                this.action = "ACTION_START"
            }
            try {
                // From Android O a start from the background must go through
                // startForegroundService; older releases use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } catch (e: Exception) {
                // A start that threw leaves no service behind the notification, so it is removed.
                nm.cancel(9002)
            }
            // Returning here skips the re-arm step further down, so this path never schedules the
            // next keep-alive alarm.
            return
        }

        // Otherwise, it is the keep-alive alarm
        
        // 1. Read user pause preference
        val prefs = context.getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
        val isPaused = prefs.getBoolean("pedometer_paused", false)

        // When paused, nothing is started and no new alarm is set, so the keep-alive chain stops
        // until something else schedules it.
        if (!isPaused) {
            // 2. Check if service is running
            if (!isServiceRunning(context, PedometerService::class.java)) {
                // Automatically start it!
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Without ACTIVITY_RECOGNITION on Android Q and later, this returns before the
                    // re-arm step, which also ends the alarm chain.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        return
                    }
                }

                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(9002, buildNotification(context))

                val serviceIntent = Intent(context, PedometerService::class.java).apply {
                    this.action = "ACTION_START"
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                } catch (e: Exception) {
                    nm.cancel(9002)
                }
            }

            // 3. Set alarm again
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            if (alarmManager != null) {
                val keepIntent = Intent(context, PedometerKeepAliveReceiver::class.java)
                // Request code 2002 with the same receiver intent yields a matching PendingIntent
                // each time, so setting it replaces the pending alarm instead of adding a second
                // one.
                val keepPending = PendingIntent.getBroadcast(
                    context,
                    2002,
                    keepIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Wall-clock milliseconds ten minutes ahead: 10 × 60 × 1000 = 600000.
                val triggerTime = System.currentTimeMillis() + 10 * 60 * 1000L
                try {
                    // setAndAllowWhileIdle lets the wake-up fire during Doze; an exception here is
                    // swallowed, which leaves no next alarm.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, keepPending)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun buildNotification(context: Context): Notification {
        val prefs = context.getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
        val steps = prefs.getInt("pedometer_steps_today", 0)
        val goal = prefs.getInt("pedometer_goal", 10000)
        val isPaused = prefs.getBoolean("pedometer_paused", false)

        // Truncated integer percentage: 2500 of 10000 gives 25, 15000 gives 150 because nothing
        // caps it, and a goal of 0 or less gives 0 instead of dividing by zero.
        val progressPct = if (goal > 0) ((steps.toDouble() / goal.toDouble()) * 100).toInt() else 0

        val activityIntent = Intent(context, PedometerActivity::class.java)
        val activityPending = PendingIntent.getActivity(
            context,
            0,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val toggleIntent = Intent(context, PedometerService::class.java)
        // The action inverts the stored flag, so a paused tracker offers ACTION_START and a
        // running one offers ACTION_PAUSE, matching actionLabel below.
        toggleIntent.action = if (isPaused) "ACTION_START" else "ACTION_PAUSE"
        val pToggleIntent = PendingIntent.getService(context, 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val actionLabel = if (isPaused) "Resume Tracking" else "Pause Tracking"
        val segmentTitle = if (isPaused) "Step Tracking Paused" else "Counting Steps..."
        val segmentMessage = "Steps: $steps / $goal ($progressPct% completed)"

        // Ongoing keeps it from being swiped away, and only-alert-once lets repeated notify calls
        // on ID 9002 refresh the text without sounding again.
        return NotificationCompat.Builder(context, "pedometer_service_channel")
            .setContentTitle(segmentTitle)
            .setContentText(segmentMessage)
            .setSmallIcon(R.drawable.ic_steps_pedometer)
            .setContentIntent(activityPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.ic_steps_pedometer, actionLabel, pToggleIntent)
            .build()
    }

    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getRunningServices is deprecated and on recent Android versions reports only the
        // caller's own services, which covers this check since only this app's service class is
        // looked for.
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matching is by fully qualified class name.
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
