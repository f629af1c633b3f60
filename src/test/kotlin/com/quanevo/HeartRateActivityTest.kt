/*
 * Measures a pulse with HeartRateActivity from camera frames that are PNG files in a folder named
 * by the camera.frames system property, each a flat red fill. frames writes one 16×16 image per
 * red level and sets the property, and only then is the activity built. measure then steps the
 * main looper 50 ms at a time until the result card appears. The camera permission is granted
 * before each test, and after each test the provider is unbound and the property cleared, so no
 * frames carry over.
 */
package com.quanevo

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeartRateActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** The camera ends with its test: a frame it handed on later would reach the next test's setup, before its app. */
    @After
    fun noCameraFrames() {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().unbindAll()
        System.clearProperty("camera.frames")
    }

    /** Camera frames of a fingertip over the torch: one red level a frame. */
    private fun frames(vararg reds: Int) {
        val dir = folder.newFolder()
        reds.forEachIndexed { i, red ->
            val frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(red, 0, 0)) }
            // The zero-padded three-digit names sort in frame order.
            File(dir, "%03d.png".format(i)).outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        System.setProperty("camera.frames", dir.path)
    }

    /** The measurement's 33 s pass on the main looper's clock at five times the real frames' pace. */
    private fun measure(activity: HeartRateActivity) = waitUntil(30_000) {
        // Each pass moves the looper clock 50 ms, then checks whether the result card is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.findViewById<View>(R.id.card_results).visibility == View.VISIBLE
    }

    private fun HeartRateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aPulseOf75BeatsAMinuteIsMeasuredAndShared() {
        // The stand-in camera serves a frame about every 33 ms: 24 frames a beat is about 75 BPM.
        frames(*IntArray(24) { (205 + 25 * sin(2 * PI * it / 24)).toInt() })
        val activity = Robolectric.buildActivity(HeartRateActivity::class.java).setup().get()
        measure(activity)

        // The final BPM text must parse as a whole number here.
        val bpm = activity.text(R.id.tv_final_bpm).toInt()
        // Allows 9 BPM either side of the 75 that the frames encode.
        assertTrue("measured $bpm BPM", bpm in 66..84)
        assertEquals("Normal / Healthy ✅", activity.text(R.id.tv_bpm_status))
        assertTrue(activity.text(R.id.tv_bpm_analysis).contains("HRV (SDNN): "))

        activity.findViewById<View>(R.id.btn_share).performClick()
        // The share button starts a chooser. The send intent carrying the report is its
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Pulse Rate: $bpm BPM"))
    }

    @Test
    fun aSteadySignalFailsAndTryingAgainWithoutAFingerKeepsWaiting() {
        // A single frame at a constant red level carries no pulse wave, so the measurement fails.
        frames(210)
        val activity = Robolectric.buildActivity(HeartRateActivity::class.java).setup().get()
        measure(activity)
        assertEquals("--", activity.text(R.id.tv_final_bpm))
        assertEquals("Measurement Failed", activity.text(R.id.tv_bpm_status))

        // With the property cleared, the retried scan gets no frames and so sees no finger.
        System.clearProperty("camera.frames")
        activity.findViewById<View>(R.id.btn_try_again).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_scanner).visibility)
        waitUntil { activity.text(R.id.tv_instructions).startsWith("Place your finger fully") }
        // Five more seconds without a finger leave the progress bar at 0, so the measurement never
        // resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0, activity.findViewById<ProgressBar>(R.id.pb_heart_progress).progress)
    }
}
