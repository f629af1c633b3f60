/*
 * Seeds cleanup history through StorageHistoryManager, then opens the history screen and checks
 * its list, per-entry delete and clear-all. Entries are added before start(), so they already
 * exist when the screen is set up. Results are read both from the views and from getHistory, so
 * every action is checked on screen and in storage.
 */
package com.quanevo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StorageHistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(StorageHistoryActivity::class.java).setup().get()
    /**
     * The freed amount fills both the second and the fourth constructor arguments; the remaining
     * arguments are fixed numbers.
     */
    private fun add(timestamp: Long, freed: Long) =
        StorageHistoryManager.addHistoryItem(app, StorageHistoryItem(timestamp, freed, 0, freed, 0, 0, 1))

    /**
     * Measures the list and places it in a 1000 by 2000 box so the RecyclerView creates child rows
     * that getChildAt can return.
     */
    private fun StorageHistoryActivity.list() = findViewById<RecyclerView>(R.id.rv_storage_history).apply {
        measure(0, 0); layout(0, 0, 1000, 2000)
    }

    @Test
    fun listsCleanupsNewestFirstAndDeletesOne() {
        add(1_000L, 3L * 1024 * 1024)
        // The entry with the later timestamp is expected at the top, and 1536 bytes reads as 1.5
        // KB.
        add(2_000L, 1536)
        val activity = start()
        val list = activity.list()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Freed 1.5 KB", list.getChildAt(0).findViewById<TextView>(R.id.tv_storage_history_freed).text.toString())
        // Deleting row 0 removes the entry at 2000, which leaves only 1000 in storage and one row
        // on screen.
        list.getChildAt(0).findViewById<View>(R.id.btn_storage_history_delete).performClick()
        assertEquals(listOf(1_000L), StorageHistoryManager.getHistory(app).map { it.timestamp })
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Entry deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearAllAsksFirstAndLeavesTheEmptyState() {
        add(1_000L, 10)
        val activity = start()
        activity.findViewById<View>(R.id.btn_clear_all_history).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(StorageHistoryManager.getHistory(app).isEmpty())
        // The empty-state view replaces the list once nothing is left.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_history).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_storage_history).visibility)
        // A second clear with nothing stored only shows a toast.
        activity.findViewById<View>(R.id.btn_clear_all_history).performClick()
        assertEquals("No history to clear", ShadowToast.getTextOfLatestToast())
    }
}
