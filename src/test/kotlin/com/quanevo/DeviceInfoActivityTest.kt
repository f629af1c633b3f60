/*
 * Checks the device info screen against values planted in Robolectric's shadows: the build model
 * and manufacturer, the ActivityManager memory info, and StatFs figures for the data directory.
 * The fixed screen qualifier makes resolution and density predictable. start sets all of these
 * before building the activity, which reads them as it starts.
 */
package com.quanevo

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceInfoActivityTest {

    /**
     * One GiB; the screen's GB figures divide by this, so 8 × gb is shown as 8.00 GB.
     */
    private val gb = 1024L * 1024L * 1024L

    private fun start(): DeviceInfoActivity {
        ShadowBuild.setModel("Pixel 8")
        ShadowBuild.setManufacturer("Google")
        val am = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8 * gb; availMem = 3 * gb })
        // 128 GiB in 4 KiB blocks, 32 GiB of it available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 33_554_432, 8_388_608, 8_388_608)
        return Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
    }

    private fun DeviceInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheDeviceSystemScreenMemoryAndStorage() {
        val activity = start()
        assertEquals("Pixel 8", activity.text(R.id.tv_device_model))
        assertEquals("Google", activity.text(R.id.tv_device_manufacturer))
        // The version and API level come from the SDK Robolectric runs, so the test reads them
        // instead of fixing them.
        assertEquals("Android ${Build.VERSION.RELEASE}", activity.text(R.id.tv_android_version))
        assertEquals("${Build.VERSION.SDK_INT}", activity.text(R.id.tv_api_level))
        assertEquals("720 x 1280 px", activity.text(R.id.tv_screen_resolution))
        assertEquals("320 dpi", activity.text(R.id.tv_screen_density))
        assertEquals("8.00 GB", activity.text(R.id.tv_ram_total))
        assertEquals("3.00 GB", activity.text(R.id.tv_ram_available))
        assertEquals("128.00 GB", activity.text(R.id.tv_storage_total))
        assertEquals("32.00 GB", activity.text(R.id.tv_storage_free))
    }

    @Test
    fun shareSendsTheDeviceReport() {
        val activity = start()
        activity.findViewById<View>(R.id.btn_share).performClick()
        // The chooser wraps the ACTION_SEND intent, which carries both the subject and the report.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Device Information Report: Pixel 8", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report repeats the same formatted figures the screen shows.
        assertTrue(report.contains("- **Manufacturer**: Google"))
        assertTrue(report.contains("- **Total RAM**: 8.00 GB"))
        assertTrue(report.contains("- **Free Storage**: 32.00 GB"))
    }
}
