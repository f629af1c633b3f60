/*
 * Exercises the recorder screen. Recording writes a file into a recordings folder under the app's
 * files directory, and the screen lists those files as rows with play and delete buttons. Outcomes
 * are checked both on disk, through recordings(), and on screen. The microphone permission picks
 * the path: granted before start, a record tap records at once; otherwise the tap asks for it, and
 * a denial leaves nothing recorded.
 */
package com.quanevo

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun start(): VoiceRecorderActivity = Robolectric.buildActivity(VoiceRecorderActivity::class.java).setup().get()

    private fun VoiceRecorderActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * listFiles returns null when the folder does not exist; orEmpty turns that into an empty
     * list, so the denial test can check for emptiness.
     */
    private fun recordings() = File(app.filesDir, "recordings").listFiles().orEmpty().toList()

    @Test
    fun aRecordingIsListedAfterRecordAndStop() {
        // The permission is granted before the activity starts, so the first tap records without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty_recordings).visibility)
        activity.findViewById<View>(R.id.btn_record).performClick()
        // The button reads "Stop" while recording; the second click stops and saves the file.
        assertEquals("Stop", activity.text(R.id.btn_record))
        activity.findViewById<View>(R.id.btn_record).performClick()

        val file = recordings().single()
        // The expected name is Recording_, eight digits, an underscore, six digits and .m4a, as in
        // Recording_20240101_120000.m4a used below.
        assertTrue(file.name.matches(Regex("Recording_\\d{8}_\\d{6}\\.m4a")))
        val list = activity.findViewById<LinearLayout>(R.id.layout_recordings)
        assertEquals(1, list.childCount)
        assertEquals(file.name, list.getChildAt(0).findViewById<TextView>(R.id.tv_recording_name).text.toString())
        assertEquals("Saved ${file.name}", activity.text(R.id.tv_record_status))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty_recordings).visibility)
    }

    @Test
    fun aRecordingPlaysAndIsDeleted() {
        // The file exists before the activity starts, so it is listed when the screen is created.
        val file = File(app.filesDir, "recordings").apply { mkdirs() }.resolve("Recording_20240101_120000.m4a")
        // 2048 bytes shows as "2.0 KB": 2048 / 1024 with one decimal.
        file.writeBytes(ByteArray(2048))
        // ShadowMediaPlayer can only prepare a data source it has media info for; this one gets a
        // duration of 3000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val activity = start()
        val row = activity.findViewById<LinearLayout>(R.id.layout_recordings).getChildAt(0)
        assertEquals("2.0 KB", row.findViewById<TextView>(R.id.tv_recording_size).text.toString())

        // The first tap on the play button starts playback, and a second tap on the same button
        // stops it.
        row.findViewById<View>(R.id.btn_play_recording).performClick()
        assertEquals("Playing ${file.name}", activity.text(R.id.tv_record_status))
        row.findViewById<View>(R.id.btn_play_recording).performClick()
        assertEquals("Stopped", activity.text(R.id.tv_record_status))

        // Delete removes the file from disk and its row from the list.
        row.findViewById<View>(R.id.btn_delete_recording).performClick()
        assertFalse(file.exists())
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.layout_recordings).childCount)
    }

    @Test
    fun withoutTheMicrophonePermissionNothingIsRecorded() {
        val activity = start()
        activity.findViewById<View>(R.id.btn_record).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        // The request result is not delivered by itself here, so the test passes in a denial for
        // the request the activity made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone permission is needed to record", ShadowToast.getTextOfLatestToast())
        assertEquals("Record", activity.text(R.id.btn_record))
        assertTrue(recordings().isEmpty())
    }
}
