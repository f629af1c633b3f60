/*
 * Feeds accelerometer and magnetometer events to the compass screen and checks the heading, field
 * strength, accuracy, course lock, sharing and location text. The sensors are registered with the
 * shadow SensorManager before the activity is built, since the activity looks them up at start;
 * one test skips this step to reach the missing-sensor path. A JUnit rule wraps each test with
 * WebStandInsRule, which the location test relies on.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompassActivityTest {

    @get:Rule
    val web = WebStandInsRule()

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)

    private fun start(): CompassActivity {
        shadowOf(sensorManager).addSensor(accelerometer)
        shadowOf(sensorManager).addSensor(magnetometer)
        return Robolectric.buildActivity(CompassActivity::class.java).setup().get()
    }

    /**
     * Delivers one event synchronously to every listener on the shadow manager, always with high
     * accuracy, which is what the accuracy label then reports.
     */
    private fun send(sensor: Sensor, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(0).build()
    )

    /** The phone lies flat; the field's horizontal part along -x means it faces east, along -y south. */
    private fun face(x: Float, y: Float) = repeat(60) {
        send(accelerometer, 0f, 0f, 9.81f)
        send(magnetometer, x, y, -40f)
    }

    private fun CompassActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aHeadingOf90DegreesShowsEast() {
        val activity = start()
        face(-30f, 0f)
        assertEquals("EAST", activity.text(R.id.tv_heading_direction))
        assertEquals("90°", activity.text(R.id.tv_heading_degree))
        assertEquals("East", activity.text(R.id.tv_stats_heading_lbl))
        // The field strength is the length of the vector: √(30² + 0² + 40²) = 50 μT.
        assertEquals("50 μT", activity.text(R.id.tv_stats_mag_field))
        assertEquals("High", activity.text(R.id.tv_accuracy_status_bold))
    }

    @Test
    fun aLockedCourseShowsTheTurnBackOntoIt() {
        val activity = start()
        face(-30f, 0f)
        // Locking records the current heading, so it has to come after face.
        activity.findViewById<View>(R.id.btn_target).performClick()
        assertEquals("🔒 Course locked at 90°", ShadowToast.getTextOfLatestToast())
        // At the locked heading the offset is zero, which is shown as Aligned.
        assertEquals("90°\n(Aligned)", activity.text(R.id.tv_heading_degree))

        face(0f, -30f)
        assertEquals("SOUTH", activity.text(R.id.tv_heading_direction))
        // Going from 90 to 180 degrees is a clockwise turn of 90, labelled R.
        assertEquals("180°\n(R 90°)", activity.text(R.id.tv_heading_degree))

        activity.findViewById<View>(R.id.btn_target).performClick()
        // A second click unlocks the course, and the offset line goes away.
        assertEquals("180°", activity.text(R.id.tv_heading_degree))
    }

    @Test
    fun sharingSendsTheReadingAsAnImage() {
        clearFileProviderCache()
        val activity = start()
        face(-30f, 0f)
        activity.findViewById<View>(R.id.btn_bottom_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // No location permission is granted in this test, so the shared text carries the
        // unknown-location fallback.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("° East\nLocation: Location unknown"))
        assertEquals("com.quanevo.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // The image written for sharing must exist and be non-empty under the cache directory's
        // shared_images folder.
        assertTrue(File(app.cacheDir, "shared_images/compass_reading.png").length() > 0)
    }

    @Test
    fun withoutALocationFixTheCityComesFromTheConnection() {
        // Granting the permission without supplying a fix leaves the activity to name the city
        // from the connection.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = start()
        // The lookup finishes after start-up, so the test waits for the text to change.
        waitUntil { activity.text(R.id.tv_location) != "Location unknown" }
        assertEquals("Sylhet, Bangladesh", activity.text(R.id.tv_location))
    }

    @Test
    fun missingSensorsAreReported() {
        // Built without registering any sensors, unlike start.
        val activity = Robolectric.buildActivity(CompassActivity::class.java).setup().get()
        assertEquals("Compass sensors missing on this device!", ShadowToast.getTextOfLatestToast())
        assertEquals("No Sensor", activity.text(R.id.tv_accuracy_status_bold))
    }
}
