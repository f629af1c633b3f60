/*
 * Runs the junk-cleanup screen against real files written under the test app's cache and external
 * files folders, using its one action button for both scanning and cleaning. scan() taps that
 * button, answers a permission screen if one was started for a result, and waits until the title
 * offers Clean; tapping again then asks for confirmation in a dialog before deleting. Results are
 * read from the size labels, the toasts, which files still exist and the entries
 * StorageHistoryManager keeps.
 */
package com.quanevo

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StorageCleanupActivityTest {

    /**
     * Kotlin runs init blocks and property initializers in textual order, so the external folder
     * is registered before the activity below is built.
     */
    init { ShadowEnvironment.addExternalDir("sdcard") }

    private val activity = Robolectric.buildActivity(StorageCleanupActivity::class.java).setup().get()
    /**
     * The !! fails the test at construction if no external files folder is available.
     */
    private val files = activity.getExternalFilesDir(null)!!

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Parent folders are created first, then exactly size zero bytes are written, so each file's
     * length equals size.
     */
    private fun file(dir: File, name: String, size: Int) = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
    /**
     * Each pass advances the main looper by 50 ms so delayed posts run, and waitUntil sleeps
     * between checks so background work can finish.
     */
    private fun settleUntil(condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition()
    }

    /** Taps Scan, answers the All Files Access screen if the app opens it, and waits for results. */
    private fun scan() {
        click(R.id.btn_action)
        // Only a screen started for a result is answered with RESULT_OK; if none was started, the
        // scan continues without it.
        shadowOf(activity).nextStartedActivityForResult?.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        // The title turning into the Clean offer marks the end of the scan.
        settleUntil { text(R.id.tv_btn_action_title).startsWith("Clean ") }
    }

    @Test
    fun scanFindsJunkAndCleanDeletesTheTickedFilesAndKeepsAHistoryEntry() {
        val cache = file(activity.cacheDir, "thumbs/a.bin", 2048)
        val temp = file(files, "session.tmp", 1024)
        val log = file(files, "logs/crash.log", 512)
        val empty = File(files, "old").apply { mkdirs() }
        scan()
        // Sizes are shown in KB with one decimal: 2048 bytes is 2.0 KB and 512 bytes is 0.5 KB.
        assertEquals("2.0 KB", text(R.id.tv_size_cache))
        assertEquals("1.0 KB", text(R.id.tv_size_temp))
        assertEquals("0.5 KB", text(R.id.tv_size_logs))
        // The shared folders of the emulated card are empty too, so the count is at least one.
        assertTrue(text(R.id.tv_size_empty).matches(Regex("[1-9]\\d* Folders")))
        // The total is 2048 + 1024 + 512 = 3584 bytes, which is 3.5 KB; empty folders add no
        // bytes.
        assertEquals("3.5 KB", text(R.id.tv_junk_found_stat))

        // After these clicks temp, logs and empty folders are ticked and cache is not, so the
        // offer is 1024 + 512 = 1536 bytes, or 1.5 KB.
        listOf(R.id.cb_temp, R.id.cb_logs, R.id.cb_empty).forEach { click(it) }
        assertEquals("Clean 1.5 KB", text(R.id.tv_btn_action_title))
        // Cleaning opens a confirmation dialog, and its positive button starts the deletion.
        click(R.id.btn_action)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The title changes to Back to Tools once deletion has finished.
        settleUntil { text(R.id.tv_btn_action_title) == "Back to Tools" }

        assertFalse(temp.exists() || log.exists() || empty.exists())
        // The unticked cache file is left in place.
        assertTrue(cache.exists())
        assertEquals("1.5 KB", text(R.id.tv_junk_size))
        assertEquals("1.5 KB freed", ShadowToast.getTextOfLatestToast())
        val history = StorageHistoryManager.getHistory(activity)
        assertEquals(1, history.size)
        // The history stores exact byte counts per category, not the rounded labels.
        assertEquals(1536L, history[0].totalFreedBytes)
        assertEquals(1024L, history[0].tempBytes)
        assertEquals(512L, history[0].logsBytes)
    }

    @Test
    fun filesFallIntoOneCategoryByNameAndSmallMediaIsNotLarge() {
        // The name starts with log and ends in .tmp; the test expects the file counted under temp
        // only.
        file(files, "log_upload.tmp", 100)
        // A 4096-byte video is expected to stay out of the large category.
        file(files, "clip.mp4", 4096)
        file(files, "notes.txt", 10)
        scan()
        assertEquals("0.1 KB", text(R.id.tv_size_temp))
        // Categories with nothing found are shown as 0.0 MB rather than in KB.
        assertEquals("0.0 MB", text(R.id.tv_size_logs))
        assertEquals("0.0 MB", text(R.id.tv_size_large))
    }

    @Test
    fun cleaningNeedsACategoryAndCancelKeepsTheFiles() {
        val temp = file(files, "a.tmp", 300)
        scan()
        click(R.id.btn_action)
        // With no category ticked, the action refuses with a toast instead of opening the dialog.
        assertEquals("Please select at least one category to clean", ShadowToast.getTextOfLatestToast())
        click(R.id.cb_temp)
        click(R.id.btn_action)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Lets any posted work run before checking that the file and the history are untouched.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(temp.exists())
        assertTrue(StorageHistoryManager.getHistory(activity).isEmpty())
    }

    @Test
    fun historyOpensFromTheHeaderAndShareReportsTheScan() {
        file(files, "x.log", 2048)
        scan()
        click(R.id.btn_history)
        // The history button starts the history screen directly.
        assertEquals(StorageHistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(R.id.btn_share)
        // Share starts a chooser, and the report travels as the EXTRA_TEXT of the intent wrapped
        // in its EXTRA_INTENT.
        val report = shadowOf(activity).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
            .getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        // The report is passed as the failure message so a mismatch prints it in full.
        assertTrue(report, report.contains("Logs: 2.0 KB") && report.contains("Total Junk: 2.0 KB"))
    }
}
