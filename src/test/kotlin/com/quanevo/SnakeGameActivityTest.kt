/*
 * Plays SnakeGameActivity one tick at a time by advancing the main looper 180 ms per tick. It
 * inspects the private snakePoints and foodPoint fields by reflection. Every test first answers
 * the control-choice dialog with its first item, then steers with the d-pad buttons and reads the
 * start and pause label, the score views and the stored high score. Food is moved by setting the
 * Point read from the field in place, and the tests rely on the game using that same Point on its
 * next tick.
 */
package com.quanevo

import android.content.Context
import android.graphics.Point
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SnakeGameActivityTest {

    private val activity = Robolectric.buildActivity(SnakeGameActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Assumes the game moves once per 180 ms, so idling for 180 ms times ticks runs that many
     * moves.
     */
    private fun tick(ticks: Int = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180L * ticks))

    @Suppress("UNCHECKED_CAST")
    private fun snake() = SnakeGameActivity::class.java.getDeclaredField("snakePoints")
        .apply { isAccessible = true }.get(activity) as List<Point>

    private fun food() = SnakeGameActivity::class.java.getDeclaredField("foodPoint")
        .apply { isAccessible = true }.get(activity) as Point

    private fun chooseButtons() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 0 is the choice that brings up the on-screen d-pad card.
        dialog.listView.performItemClick(null, 0, 0)
    }

    @Test
    fun theSnakeMovesOnEachTickAndGrowsWhenItEats() {
        chooseButtons()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_dpad).visibility)
        click(R.id.btn_start_pause)
        assertEquals("Pause", text(R.id.btn_start_pause))

        // The snake starts at (7,10) heading right: put the food on the cell after next.
        food().set(9, 10)
        tick()
        // After one tick the head is at (8,10) with the body trailing, and the length is still
        // three.
        assertEquals(listOf(Point(8, 10), Point(7, 10), Point(6, 10)), snake())
        tick()
        // Reaching the food at (9,10) adds a segment and scores 1. Because 1 beats the stored 0,
        // it is also saved as the high score.
        assertEquals(4, snake().size)
        assertEquals(Point(9, 10), snake()[0])
        assertEquals("1", text(R.id.tv_score))
        assertEquals("1", text(R.id.tv_high_score))
        assertEquals(1, activity.getSharedPreferences("snake_game_prefs", Context.MODE_PRIVATE).getInt("snake_game_high_score", 0))
    }

    @Test
    fun steeringRefusesReversalsAndTheWallEndsTheGame() {
        chooseButtons()
        click(R.id.btn_dpad_up)
        tick()
        assertEquals(Point(7, 10), snake()[0]) // no input counts before the start

        click(R.id.btn_start_pause)
        // Food is moved to a corner away from the snake's path, so no eating changes the length or
        // score.
        food().set(0, 0)
        click(R.id.btn_dpad_left) // a reversal into the body is refused
        tick()
        // The refused left turn leaves the heading right, so the head goes from (7,10) to (8,10).
        assertEquals(Point(8, 10), snake()[0])
        click(R.id.btn_dpad_up)
        tick()
        // Up lowers y by one, so rows count downwards from the top.
        assertEquals(Point(8, 9), snake()[0])

        click(R.id.btn_start_pause)
        assertEquals("Resume", text(R.id.btn_start_pause))
        tick(3)
        assertEquals(Point(8, 9), snake()[0]) // paused

        click(R.id.btn_start_pause)
        click(R.id.btn_dpad_right)
        tick(8) // from column 8 the seventh step leaves the 15-column grid
        assertEquals("Restart Game", text(R.id.btn_start_pause))
        // The head stays at column 14, the last of columns 0 to 14. Crossing the wall stops the
        // game instead of moving the snake further.
        assertEquals(Point(14, 9), snake()[0])

        click(R.id.btn_reset)
        // Reset puts the snake back at its start, (7,10), and the button back to Start Game with a
        // score of 0.
        assertEquals(Point(7, 10), snake()[0])
        assertTrue(text(R.id.btn_start_pause) == "Start Game" && text(R.id.tv_score) == "0")
    }

    @Test
    fun aTurnAndAReversalBeforeOneTickDoNotEndTheGame() {
        chooseButtons()
        click(R.id.btn_start_pause)
        food().set(0, 0)
        click(R.id.btn_dpad_up)
        click(R.id.btn_dpad_left) // still a reversal, since the snake has not moved up yet
        tick()
        // Only the up turn took effect, moving the head from (7,10) to (7,9), and the game is
        // still running.
        assertEquals(Point(7, 9), snake()[0])
        assertEquals("Pause", text(R.id.btn_start_pause))
    }
}
