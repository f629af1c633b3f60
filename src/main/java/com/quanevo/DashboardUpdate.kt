/*
 * Writes already-gathered storage, step, battery and RAM values into MainActivity's dashboard
 * views, and since it touches only views it must run on the main thread. Each metric has a success
 * flag. When the flag is set, text and progress are filled in; when it is clear, fallback text is
 * shown and the progress bar keeps its previous value.
 */
package com.quanevo

import java.util.Locale

suspend fun MainActivity.updateDashboardViews(
    storageSuccess: Boolean,
    usedPercent: Int,
    freeBytes: Long,
    stepsSuccess: Boolean,
    steps: Int,
    stepPercent: Int,
    goal: Int,
    batterySuccess: Boolean,
    batteryPct: Int,
    isCharging: Boolean,
    ramSuccess: Boolean,
    ramPercent: Int,
    freeRam: Long
) {
    if (storageSuccess) {
        tvDbStoragePercent.text = "$usedPercent%"
        pbDbStorage.progress = usedPercent
        tvDbStorageFree.text = "${formatBytes(freeBytes)} Free"
    } else {
        tvDbStoragePercent.text = "0%"
        tvDbStorageFree.text = "Unavailable"
    }
    
    if (stepsSuccess) {
        // The US locale groups digits the same way on every device, so 12345 steps prints as
        // "12,345".
        tvDbStepsCount.text = String.format(Locale.US, "%,d", steps)
        pbDbSteps.progress = stepPercent
        tvDbStepsGoal.text = String.format(Locale.US, "Goal: %,d", goal)
    } else {
        tvDbStepsCount.text = "0"
        tvDbStepsGoal.text = "Goal: 10,000"
    }
    
    if (batterySuccess) {
        tvDbBatteryPercent.text = "$batteryPct%"
        pbDbBattery.progress = batteryPct
        tvDbBatteryDetail.text = if (isCharging) "Charging" else "Discharging"
    } else {
        tvDbBatteryPercent.text = "0%"
        tvDbBatteryDetail.text = "Unavailable"
    }
    
    if (ramSuccess) {
        tvDbRamPercent.text = "$ramPercent%"
        pbDbRam.progress = ramPercent
        tvDbRamDetail.text = "${formatBytes(freeRam)} Free"
    } else {
        tvDbRamPercent.text = "0%"
        tvDbRamDetail.text = "Unavailable"
    }
}
