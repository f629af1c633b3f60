package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FlashlightActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private fun addTorch() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameraManager.setTorchMode("0", false)
    }

    private fun start(): FlashlightActivity = Robolectric.buildActivity(FlashlightActivity::class.java).setup().get()

    private fun FlashlightActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun tappingThePowerButtonSwitchesTheTorch() {
        addTorch()
        val activity = start()
        activity.findViewById<View>(R.id.layout_center_power).performClick()
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        assertEquals("FLASHLIGHT ON", activity.text(R.id.tv_power_state))

        activity.findViewById<View>(R.id.layout_center_power).performClick()
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        assertEquals("FLASHLIGHT OFF", activity.text(R.id.tv_power_state))
    }

    @Test
    fun strobeAndSosFlashTheTorchOneAtATime() {
        addTorch()
        val activity = start()
        val strobe = activity.findViewById<SwitchMaterial>(R.id.switch_strobe)
        val sos = activity.findViewById<SwitchMaterial>(R.id.switch_sos)
        sos.isChecked = true
        waitUntil { shadowOf(cameraManager).getTorchMode("0") }
        waitUntil { !shadowOf(cameraManager).getTorchMode("0") }

        strobe.isChecked = true
        assertFalse(sos.isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_strobe_freq).visibility)
        activity.findViewById<android.widget.SeekBar>(R.id.sb_strobe).progress = 4
        assertEquals("Frequency: 5 Hz", activity.text(R.id.tv_strobe_frequency))
        waitUntil { shadowOf(cameraManager).getTorchMode("0") }
        strobe.isChecked = false
    }

    @Test
    fun withoutAFlashThePowerButtonOpensTheScreenLightAndPresetsDimIt() {
        val activity = start()
        assertEquals("Camera flash hardware not available on this device", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.layout_center_power).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_fullscreen_overlay).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_normal_ui).visibility)

        activity.findViewById<View>(R.id.btn_qa_low).performClick()
        assertEquals("37%", activity.text(R.id.tv_brightness_percent_label))
        assertEquals(0.3f, activity.window.attributes.screenBrightness, 0.001f)

        activity.findViewById<View>(R.id.btn_exit_overlay).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_fullscreen_overlay).visibility)
        assertEquals(-1f, activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun theBatteryBroadcastFillsTheCards() {
        val activity = start()
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 412)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("90%", activity.text(R.id.tv_battery_percent_card))
        assertEquals("41.2°C", activity.text(R.id.tv_temperature_bottom))
        assertEquals("Warm", activity.text(R.id.tv_shield_safe_card))
    }

    @Test
    fun settingsAreSavedAndReadByTheFlashlight() {
        val settings = Robolectric.buildActivity(FlashlightSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.switch_awake).performClick()
        settings.findViewById<View>(R.id.switch_sound).performClick()
        val prefs = app.getSharedPreferences("flashlight_settings", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("keep_screen_awake", false))
        assertFalse(prefs.getBoolean("sound_effects", true))

        val flags = start().window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }
}
