/*
 * Checks the 2048 leaderboard against Firebase Auth and the Realtime Database. Each test starts
 * signed out, with leaderboard_2048 emptied. Entries are keyed by an id and hold name, score and
 * timestamp. The first test follows the full path: the game stores its best score under the
 * device, signs in anonymously, the auth screen keeps that account's uid through an email sign-in,
 * and the leaderboard shows the merged entries. The other two tests check ranking and the empty
 * state.
 */
package com.quanevo

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Leaderboard2048ActivityTest {

    private val scores = FirebaseDatabase.getInstance().getReference("leaderboard_2048")

    @Before
    fun signedOutWithAnEmptyBoard() {
        FirebaseAuth.getInstance().signOut()
        scores.setValue(null)
    }

    /**
     * Runs work queued on the main looper. Each activity step is followed by idle so that
     * callbacks posted there have run before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun signIn(auth: Activity, email: String, password: String) {
        auth.findViewById<EditText>(R.id.et_email).setText(email)
        auth.findViewById<EditText>(R.id.et_password).setText(password)
        auth.findViewById<View>(R.id.btn_sign_in).performClick()
        idle()
    }

    @Test
    fun signingInFromTheGamePutsTheBestScoreOnTheLeaderboard() {
        val app = RuntimeEnvironment.getApplication()
        // The best score of 512 in the game's preferences is what the game uploads on start.
        app.getSharedPreferences("game_2048_prefs", Context.MODE_PRIVATE).edit().putInt("game_2048_high_score", 512).apply()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-id")
        // A higher score already on the board, so the game's entry should rank second.
        scores.child("someone").setValue(mapOf("name" to "Rita", "score" to 2048, "timestamp" to 1L))
        // On start the game puts its best score under the device, then under an anonymous user.
        val game = Robolectric.buildActivity(Game2048Activity::class.java).setup().get()
        idle()
        val anonymous = FirebaseAuth.getInstance().currentUser!!
        assertTrue(anonymous.isAnonymous)

        game.findViewById<View>(R.id.btn_high_score_history).performClick()
        // An anonymous user is not enough to view the leaderboard; the game starts the auth screen
        // for a result.
        assertEquals("Authentication required to view Leaderboard!", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(game).nextStartedActivityForResult
        val auth = Robolectric.buildActivity(Auth2048Activity::class.java, request.intent).setup().get()
        signIn(auth, "ann@example.com", "secret1")
        assertTrue(auth.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        val user = FirebaseAuth.getInstance().currentUser!!
        assertFalse(user.isAnonymous)
        // The uid is unchanged, so the anonymous account became the email account and its entry
        // stays with this user.
        assertEquals(anonymous.uid, user.uid)

        // Returning RESULT_OK to the game makes it start the leaderboard as a plain activity.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, null)
        val board = Robolectric.buildActivity(Leaderboard2048Activity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        idle()
        assertEquals(View.GONE, board.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals("Rita", text(board, R.id.tv_podium1_name))
        // Scores are shown with grouping separators.
        assertEquals("2,048", text(board, R.id.tv_podium1_score))
        assertEquals("Player", text(board, R.id.tv_podium2_name))
        assertEquals("512", text(board, R.id.tv_podium2_score))
        assertEquals("-", text(board, R.id.tv_podium3_name)) // the device's entry moved to the user
    }

    @Test
    fun theTopThreeStandOnThePodiumAndTheRestAreRankedBelow() {
        // Scores 300, 12345, 40, 900 and 75 go under uid0 to uid4. Sorted in descending order, P1,
        // P3 and P0 take the podium, with P4 and P2 below.
        for ((i, score) in listOf(300, 12345, 40, 900, 75).withIndex()) {
            scores.child("uid$i").setValue(mapOf("name" to "P$i", "score" to score, "timestamp" to 0L))
        }
        val board = Robolectric.buildActivity(Leaderboard2048Activity::class.java).setup().get()
        idle()
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous) // read after an anonymous sign-in
        assertEquals(listOf("P1", "12,345", "P3", "900", "P0", "300"), listOf(
            R.id.tv_podium1_name, R.id.tv_podium1_score, R.id.tv_podium2_name, R.id.tv_podium2_score,
            R.id.tv_podium3_name, R.id.tv_podium3_score
        ).map { text(board, it) })
        val list = board.findViewById<RecyclerView>(R.id.leaderboard_recycler_view)
        // The list is measured and laid out by hand at 720×1000 so that its row views exist and
        // can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1000)
        // Ranks continue after the podium, at 4 and 5.
        assertEquals(listOf("4 P4 75", "5 P2 40"), (0 until list.childCount).map { row ->
            listOf(R.id.tv_rank, R.id.tv_name, R.id.tv_score).joinToString(" ") { list.getChildAt(row).findViewById<TextView>(it).text }
        })
    }

    @Test
    fun anEmptyBoardShowsTheEmptyState() {
        val board = Robolectric.buildActivity(Leaderboard2048Activity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, board.findViewById<View>(R.id.progress_bar).visibility)
        // With no entries, the empty state shows in place of the podium.
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.layout_empty_state).visibility)
        assertEquals(View.GONE, board.findViewById<View>(R.id.layout_podium).visibility)
    }
}
