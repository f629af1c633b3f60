/*
 * Drives QuickNoteActivity's note grid and its add and edit dialog. The activity field is replaced
 * through start() to reopen the screen, so notes seen afterwards must have come from storage. The
 * grid and dialog getters re-read the current activity and the latest shown dialog on every use,
 * so helpers called after a restart act on the new screen. card and titles idle the main looper
 * first so that updates queued by a save, delete or search are applied before children are read.
 */
package com.quanevo

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickNoteActivityTest {

    /**
     * JUnit makes a new instance for every test method, so each test starts with its own freshly
     * set-up activity.
     */
    private var activity = start()

    private fun start() = Robolectric.buildActivity(QuickNoteActivity::class.java).setup().get()
    private val grid get() = activity.findViewById<RecyclerView>(R.id.rv_notes)
    /**
     * Always the most recently shown dialog, so after tapping the add button or a card it refers
     * to the dialog that tap opened.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as Dialog

    private fun card(position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return grid.getChildAt(position)
    }
    private fun titles(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tv_note_title).text.toString() }
    }
    private fun fill(title: String, content: String) {
        dialog.findViewById<EditText>(R.id.et_note_title).setText(title)
        dialog.findViewById<EditText>(R.id.et_note_content).setText(content)
    }
    private fun tapInDialog(id: Int) = dialog.findViewById<View>(id).performClick()
    /**
     * Opens a blank dialog, types both fields and saves without checking the outcome, so a refused
     * note simply leaves the grid unchanged.
     */
    private fun add(title: String, content: String) {
        activity.findViewById<View>(R.id.fab_add_note).performClick()
        fill(title, content)
        tapInDialog(R.id.btn_dialog_save)
    }

    @Test
    fun aSavedNoteSurvivesARestartOfTheScreen() {
        activity.findViewById<View>(R.id.fab_add_note).performClick()
        assertEquals("New Note", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        fill("Groceries", "Milk and eggs")
        tapInDialog(R.id.layout_note_color_yellow)
        tapInDialog(R.id.btn_dialog_save)
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)

        // Finishing and rebuilding the activity drops everything held in memory, so the note must
        // be read back from storage.
        activity.finish()
        activity = start()
        assertEquals(listOf("Groceries"), titles())
        assertEquals("Milk and eggs", card(0).findViewById<TextView>(R.id.tv_note_content).text.toString())
    }

    @Test
    fun aNoteIsEditedSharedAndDeleted() {
        add("Groceries", "Milk")
        card(0).performClick()
        assertEquals("Edit Note", dialog.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        assertEquals("Milk", dialog.findViewById<EditText>(R.id.et_note_content).text.toString())
        fill("Shopping", "Milk and bread")
        // Share uses the fields as currently typed, before saving, and joins title and content
        // with a blank line.
        tapInDialog(R.id.btn_dialog_share)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Shopping\n\nMilk and bread", sent.getStringExtra(Intent.EXTRA_TEXT))
        tapInDialog(R.id.btn_dialog_save)
        assertEquals(listOf("Shopping"), titles())

        card(0).performClick()
        tapInDialog(R.id.btn_dialog_delete)
        assertEquals("Note deleted", ShadowToast.getTextOfLatestToast())
        // With the only note gone, the empty-state layout appears.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_notes).visibility)
        activity.finish()
        activity = start()
        // An empty list after the restart shows the delete was stored, not only removed from the
        // grid.
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun searchMatchesTitleOrContentAndAnUntitledNoteIsRefused() {
        add("Groceries", "Milk")
        add("Ideas", "A new GROWTH plan")
        add("Call mum", "")
        val search = activity.findViewById<EditText>(R.id.et_search_notes)
        // Lower-case gro matches Groceries by title and GROWTH by content, so matching ignores
        // case and checks both fields. Ideas, added after Groceries, is listed first.
        search.setText("gro")
        assertEquals(listOf("Ideas", "Groceries"), titles())
        search.setText("nothing like it")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_notes).visibility)
        activity.findViewById<View>(R.id.btn_clear_search).performClick()
        assertEquals(3, titles().size)

        // A title of only spaces counts as missing, so the note is refused with a toast and the
        // count stays at three.
        add("  ", "content without a title")
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast())
        assertEquals(3, titles().size)
    }
}
