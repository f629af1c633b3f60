/*
 * Registers a shadow magnetometer, starts the metal detector screen and pushes magnetic field
 * readings to its listeners. It checks the field strength, the per-axis values, the gauge and the
 * status band. A test without the sensor checks the missing-sensor messages.
 */
package com.quanevo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MetalDetectorActivityTest {

    private val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * The magnetometer is added only here, so a screen built without start() finds no magnetic
     * sensor.
     */
    private fun start(): MetalDetectorActivity {
        shadowOf(sensorManager).addSensor(magnetometer)
        return Robolectric.buildActivity(MetalDetectorActivity::class.java).setup().get()
    }

    /**
     * Sends one event with the three axis values in µT to every registered listener, with the
     * timestamp fixed at 0.
     */
    private fun field(x: Float, y: Float, z: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(floatArrayOf(x, y, z)).setTimestamp(0).build()
    )

    private fun MetalDetectorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aStrongFieldShowsItsStrengthAxesGaugeAndAWarning() {
        val activity = start()
        // The strength is the vector length: sqrt(30² + 40² + 120²) = sqrt(16900) = 130. It is
        // shown to one decimal and set as the gauge progress.
        field(30f, 40f, 120f)
        assertEquals("130.0", activity.text(R.id.tv_magnetic_value))
        assertEquals("30.0 µT", activity.text(R.id.tv_axis_x))
        assertEquals("40.0 µT", activity.text(R.id.tv_axis_y))
        assertEquals("120.0 µT", activity.text(R.id.tv_axis_z))
        assertEquals(130, activity.findViewById<ProgressBar>(R.id.pb_magnetic_gauge).progress)
        assertEquals("Metal / Electromagnetic Field Detected!", activity.text(R.id.tv_detection_status))
    }

    @Test
    fun theStatusAndGaugeFollowTheFieldBands() {
        val activity = start()
        // 59.9 still reads Normal and 60 reads Magnetic Interference, so 60 is the first value of
        // that band; 110 is already in the detected band.
        field(0f, 0f, 59.9f)
        assertTrue(activity.text(R.id.tv_detection_status).startsWith("Normal"))
        field(0f, 0f, 60f)
        assertTrue(activity.text(R.id.tv_detection_status).startsWith("Magnetic Interference"))
        field(0f, 0f, 110f)
        assertEquals("Metal / Electromagnetic Field Detected!", activity.text(R.id.tv_detection_status))
        // A strength of 400 leaves the gauge at 250.
        field(0f, 0f, 400f)
        assertEquals(250, activity.findViewById<ProgressBar>(R.id.pb_magnetic_gauge).progress)
    }

    @Test
    fun withoutAMagnetometerTheScreenSaysSo() {
        val activity = Robolectric.buildActivity(MetalDetectorActivity::class.java).setup().get()
        assertEquals("No Magnetometer Sensor Found", activity.text(R.id.tv_detection_status))
        assertEquals("Error: Sensor Missing", activity.text(R.id.tv_sensor_accuracy))
    }
}
