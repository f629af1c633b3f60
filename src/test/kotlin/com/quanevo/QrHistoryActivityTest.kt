/*
 * Drives the QR history screen under Robolectric against whatever QrHistoryManager stores for the
 * test application. Each test first writes entries through QrHistoryManager.addHistoryItem, then
 * builds QrHistoryActivity and reads its RecyclerView rows back. The rows helper forces a measure
 * and layout pass so the list has child views to inspect. The tests check ordering, type labels,
 * row clicks, per-row delete, the clear-all confirmation dialog, and the manager's own rules on
 * repeats, blank text and its size cap.
 */
package com.quanevo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QrHistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only rows that fit in the 720 by 2000 box are attached, so getChildAt sees the laid-out
     * children rather than every adapter item.
     */
    private fun rows(activity: QrHistoryActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_history)
        list.measure(0, 0)
        list.layout(0, 0, 720, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun savedCodesAreListedNewestFirstAndOneOpensItsResult() {
        QrHistoryManager.addHistoryItem(app, "Meet at 5")
        // Keeps the two entries from being saved within the same millisecond, so newest-first
        // order does not hinge on a tie.
        Thread.sleep(2)
        QrHistoryManager.addHistoryItem(app, "https://example.com")
        val activity = Robolectric.buildActivity(QrHistoryActivity::class.java).setup().get()
        val rows = rows(activity)
        assertEquals(listOf("https://example.com", "Meet at 5"), rows.map { it.text(R.id.tv_item_content) })
        // The time line ends with a type label: the value with a scheme reads as Website, and the
        // free text reads as Text.
        assertEquals(true, rows[0].text(R.id.tv_item_time).endsWith("· Website"))
        assertEquals(true, rows[1].text(R.id.tv_item_time).endsWith("· Text"))

        // Clicking the second row, the older entry, must start QrResultActivity with that entry's
        // text as EXTRA_SCAN_RESULT.
        rows[1].performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QrResultActivity::class.java.name, started.component!!.className)
        assertEquals("Meet at 5", started.getStringExtra("EXTRA_SCAN_RESULT"))
    }

    @Test
    fun deleteRemovesOneAndClearAllEmptiesTheList() {
        listOf("one", "two", "three").forEach { QrHistoryManager.addHistoryItem(app, it); Thread.sleep(2) }
        val activity = Robolectric.buildActivity(QrHistoryActivity::class.java).setup().get()
        // Deleting the first row removes the newest entry, three. rows is called again so the list
        // is laid out after the change.
        rows(activity)[0].findViewById<View>(R.id.btn_item_delete).performClick()
        assertEquals(listOf("two", "one"), rows(activity).map { it.text(R.id.tv_item_content) })

        activity.findViewById<View>(R.id.btn_clear_all).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dialog's positive action and any queued UI update run
        // before visibility is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_state).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_clear_all).visibility)
        // Clear all must also empty the stored history, not only the screen.
        assertEquals(0, QrHistoryManager.getHistory(app).size)
    }

    @Test
    fun historySkipsARepeatOfTheNewestAndBlankTextAndKeepsAHundred() {
        QrHistoryManager.addHistoryItem(app, "same")
        // A second identical text right after the first is not added, and a whitespace-only text
        // is dropped as well.
        QrHistoryManager.addHistoryItem(app, "same")
        QrHistoryManager.addHistoryItem(app, "  ")
        assertEquals(listOf("same"), QrHistoryManager.getHistory(app).map { it.content })

        // After one earlier entry and 105 distinct ones, 106 were offered, yet the history holds
        // at most 100.
        repeat(105) { QrHistoryManager.addHistoryItem(app, "code $it") }
        assertEquals(100, QrHistoryManager.getHistory(app).size)
    }
}
