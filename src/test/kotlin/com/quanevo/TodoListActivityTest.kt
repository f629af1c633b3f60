/*
 * Drives the to-do screen under Robolectric through its real views. Tasks are added by tapping the
 * add button and filling in the text field of the dialog it opens. Rows are read back from the
 * RecyclerView only after the main looper has been idled. Each test instance builds and sets up
 * one activity, and the restart test swaps in a fresh one to show that tasks and their ticks
 * outlive it.
 */
package com.quanevo

import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TodoListActivityTest {

    /**
     * This is a var so the restart test can replace the activity; the helpers below read whichever
     * instance is current.
     */
    private var activity = start()

    private fun start() = Robolectric.buildActivity(TodoListActivity::class.java).setup().get()
    /**
     * These are getters rather than vals, so after a restart they resolve in the new activity, and
     * each use of dialog finds the latest dialog shown.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_tasks)
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun row(position: Int): View {
        // Idling runs queued adapter updates and layout first; without it getChildAt could return
        // a stale row or null.
        shadowOf(Looper.getMainLooper()).idle()
        return list.getChildAt(position)
    }
    private fun titles(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Only laid-out children are read, so this gives the visible rows in screen order.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_task_title).text.toString() }
    }
    /**
     * Searches the view tree depth first for the first EditText and returns null if there is none,
     * which makes the !! in answer fail the test.
     */
    private fun field(view: View): EditText? =
        view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
    private fun answer(text: String) {
        // Searching from the decor view finds the input wherever the dialog's layout places it.
        field(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun add(title: String) {
        activity.findViewById<View>(R.id.fab_add_task).performClick()
        answer(title)
    }

    @Test
    fun tasksAreAddedTickedAndKeptAcrossARestart() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty).visibility)
        add("Buy milk")
        add("Call mum")
        // The newest task is listed first: "Call mum" was added second and sits at row 0.
        assertEquals(listOf("Call mum", "Buy milk"), titles())
        // Row 1 is "Buy milk". Ticking it gives "2 Tasks" and "1 Completed", and the title gets
        // the strike-through paint flag.
        row(1).findViewById<View>(R.id.cb_task).performClick()
        assertEquals("2 Tasks", text(R.id.tv_task_count))
        assertEquals("1 Completed", text(R.id.tv_completed_count))
        val ticked = row(1).findViewById<TextView>(R.id.tv_task_title)
        assertTrue(ticked.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)

        // The activity is finished and a new one started; the same order and completed count show
        // the tasks were stored outside the activity.
        activity.finish()
        activity = start()
        assertEquals(listOf("Call mum", "Buy milk"), titles())
        assertEquals("1 Completed", text(R.id.tv_completed_count))
    }

    @Test
    fun aTaskIsEditedAndDeletedButNeverGivenABlankTitle() {
        add("Buy milk")
        // A title of spaces only is dropped, so the count stays at the singular "1 Task".
        add("   ")
        assertEquals("1 Task", text(R.id.tv_task_count))
        // Tapping a row opens an edit dialog. A new answer replaces the title, while an empty
        // answer leaves it unchanged.
        row(0).performClick()
        answer("Buy bread")
        assertEquals(listOf("Buy bread"), titles())
        row(0).performClick()
        answer("")
        assertEquals(listOf("Buy bread"), titles())

        // Deleting the last task gives the plural "0 Tasks" and shows the empty layout again.
        row(0).findViewById<View>(R.id.btn_delete_task).performClick()
        assertEquals("0 Tasks", text(R.id.tv_task_count))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty).visibility)
    }

    @Test
    fun aSecondTapOnDeleteWhileTheRowLeavesIsIgnored() {
        add("Buy milk")
        add("Call mum")
        // The same delete view is clicked twice before idling, so the second click lands while the
        // row's removal is pending. Only "Call mum" may go, and "Buy milk" must remain.
        val delete = row(0).findViewById<View>(R.id.btn_delete_task)
        delete.performClick()
        delete.performClick()
        assertEquals(listOf("Buy milk"), titles())
    }

    @Test
    fun clearCompletedAsksFirstAndRemovesOnlyTickedTasks() {
        // With nothing ticked, clearing shows a toast instead of a confirmation dialog.
        activity.findViewById<View>(R.id.btn_clear_completed).performClick()
        assertEquals("No completed tasks to clear", ShadowToast.getTextOfLatestToast())

        add("Buy milk")
        add("Call mum")
        row(0).findViewById<View>(R.id.cb_task).performClick()
        activity.findViewById<View>(R.id.btn_clear_completed).performClick()
        // With one task ticked, the dialog names the count. Confirming removes that task, and the
        // toast repeats the count.
        assertEquals("Remove 1 completed task?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 task cleared", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Buy milk"), titles())
        assertEquals("0 Completed", text(R.id.tv_completed_count))
    }
}
