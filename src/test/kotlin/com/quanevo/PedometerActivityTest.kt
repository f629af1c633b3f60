/*
 * Drives the pedometer screen and its background service under Robolectric with a simulated
 * step-counter sensor. Each test starts the activity, and runService hands every service-start
 * intent the screen queued to one PedometerService controller. step then sends a cumulative
 * counter reading to the registered listeners and drains the main looper, so the screen and
 * notification 9001 are current before assertions. State lives in the "pedometer_prefs"
 * preferences, which some tests seed before starting the screen or read afterwards. The last two
 * tests call the keep-alive receiver and a restarted service with no screen at all.
 */
package com.quanevo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PedometerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * A step-counter sensor that start registers only when asked, so the missing-sensor case can
     * be tested.
     */
    private val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    private val prefs = app.getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
    /**
     * Kept across runService calls, so later intents reach the same running service instead of a
     * new one.
     */
    private var service: ServiceController<PedometerService>? = null

    private fun start(withSensor: Boolean = true): PedometerActivity {
        // Both permissions are granted up front. The warning test therefore depends only on the
        // sensor and on the explicit permission-result call.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        if (withSensor) shadowOf(sensorManager).addSensor(stepCounter)
        return Robolectric.buildActivity(PedometerActivity::class.java).setup().get()
    }

    /** Hands the intents the screen sent to the service, as the system would. */
    private fun runService() {
        // Drains every queued start intent and returns once none is left. The first intent creates
        // the service with that intent, and later ones are delivered to the existing instance.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(PedometerService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * The counter is a running total, like TYPE_STEP_COUNTER readings, so the steps counted come
     * from differences between readings. Idling the looper runs the posted UI and notification
     * updates.
     */
    private fun step(counter: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(floatArrayOf(counter)).setTimestamp(0).build()
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun PedometerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns null when notification 9001 has not been posted.
        return shadowOf(manager).getNotification(9001)?.extras?.getString(Notification.EXTRA_TEXT)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search that returns the first view of the given type; it is used to reach the
     * goal dialog's input field.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Opens the goal dialog, types the value, confirms it and idles the looper so the result
     * applies before assertions.
     */
    private fun setGoal(activity: PedometerActivity, goal: String) {
        activity.findViewById<View>(R.id.btn_pedometer_set_goal).performClick()
        find(dialog().window!!.decorView, EditText::class.java)!!.setText(goal)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tenStepsAfterTheFirstReadingShowTenSteps() {
        val activity = start()
        runService()
        // The first reading, 1000, only sets the base. 1010 then counts as 10 steps.
        step(1000f)
        step(1010f)
        assertEquals("10", activity.text(R.id.tv_steps))
        // 10 steps are shown in kilometres with two decimals.
        assertEquals("0.01 km", activity.text(R.id.tv_distance))
        // 10 of the default 10000 is 0.1 percent, which displays as 0%.
        assertEquals("0% Complete", activity.text(R.id.tv_percent))
        assertEquals("Steps: 10 / 10000 (0% completed)", notificationText())
    }

    @Test
    fun aResetAndANewGoalHoldWhileTheServiceCounts() {
        val activity = start()
        runService()
        step(1000f)
        step(1010f)
        activity.findViewById<View>(R.id.btn_pedometer_reset).performClick()
        // The reset asks for confirmation, and the positive button confirms it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0", activity.text(R.id.tv_steps))

        // Forwards whatever intents the reset queued to the running service.
        runService()
        // After the reset, 1015 becomes the new base and 1020 adds 5. The 10 counted before the
        // reset and the 5-step gap between 1010 and 1015 are both dropped.
        step(1015f)
        step(1020f)
        assertEquals("5", activity.text(R.id.tv_steps))

        setGoal(activity, "8000")
        // The goal label uses a grouping separator.
        assertEquals("Goal: 8,000 Steps", activity.text(R.id.tv_goal))
        runService()
        step(1021f)
        // One more reading, 1021, gives 6 steps. The notification now measures against 8000, and 6
        // of 8000 still rounds to 0%.
        assertEquals("Steps: 6 / 8000 (0% completed)", notificationText())
    }

    @Test
    fun stepsWhilePausedAreNotCounted() {
        val activity = start()
        runService()
        step(1000f)
        step(1010f)
        activity.findViewById<View>(R.id.btn_pedometer_toggle).performClick()
        assertEquals("Resume Tracking", activity.text(R.id.tv_toggle_title))
        runService()
        // This reading arrives while paused, so the count stays at 10.
        step(1050f)
        assertEquals("10", activity.text(R.id.tv_steps))
        assertEquals("Step Tracking Paused", shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(9001).extras.getString(Notification.EXTRA_TITLE))

        activity.findViewById<View>(R.id.btn_pedometer_toggle).performClick()
        assertEquals("Pause Tracking", activity.text(R.id.tv_toggle_title))
        runService()
        // After resuming, 1060 acts as a fresh base and 1063 adds 3, giving 13. The 50 steps
        // between 1010 and 1060 are skipped.
        step(1060f)
        step(1063f)
        assertEquals("13", activity.text(R.id.tv_steps))
    }

    @Test
    fun theWeeklyAndAchievementDialogsShowToday() {
        // 5200 steps for today are seeded before the screen reads the preferences.
        prefs.edit().putInt("pedometer_steps_today", 5200).apply()
        val activity = start()
        activity.findViewById<View>(R.id.tv_achievements_view_all).performClick()
        val achievements = dialog()
        // At 5200 steps, the first achievement is unlocked and the second is locked; the third
        // shows progress toward 20K.
        assertEquals("Unlocked", achievements.findViewById<TextView>(R.id.tv_dialog_ach_status_1)!!.text.toString())
        assertEquals("Locked", achievements.findViewById<TextView>(R.id.tv_dialog_ach_status_2)!!.text.toString())
        assertEquals("5,200/20K", achievements.findViewById<TextView>(R.id.tv_dialog_ach_progress_text_3)!!.text.toString())
        achievements.dismiss()

        activity.findViewById<View>(R.id.tv_weekly_view_all).performClick()
        val weekly = dialog()
        assertEquals("5,200", weekly.findViewById<TextView>(R.id.tv_stat_total)!!.text.toString())
        // 5200 is below the default goal of 10000, so no day of the seven-row week counts as met.
        assertEquals("0/7 Days", weekly.findViewById<TextView>(R.id.tv_stat_goals)!!.text.toString())
        assertEquals(7, weekly.findViewById<LinearLayout>(R.id.layout_weekly_list)!!.childCount)
    }

    @Test
    fun aMissingSensorOrPermissionShowsTheWarningAndABadGoalIsRefused() {
        val activity = start(withSensor = false)
        // With no step-counter sensor, the warning card shows the missing-sensor text.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_pedometer_warning).visibility)
        assertEquals(activity.getString(R.string.pedometer_sensor_missing), activity.text(R.id.tv_pedometer_warning))

        // A denied permission result replaces the warning with the permission text.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.pedometer_permission_required), activity.text(R.id.tv_pedometer_warning))

        // A goal of 0 is refused with a toast, and the stored goal still reads as the default
        // 10000.
        setGoal(activity, "0")
        assertEquals("Please enter a valid goal step count", ShadowToast.getTextOfLatestToast())
        assertEquals(10000, prefs.getInt("pedometer_goal", 10000))
    }

    @Test
    fun theKeepAliveAlarmRestartsTrackingUnlessPaused() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Called directly, the keep-alive receiver starts the service with ACTION_START and
        // schedules another alarm.
        PedometerKeepAliveReceiver().onReceive(app, Intent(app, PedometerKeepAliveReceiver::class.java))
        assertEquals("ACTION_START", shadowOf(app).nextStartedService.action)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)

        prefs.edit().putBoolean("pedometer_paused", true).apply()
        // With the paused flag set, the receiver starts nothing.
        PedometerKeepAliveReceiver().onReceive(app, Intent(app, PedometerKeepAliveReceiver::class.java))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aStickyRestartKeepsAPausedTrackerPaused() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        prefs.edit().putBoolean("pedometer_paused", true).apply()
        // The service is started with no intent of its own, as after a sticky restart, and it must
        // not clear the paused flag.
        Robolectric.buildService(PedometerService::class.java).create().startCommand(0, 1)
        assertTrue(prefs.getBoolean("pedometer_paused", false))
    }
}
