/*
 * Plays tic-tac-toe through the menu and game screens: the menu's cards, buttons and dialogs
 * produce the intent that starts the game, and the game is then driven by tapping its nine cells.
 * Before each test the whole online database is set to null, so rooms left by earlier tests are
 * gone. The online tests run a host and a guest activity in the same process and let the main
 * looper deliver database updates between taps. board() turns the grid into a nine-character
 * string, row by row, with a dot for each empty cell.
 */
package com.quanevo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TicTacToeActivityTest {

    /**
     * Cell ids in row-major order, so index r*3+c is row r, column c.
     */
    private val cells = listOf(
        R.id.btn_grid_00, R.id.btn_grid_01, R.id.btn_grid_02,
        R.id.btn_grid_10, R.id.btn_grid_11, R.id.btn_grid_12,
        R.id.btn_grid_20, R.id.btn_grid_21, R.id.btn_grid_22
    )

    @Before
    fun emptyTheRooms() {
        // Writing null to the root removes every room before each test.
        FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com").reference.setValue(null)
    }

    /**
     * Runs main-looper work that is due within ms from now; with 0, only work that is already due
     * runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun board(activity: Activity) = cells.joinToString("") { text(activity, it).ifEmpty { "." } }
    /**
     * After each tap the looper moves 600 ms so delayed work, such as the computer's move, has
     * happened before the next tap.
     */
    private fun tap(activity: Activity, vararg cellIndexes: Int) = cellIndexes.forEach {
        activity.findViewById<View>(cells[it]).performClick()
        idle(600)
    }

    /**
     * Searches the view tree depth first and returns the first EditText it finds, or null.
     */
    private fun editIn(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editIn(group.getChildAt(it)) } }

    /** Opens the menu, lets the user act on it, and returns the game the menu starts. */
    private fun fromMenu(action: (TicTacToeMenuActivity) -> Unit): ActivityController<TicTacToeActivity> {
        val menu = Robolectric.buildActivity(TicTacToeMenuActivity::class.java).setup().get()
        action(menu)
        // The menu only records the start; the game is built here from that intent so its extras
        // reach it.
        val intent = shadowOf(menu).nextStartedActivity
        return Robolectric.buildActivity(TicTacToeActivity::class.java, intent).setup()
    }

    /**
     * A null join hosts a new room through the first item of the custom dialog; a code picks the
     * second item and is typed into the next dialog's text field.
     */
    private fun customRoom(join: String?): ActivityController<TicTacToeActivity> = fromMenu { menu ->
        menu.findViewById<View>(R.id.btn_online_custom).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, if (join == null) 0 else 1, 0)
        if (join != null) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            editIn(dialog.window!!.decorView)!!.setText(join)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Lets work posted by the confirm run before the menu's started intent is read.
            idle()
        }
    }

    @Test
    fun friendsTakeTurnsAndACompletedRowWins() {
        val game = fromMenu { it.findViewById<View>(R.id.card_mode_friend).performClick() }.get()
        assertEquals("Player X's Turn", text(game, R.id.tv_turn_indicator))
        // X takes 0 and 1, and O takes 3 and 4, with turns alternating.
        tap(game, 0, 3, 1, 4)
        assertEquals("XX.OO....", board(game))
        // A tap on O's cell changes nothing and keeps the turn with X.
        tap(game, 3) // a filled cell ignores the tap
        assertEquals("Player X's Turn", text(game, R.id.tv_turn_indicator))
        // X completes the top row 0-1-2.
        tap(game, 2)
        assertEquals("Player X Wins!", text(game, R.id.tv_turn_indicator))
        assertEquals("1", text(game, R.id.tv_score_x))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Player X is the winner of this match!", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Taps after the win are ignored.
        tap(game, 5) // the game is over
        assertEquals("XXXOO....", board(game))
    }

    @Test
    fun theComputerBlocksAnOpenLineAtMediumAndHard() {
        for (level in listOf(R.id.btn_diff_medium, R.id.btn_diff_hard)) {
            val game = fromMenu {
                it.findViewById<View>(level).performClick()
                it.findViewById<View>(R.id.card_mode_computer).performClick()
            }.get()
            // The computer answers the corner with the centre.
            tap(game, 0)
            assertEquals("X...O....", board(game))
            // X holds 0 and 1, so O blocks at 2.
            tap(game, 1)
            assertEquals("XXO.O....", board(game))
            // O now threatens 2-4-6: X must block, and the computer then blocks X's 0-3-6.
            tap(game, 6)
            assertEquals("XXOOO.X..", board(game))
        }
    }

    @Test
    fun twoPlayersMeetInACustomRoomAndSeeEachOthersMoves() {
        val host = customRoom(null).get()
        idle()
        // The four-character room code is read from the host game's intent extras.
        val code = host.intent.getStringExtra("room_code")!!
        assertEquals(4, code.length)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.layout_matchmaking_overlay).visibility)
        assertTrue(text(host, R.id.tv_matchmaking_status).contains("Code: $code"))

        val guest = customRoom(code).get()
        idle()
        // Once the guest joins, both overlays hide and the host plays X first.
        assertEquals(View.GONE, host.findViewById<View>(R.id.layout_matchmaking_overlay).visibility)
        assertEquals(View.GONE, guest.findViewById<View>(R.id.layout_matchmaking_overlay).visibility)
        assertEquals("Your Turn (X)", text(host, R.id.tv_turn_indicator))

        // The guest plays O and cannot move before the host.
        tap(guest, 0) // not the guest's turn
        tap(host, 4)
        assertEquals("....X....", board(guest))
        assertEquals("Your Turn (O)", text(guest, R.id.tv_turn_indicator))
        tap(guest, 0)
        tap(host, 3)
        tap(guest, 1)
        tap(host, 5)
        // The host completes the middle row 3-4-5.
        assertEquals("You (Player X) Wins!", text(host, R.id.tv_turn_indicator))
        // The guest's board shows the host's moves as well as its own.
        assertEquals("OO.XXX...", board(guest))
        assertEquals("1", text(guest, R.id.tv_score_o))
    }

    @Test
    fun aRandomMatchJoinsAnotherPlayersWaitingRoomElseOpensOne() {
        val rooms = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com").getReference("ttt_random_rooms")
        // Only the second room is waiting with an empty playerO; the first is already active with
        // two players.
        rooms.child("full").setValue(mapOf("status" to "active", "playerX" to "p1", "playerO" to "p2"))
        rooms.child("open").setValue(mapOf("status" to "waiting", "playerX" to "p3", "playerO" to "", "turn" to "X"))
        // The first random player joins the waiting room and faces its X player, p3.
        val first = fromMenu { it.findViewById<View>(R.id.btn_online_random).performClick() }.get()
        idle()
        assertEquals("Player_X_p3", text(first, R.id.tv_score_o_label))
        assertEquals("Player_X_p3's Turn", text(first, R.id.tv_turn_indicator))

        // With no waiting room left, the second player opens one and waits.
        val second = fromMenu { it.findViewById<View>(R.id.btn_online_random).performClick() }.get()
        idle()
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.layout_matchmaking_overlay).visibility)
        assertEquals("Waiting for Opponent...", text(second, R.id.tv_matchmaking_status))
    }

    @Test
    fun joiningAMissingRoomOrLeavingAMatchEndsTheGame() {
        // A code that is not four digits is refused with a toast.
        customRoom("12").get()
        assertEquals("Please enter a valid 4-digit code", ShadowToast.getTextOfLatestToast())

        // 4321 matches no room in the emptied database, so the join fails and the game closes.
        val lost = customRoom("4321").get()
        idle()
        assertEquals("Join failed: Room is full, invalid, or does not exist.", ShadowToast.getTextOfLatestToast())
        assertTrue(lost.isFinishing)

        val host = customRoom(null)
        idle()
        val guest = customRoom(host.get().intent.getStringExtra("room_code")).get()
        idle()
        // Taking the host through pause, stop and destroy ends the match; the guest gets a toast
        // and closes.
        host.pause().stop().destroy()
        idle()
        assertEquals("Match ended or opponent left.", ShadowToast.getTextOfLatestToast())
        assertTrue(guest.isFinishing)
    }

    @Test
    fun resetWhileTheComputerThinksGivesXTheFirstMove() {
        val game = fromMenu { it.findViewById<View>(R.id.card_mode_computer).performClick() }.get()
        // Without idling, the computer's reply is still pending when reset is tapped; after 600 ms
        // the board must still be empty, with X to move.
        game.findViewById<View>(cells[0]).performClick()
        game.findViewById<View>(R.id.btn_reset).performClick()
        idle(600)
        assertEquals(".........", board(game))
        assertEquals("Player X's Turn", text(game, R.id.tv_turn_indicator))
    }
}
