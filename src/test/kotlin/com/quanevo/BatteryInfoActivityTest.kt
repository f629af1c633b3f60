/*
 * Tests the battery screen. It reads the sticky ACTION_BATTERY_CHANGED broadcast when it starts,
 * and again on each new broadcast while it is open. It takes the capacity from BatteryManager's
 * charge counter. broadcast() sends a full reading with scale 100, good health, 4100 mV and
 * Li-ion, so the tests only vary level, temperature, status and plug source. A broadcast sent
 * before start() is shown at once; one sent after needs the main looper idled.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryInfoActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The system's sticky battery broadcast, as a phone sends it on every change. */
    private fun broadcast(level: Int, temperature: Int, status: Int, plugged: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
    )

    private fun start() = Robolectric.buildActivity(BatteryInfoActivity::class.java).setup().get()
    private fun BatteryInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheReadingsOfTheBatteryBroadcastAndManager() {
        broadcast(76, 312, BatteryManager.BATTERY_STATUS_DISCHARGING, 0)
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_000_000)
        val activity = start()
        assertEquals("76%", activity.text(R.id.tv_battery_percent))
        assertEquals(76, activity.findViewById<RamProgressView>(R.id.pb_battery).progress)
        assertEquals("Discharging", activity.text(R.id.tv_battery_status))
        assertEquals("Battery", activity.text(R.id.tv_battery_source))
        assertEquals("Good", activity.text(R.id.tv_battery_health))
        // The temperature extra is in tenths of a degree, so 312 is shown as 31.2 °C.
        assertEquals("31.2 °C", activity.text(R.id.tv_battery_temperature))
        assertEquals("4100 mV", activity.text(R.id.tv_battery_voltage))
        assertEquals("Li-ion", activity.text(R.id.tv_battery_technology))
        assertEquals("3000 mAh", activity.text(R.id.tv_battery_capacity))
    }

    @Test
    fun refreshesOnEachBroadcastWhileOpen() {
        broadcast(40, 300, BatteryManager.BATTERY_STATUS_DISCHARGING, 0)
        val activity = start()
        broadcast(41, 355, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB)
        // The broadcast comes after start, so the looper must run for the screen's receiver to see
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("41%", activity.text(R.id.tv_battery_percent))
        assertEquals("Charging", activity.text(R.id.tv_battery_status))
        assertEquals("USB", activity.text(R.id.tv_battery_source))
        assertEquals("35.5 °C", activity.text(R.id.tv_battery_temperature))
    }

    @Test
    fun missingReadingsShowPlaceholders() {
        val activity = start()
        // Before any battery broadcast in this test, the percentage shows "--".
        assertEquals("--", activity.text(R.id.tv_battery_percent))
        // An intent with no extras reads as level 0, unknown health and no temperature. Capacity
        // shows "N/A" because the charge counter was never set.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0%", activity.text(R.id.tv_battery_percent))
        assertEquals("Unknown", activity.text(R.id.tv_battery_health))
        assertEquals("--", activity.text(R.id.tv_battery_temperature))
        assertEquals("N/A", activity.text(R.id.tv_battery_capacity))
    }

    @Test
    fun shareSendsTheBatteryReport() {
        broadcast(76, 312, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC)
        val activity = start()
        activity.findViewById<View>(R.id.btn_share).performClick()
        // The report goes through a chooser, and each line takes the form "- **Label**: value".
        val report = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("- **Level**: 76%"))
        assertTrue(report.contains("- **Status**: Full"))
        // The AC plug source is written out as "AC Charger".
        assertTrue(report.contains("- **Power Source**: AC Charger"))
        assertTrue(report.contains("- **Temperature**: 31.2 °C"))
    }
}
