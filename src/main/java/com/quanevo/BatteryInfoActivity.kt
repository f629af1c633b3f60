package com.quanevo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale

/**
 * Battery level, charging state and source, health, temperature, voltage and technology from the
 * sticky ACTION_BATTERY_CHANGED broadcast, and the remaining charge from BatteryManager. The
 * receiver is registered while the screen is in front, so every new broadcast refreshes it.
 */
class BatteryInfoActivity : AppCompatActivity() {

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnShare: ImageButton

    private lateinit var pbBattery: RamProgressView
    private lateinit var tvBatteryPercent: TextView
    private lateinit var tvBatteryStatus: TextView
    private lateinit var tvBatterySource: TextView
    private lateinit var tvBatteryHealth: TextView
    private lateinit var tvBatteryTemperature: TextView
    private lateinit var tvBatteryVoltage: TextView
    private lateinit var tvBatteryTechnology: TextView
    private lateinit var tvBatteryCapacity: TextView

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { updateBatteryInfo(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_info)

        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        window.statusBarColor = Color.TRANSPARENT

        btnBack = findViewById(R.id.btn_back)
        btnShare = findViewById(R.id.btn_share)
        pbBattery = findViewById(R.id.pb_battery)
        tvBatteryPercent = findViewById(R.id.tv_battery_percent)
        tvBatteryStatus = findViewById(R.id.tv_battery_status)
        tvBatterySource = findViewById(R.id.tv_battery_source)
        tvBatteryHealth = findViewById(R.id.tv_battery_health)
        tvBatteryTemperature = findViewById(R.id.tv_battery_temperature)
        tvBatteryVoltage = findViewById(R.id.tv_battery_voltage)
        tvBatteryTechnology = findViewById(R.id.tv_battery_technology)
        tvBatteryCapacity = findViewById(R.id.tv_battery_capacity)

        btnBack.setOnClickListener { finish() }
        btnShare.setOnClickListener { shareReport() }
    }

    override fun onResume() {
        super.onResume()
        // The broadcast is sticky, so registering hands back the latest one at once (null when the
        // system has sent none yet).
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { updateBatteryInfo(it) }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(batteryReceiver)
    }

    private fun updateBatteryInfo(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, level 45 on scale 50 gives 90%. Missing extras show 0%.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else 0
        pbBattery.setProgress(percent)
        tvBatteryPercent.text = "$percent%"

        tvBatteryStatus.text = when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "Full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not Charging"
            else -> "Unknown"
        }
        tvBatterySource.text = when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC Charger"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
            else -> "Battery"
        }
        tvBatteryHealth.text = when (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheat"
            BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over Voltage"
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
            BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
            else -> "Unknown"
        }
        // The extra is in tenths of a degree: 312 gives 31.2 °C.
        val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        tvBatteryTemperature.text = if (temp != Int.MIN_VALUE) String.format(Locale.US, "%.1f °C", temp / 10f) else "--"
        val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        tvBatteryVoltage.text = if (voltage > 0) "$voltage mV" else "--"
        tvBatteryTechnology.text = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)?.takeIf { it.isNotEmpty() } ?: "Unknown"

        // The charge counter is in microampere-hours; zero or less means the device doesn't report it.
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val chargeUah = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        tvBatteryCapacity.text = if (chargeUah > 0) "${chargeUah / 1000} mAh" else "N/A"
    }

    private fun shareReport() {
        val report = buildString {
            append("# Battery Status Report\n\n")
            append("- **Level**: ${tvBatteryPercent.text}\n")
            append("- **Status**: ${tvBatteryStatus.text}\n")
            append("- **Power Source**: ${tvBatterySource.text}\n")
            append("- **Health**: ${tvBatteryHealth.text}\n")
            append("- **Temperature**: ${tvBatteryTemperature.text}\n")
            append("- **Voltage**: ${tvBatteryVoltage.text}\n")
            append("- **Technology**: ${tvBatteryTechnology.text}\n")
            append("- **Capacity**: ${tvBatteryCapacity.text}\n")
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Battery Status Report")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        startActivity(Intent.createChooser(intent, "Share Battery Report"))
    }
}
