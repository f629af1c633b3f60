/*
 * Plays the water sort puzzle through its custom view. Taps go straight to the view's tube
 * listener, and the main looper is then advanced so the pour has played out before the board is
 * read. Each tube reads as four ints, 0 marking an empty slot, filled from index 0 upward. The
 * activity keeps the moves, undo badge, level and timer, and saves the level and best score to
 * shared preferences.
 */
package com.quanevo

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WaterSortActivityTest {

    /**
     * The controller is kept so the timer test can pause and resume the activity.
     */
    private val controller = Robolectric.buildActivity(WaterSortActivity::class.java).setup()
    private val activity = controller.get()
    private val view = activity.findViewById<WaterSortView>(R.id.water_sort_view)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A tap on a tube, then time for the pour to play out. */
    private fun tap(tube: Int) {
        // Calling the listener directly skips touch coordinates; the !! fails if no listener is
        // set.
        view.onTubeClickedListener!!(tube)
        // Advancing the clock 800 ms lets the posted pour steps run before the board is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    private fun tubes() = view.tubes.map { it.toList() }

    @Test
    fun pouringMovesTheTopRunIntoAnEmptyTubeAndUndoTakesItBack() {
        // Level 7 to start with: seven full tubes and two empty ones.
        assertEquals("Level 7", text(R.id.tv_card_level_title))
        // Tube 7 is the first of the two empty tubes.
        assertEquals(listOf(0, 0, 0, 0), tubes()[7])
        val before = tubes()
        val source = before[0]
        // run counts equal colours down from the top slot, index 3; for [2, 5, 5, 5] it is 3.
        val run = source.reversed().takeWhile { it == source[3] }.size

        tap(0)
        assertEquals(0, view.selectedTubeIndex)
        tap(7)
        // The whole run moves in one pour. With [2, 5, 5, 5] the source becomes [2, 0, 0, 0] and
        // tube 7 becomes [5, 5, 5, 0].
        assertEquals(source.take(4 - run) + List(run) { 0 }, tubes()[0])
        assertEquals(List(run) { source[3] } + List(4 - run) { 0 }, tubes()[7])
        assertEquals("1", text(R.id.tv_moves_count))
        // The selection is cleared to -1 after a pour.
        assertEquals(-1, view.selectedTubeIndex)

        activity.findViewById<View>(R.id.btn_undo).performClick()
        assertEquals(before, tubes())
        // Undo restores the board exactly, and the undo badge then reads 2.
        assertEquals("2", text(R.id.tv_undo_badge))
    }

    @Test
    fun emptySourcesAndFullTubesRefuseAPour() {
        // Tube 8 is empty, so choosing it as a source is refused with a toast.
        tap(8)
        assertEquals("Empty tube!", ShadowToast.getTextOfLatestToast())
        val before = tubes()
        // Tube 1 is full, so pouring into it is refused, and the board and move count stay
        // unchanged.
        tap(0)
        tap(1)
        assertEquals("Cannot pour!", ShadowToast.getTextOfLatestToast())
        assertEquals(before, tubes())
        assertEquals("0", text(R.id.tv_moves_count))
        activity.findViewById<View>(R.id.btn_undo).performClick()
        assertEquals("No move to undo!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sortingTheLastTubeWinsTheLevelAndSavesTheBest() {
        // Tube 0 holds three 1s, tube 1 four 2s, tube 2 a single 1, and tube 3 is empty; pouring
        // tube 2 into tube 0 leaves every non-empty tube sorted.
        val board = mutableListOf(intArrayOf(1, 1, 1, 0), intArrayOf(2, 2, 2, 2), intArrayOf(1, 0, 0, 0), IntArray(4))
        // Reflection puts these arrays into the private activeTubes field, and the assertion below
        // reads board[0] directly, so the pour must change the arrays in place.
        WaterSortActivity::class.java.getDeclaredField("activeTubes").apply { isAccessible = true }.set(activity, board)
        tap(2)
        tap(0)
        assertArrayEquals(intArrayOf(1, 1, 1, 1), board[0])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_victory_overlay).visibility)
        val prefs = activity.getSharedPreferences("water_sort_prefs", Context.MODE_PRIVATE)
        // A win in one move saves 1 as the best score.
        assertEquals(1, prefs.getInt("water_sort_best_score", 0))

        // Next raises the level to 8, saves it and hides the overlay.
        activity.findViewById<View>(R.id.btn_overlay_next).performClick()
        assertEquals("Level 8", text(R.id.tv_card_level_title))
        assertEquals(8, prefs.getInt("water_sort_current_level", 0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_victory_overlay).visibility)
    }

    @Test
    fun theTimerStandsStillWhileTheGameIsInTheBackground() {
        // Five seconds pass while the activity is paused, yet the timer still reads 00:00 after
        // resuming.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.resume()
        assertEquals("00:00", text(R.id.tv_timer))
    }
}
