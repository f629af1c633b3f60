/*
 * Drives Game2048Activity by touching its views and reading or replacing its private currentBoard
 * array through reflection. The board property copies the 16-cell array in both directions, so a
 * test can seed a position, swipe and compare results without sharing an array with the game. Each
 * test seeds a board, sends a down/up touch pair to the game view, then checks the board, score,
 * move count, timer or overlay. New tiles appear in random cells, so assertBoardPlusOneNewTile
 * accepts any one cell that was empty in the expected board and now holds 2 or 4.
 */
package com.quanevo

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Game2048ActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with a freshly set-up
     * activity and game.
     */
    private val activity = Robolectric.buildActivity(Game2048Activity::class.java).setup().get()
    /**
     * The private field is looked up by name, so renaming currentBoard in the activity breaks
     * every test here when the class is constructed.
     */
    private val boardField = Game2048Activity::class.java.getDeclaredField("currentBoard").apply { isAccessible = true }

    /**
     * Copies on read and on write. A later move inside the activity cannot change an array a test
     * already holds, and a seeded array is never the game's own.
     */
    private var board: IntArray
        get() = (boardField.get(activity) as IntArray).copyOf()
        set(value) = boardField.set(activity, value.copyOf())

    init {
        // Robolectric's device has no ANDROID_ID, under which a score is kept until an anonymous sign-in.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-id")
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A drag across the board view, as a finger makes it. */
    private fun swipe(dx: Float, dy: Float) {
        val view = activity.findViewById<View>(R.id.game_2048_view)
        val time = SystemClock.uptimeMillis()
        // Both events share one down time, and the up event comes 100 ms later. It is displaced by
        // dx, dy from the fixed point 200,200, so the view sees a single drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 200f + dx, 200f + dy, 0))
    }

    /**
     * Pads the given leading cells with zeros to 16 cells of a 4×4 board in row-major order. For
     * example, row(2, 4) fills cells 0 and 1 of the top row.
     */
    private fun row(vararg values: Int) = values + IntArray(16 - values.size)

    /** The cells where the board differs from the expected one, less the single new tile. */
    private fun assertBoardPlusOneNewTile(expected: IntArray) {
        // Exactly one cell may differ from the expected board. A wrong merge or slide would show
        // up as a second changed cell and fail the size check.
        val changed = board.indices.filter { board[it] != expected[it] }
        assertEquals(1, changed.size)
        assertEquals(0, expected[changed[0]])
        assertEquals(true, board[changed[0]] in listOf(2, 4))
    }

    @Test
    fun aSwipeMergesEqualTilesAndUndoRestoresThem() {
        // A fresh game starts with two tiles.
        assertEquals(2, board.count { it > 0 })
        val start = row(2, 2, 0, 4, 0, 0, 0, 4)
        board = start
        // The 10-pixel vertical drift is much smaller than the 300-pixel horizontal one, and the
        // expected board shows it still reads as a left swipe.
        swipe(-300f, 10f)
        // In the top row, 2,2,0,4 becomes 4,4. The lone 4 at index 7 slides to index 4. The score
        // of 4 is the value of the single merged tile.
        assertBoardPlusOneNewTile(row(4, 4, 0, 0, 4))
        assertEquals("4", text(R.id.tv_score))
        assertEquals("1", text(R.id.tv_moves))

        activity.findViewById<View>(R.id.btn_undo).performClick()
        assertArrayEquals(start, board)
        assertEquals("0", text(R.id.tv_score))
        assertEquals("0", text(R.id.tv_moves))
        assertEquals("2", text(R.id.tv_undo_badge))
        assertEquals("4", text(R.id.tv_high_score)) // undo never lowers the best
    }

    @Test
    fun eachDirectionSlidesTowardsItsEdgeAndAStillBoardCountsNoMove() {
        // In the top row, the two 2s merge across the gap into a 4 at index 3. The 4 at index 4
        // slides to index 7, and the 4 at index 15 is already at its edge.
        board = row(0, 2, 0, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4)
        swipe(300f, 0f) // right
        assertBoardPlusOneNewTile(row(0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 4))
        board = row(0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 8)
        swipe(0f, 300f) // down
        assertBoardPlusOneNewTile(row(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 8))
        board = row(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 8)
        // Column 3 holds 8s at rows 2 and 3, which merge into 16 at index 3. The 2 at index 12
        // slides up to index 0.
        swipe(0f, -300f) // up: the 8s meet in column 3
        assertBoardPlusOneNewTile(row(2, 0, 0, 16))

        val moves = text(R.id.tv_moves)
        board = row(2, 4)
        swipe(-300f, 0f) // nothing can move left
        assertArrayEquals(row(2, 4), board)
        // A swipe that moves nothing adds no tile and leaves the move counter as it was.
        assertEquals(moves, text(R.id.tv_moves))
        swipe(-5f, 0f) // a tap is not a swipe
        assertArrayEquals(row(2, 4), board)
    }

    @Test
    fun undoNeedsAMoveAndTheOverlaysEndOrContinueTheGame() {
        activity.findViewById<View>(R.id.btn_undo).performClick()
        assertEquals("No move to undo!", ShadowToast.getTextOfLatestToast())

        // The two 1024s merge into 2048, which raises the win overlay.
        board = row(1024, 1024)
        swipe(-300f, 0f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_game_over_overlay).visibility)
        assertEquals("You Win!", text(R.id.tv_overlay_title))
        activity.findViewById<View>(R.id.btn_overlay_secondary).performClick() // keep playing
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_game_over_overlay).visibility)

        // The swipe fills the last empty cell and leaves no pair to merge.
        board = intArrayOf(0, 8, 16, 32, 32, 64, 128, 256, 8, 16, 32, 64, 32, 64, 128, 512)
        swipe(-300f, 0f)
        assertEquals("Game Over!", text(R.id.tv_overlay_title))
        // Game over offers only the primary button; there is no keep-playing choice.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_overlay_secondary).visibility)
        val over = board
        // Once the game is over, swipes no longer change the board.
        swipe(0f, 300f)
        assertArrayEquals(over, board)
        activity.findViewById<View>(R.id.btn_overlay_primary).performClick() // try again
        // Trying again deals a fresh two-tile board.
        assertEquals(2, board.count { it > 0 })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_game_over_overlay).visibility)
    }

    @Test
    fun theClockRunsOnAfterKeepPlaying() {
        board = row(1024, 1024)
        swipe(-300f, 0f)
        // Advances the main looper's clock 2 s so the timer has ticked by the time of the win.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val atWin = text(R.id.tv_timer)
        activity.findViewById<View>(R.id.btn_overlay_secondary).performClick() // keep playing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Equal texts would mean the timer stopped at the win and was not resumed by keep playing.
        assertNotEquals(atWin, text(R.id.tv_timer))
    }
}
