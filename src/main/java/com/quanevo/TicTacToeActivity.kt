/*
 * Runs a tic-tac-toe screen in three modes: two players sharing the device, a local X against a
 * computer O, or two devices joined through a Firebase Realtime Database room. onCreate reads the
 * mode from the intent and the theme and player id from SharedPreferences, then wires the views
 * and click handlers; initGame then either clears a local board or starts room matchmaking. Local
 * play runs click → makeMove → checkWin/isBoardFull → declareWinner or declareDraw, and against
 * the computer a delayed AI move follows, chosen by random, heuristic or minimax play. Online play
 * writes moves to the room, and one persistent room listener rebuilds board, turn, winner and
 * reset state from every snapshot, overwriting the shared `board` array. Delayed work runs on one
 * main-thread Handler, which resetBoard and onDestroy clear.
 */
package com.quanevo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.Random
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * All game state lives in fields shared by the local and online paths. A cell index 0–8 maps
 * row-major onto the grid, so index = row * 3 + column; checkWin, evaluateBoard and the grid
 * buttons all rely on this layout.
 */
class TicTacToeActivity : AppCompatActivity() {

    /**
     * Preference file and key under which the chosen theme id is kept between launches.
     */
    companion object {
        private const val PREFS_NAME = "ttt_prefs"
        private const val KEY_THEME = "ttt_theme"
    }

    // Views
    private var rootLayout: View? = null
    /**
     * The lateinit views are assigned in initViews, which onCreate runs before anything that reads
     * them.
     */
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var tvTurnIndicator: TextView
    private lateinit var tvScoreXLabel: TextView
    private lateinit var tvScoreOLabel: TextView
    private lateinit var tvScoreX: TextView
    private lateinit var tvScoreO: TextView
    private lateinit var layoutMatchmakingOverlay: View
    private lateinit var tvMatchmakingStatus: TextView
    private lateinit var btnReset: MaterialButton
    /**
     * Filled in row-major order by initViews, so a button's list index is the same as its board
     * index.
     */
    private val gridButtons = mutableListOf<MaterialButton>()

    // Game State
    private var board = Array(9) { "" } // empty string means empty cell, "X" or "O"
    private var gameMode = "friend" // Options: "friend", "computer", "online_random", "online_custom"
    /**
     * Any value other than 1 or 2 falls to the minimax search in triggerComputerMove.
     */
    private var aiDifficulty = 2 // 1: Easy, 2: Medium, 3: Hard
    /**
     * "create" makes this device host a custom room as X; any other value joins an existing room
     * as O.
     */
    private var customAction = "create"
    /**
     * Used as the key under ttt_custom_rooms and shown in titles; it stays empty if the intent
     * carries no code.
     */
    private var roomCode = ""

    /**
     * Drives local turn order; online it is copied from the room's "turn" field on each active
     * snapshot.
     */
    private var isXTurn = true
    private var scoreX = 0
    private var scoreO = 0
    /**
     * Gates cell clicks, turn-indicator updates and the delayed AI callbacks; a win or draw clears
     * it.
     */
    private var isGameActive = true
    /**
     * Shown as the O label; online it is built from the first four characters of the other
     * player's id.
     */
    private var opponentName = "Opponent"
    private var activeThemeId = 1 // 1: Blue, 2: Green, 3: Slate

    private val random = Random()
    /**
     * Every delayed step is posted here, so removeCallbacksAndMessages(null) in resetBoard and
     * onDestroy cancels pending AI moves and matchmaking steps together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences

    // Firebase & Online Multiplayer States
    private var isOnlineMatch = false
    private lateinit var database: DatabaseReference
    /**
     * First eight characters of a random UUID, saved so the device keeps the same id across
     * launches; matchmaking compares it to skip rooms this device created.
     */
    var myPlayerId = ""
    /**
     * Set to "X" when this device creates a room and to "O" only after a join transaction commits.
     */
    var myPlayerSymbol = "" // "X" or "O"
    /**
     * Recomputed from the room's turn field on each active snapshot; online clicks are ignored
     * while it is false.
     */
    var isMyTurn = false
    /**
     * Set only by setupRoomListener; move writes, reset requests and onDestroy cleanup all go
     * through it and do nothing while it is null.
     */
    private var activeRoomRef: DatabaseReference? = null
    private var matchmakingListener: ValueEventListener? = null
    private var roomListener: ValueEventListener? = null
    /**
     * The room listener fires on every change, so this flag keeps the result dialog from reopening
     * for a winner that is already stored; it is cleared when an active snapshot shows no winner,
     * or by resetLocalBoard.
     */
    private var hasDeclaredWinner = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tic_tac_toe)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With nothing saved the theme falls back to 1.
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // Read Intent parameters
        gameMode = intent.getStringExtra("game_mode") ?: "friend"
        // Missing extras give medium difficulty here, and the lines around it default to friend
        // mode, room creation and an empty code.
        aiDifficulty = intent.getIntExtra("ai_difficulty", 2)
        customAction = intent.getStringExtra("custom_action") ?: "create"
        roomCode = intent.getStringExtra("room_code") ?: ""

        // Initialize Firebase Real-time Database with explicit URL
        database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com").reference

        // Get or generate a unique local player ID
        val savedId = prefs.getString("ttt_player_id", null)
        if (savedId == null) {
            // The substring keeps the first eight characters of the UUID text; the id is saved at
            // once so later launches reuse it.
            myPlayerId = UUID.randomUUID().toString().substring(0, 8)
            prefs.edit().putString("ttt_player_id", myPlayerId).apply()
        } else {
            myPlayerId = savedId
        }

        // True for both "online_random" and "online_custom".
        isOnlineMatch = gameMode.startsWith("online")

        // Views must be found before listeners, theme and game setup run, since each of those
        // touches them; the theme is applied before initGame so the first turn text uses the saved
        // accent colour.
        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)
        initGame()
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.ttt_game_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        tvTurnIndicator = findViewById(R.id.tv_turn_indicator)
        tvScoreXLabel = findViewById(R.id.tv_score_x_label)
        tvScoreOLabel = findViewById(R.id.tv_score_o_label)
        tvScoreX = findViewById(R.id.tv_score_x)
        tvScoreO = findViewById(R.id.tv_score_o)
        layoutMatchmakingOverlay = findViewById(R.id.layout_matchmaking_overlay)
        tvMatchmakingStatus = findViewById(R.id.tv_matchmaking_status)
        btnReset = findViewById(R.id.btn_reset)

        // Collect the 9 cells, row by row
        gridButtons.add(findViewById(R.id.btn_grid_00))
        gridButtons.add(findViewById(R.id.btn_grid_01))
        gridButtons.add(findViewById(R.id.btn_grid_02))
        gridButtons.add(findViewById(R.id.btn_grid_10))
        gridButtons.add(findViewById(R.id.btn_grid_11))
        gridButtons.add(findViewById(R.id.btn_grid_12))
        gridButtons.add(findViewById(R.id.btn_grid_20))
        gridButtons.add(findViewById(R.id.btn_grid_21))
        gridButtons.add(findViewById(R.id.btn_grid_22))
    }

    /**
     * Attaches the back, reset and cell click handlers; all moves enter the game through these.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Offline the board clears at once; online this only sets this player's reset flag, and
        // the board clears when the room listener sees both flags set.
        btnReset.setOnClickListener {
            if (isOnlineMatch) {
                requestOnlineReset()
            } else {
                resetBoard()
            }
        }

        gridButtons.forEachIndexed { index, button ->
            button.setOnClickListener {
                // Clicks are ignored after a finish and on taken cells. Online they also need
                // isMyTurn, and against the computer only X's turn counts, so taps during the AI
                // delay do nothing.
                if (isGameActive && board[index].isEmpty()) {
                    if (isOnlineMatch) {
                        if (isMyTurn) {
                            makeOnlineMove(index)
                        }
                    } else {
                        if (gameMode == "friend") {
                            // Both players take turns locally
                            makeMove(index, if (isXTurn) "X" else "O")
                        } else {
                            // Local Player is always X
                            if (isXTurn) {
                                makeMove(index, "X")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scores always start at zero. Local modes clear the board now, while online modes leave it
     * alone until the room listener supplies the stored board.
     */
    private fun initGame() {
        // Setup Score Labels
        scoreX = 0
        scoreO = 0
        tvScoreX.text = "0"
        tvScoreO.text = "0"

        when (gameMode) {
            "friend" -> {
                tvScoreXLabel.setText(R.string.ttt_score_player_x)
                tvScoreOLabel.setText(R.string.ttt_score_friend)
                tvToolbarTitle.text = "Friend Match"
                resetBoard()
            }
            "computer" -> {
                tvScoreXLabel.setText(R.string.ttt_score_player_x)
                tvScoreOLabel.setText(R.string.ttt_score_computer)
                // 1 is Easy, 2 is Medium and any other value is Hard, matching the branch in
                // triggerComputerMove.
                val diffStr = when (aiDifficulty) {
                    1 -> "Easy"
                    2 -> "Medium"
                    else -> "Hard"
                }
                tvToolbarTitle.text = "vs Computer ($diffStr)"
                resetBoard()
            }
            "online_random" -> {
                tvScoreXLabel.setText(R.string.ttt_score_player_x)
                tvScoreOLabel.text = "Online Opponent"
                tvToolbarTitle.text = "Online Match"
                startRealMatchmaking()
            }
            "online_custom" -> {
                tvScoreXLabel.setText(R.string.ttt_score_player_x)
                tvScoreOLabel.text = "Room Friend"
                tvToolbarTitle.text = "Custom Room ($roomCode)"
                startRealCustomRoomMatchmaking()
            }
        }
    }

    /**
     * Pending handler callbacks are cancelled first, so a computer move scheduled for the old
     * round cannot land on the new board; X always opens the round.
     */
    private fun resetBoard() {
        mainHandler.removeCallbacksAndMessages(null)
        board = Array(9) { "" }
        isXTurn = true
        isGameActive = true
        gridButtons.forEach {
            it.text = ""
            it.isEnabled = true
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F8FAFC"))
        }
        updateTurnIndicator()
    }

    /**
     * Shows the overlay, picks a name from the list after 2200 ms, then hides the overlay and
     * clears the board 1000 ms later; both steps sit on mainHandler, so resetBoard or onDestroy
     * before they fire cancels them.
     */
    private fun startSimulatedMatchmaking() {
        layoutMatchmakingOverlay.visibility = View.VISIBLE
        tvMatchmakingStatus.setText(R.string.ttt_searching)

        mainHandler.postDelayed({
            // Pick a random bot name
            val names = arrayOf("Comet_88", "Pixel_Fox", "Drift_Walker", "Pro_Player", "Alpha_Toe")
            opponentName = names[random.nextInt(names.size)]

            tvScoreOLabel.text = opponentName
            tvMatchmakingStatus.text = "Connected with $opponentName!\nReady to Play!"
            triggerHapticFeedback(true)

            mainHandler.postDelayed({
                layoutMatchmakingOverlay.visibility = View.GONE
                resetBoard()
            }, 1000L)
        }, 2200L)
    }

    /**
     * Works like startSimulatedMatchmaking with a 3000 ms first delay; the name suffix is
     * nextInt(900) + 100, a number from 100 to 999.
     */
    private fun startSimulatedCustomRoomMatchmaking() {
        layoutMatchmakingOverlay.visibility = View.VISIBLE
        if (customAction == "create") {
            tvMatchmakingStatus.text = "Room Created!\nCode: $roomCode\nWaiting for Friend…"
        } else {
            tvMatchmakingStatus.text = "Connecting to Room $roomCode…"
        }

        mainHandler.postDelayed({
            opponentName = "Friend_" + (Random().nextInt(900) + 100)
            tvScoreOLabel.text = opponentName
            tvMatchmakingStatus.text = "Friend joined Room $roomCode!\nReady to Play!"
            triggerHapticFeedback(true)

            mainHandler.postDelayed({
                layoutMatchmakingOverlay.visibility = View.GONE
                resetBoard()
            }, 1000L)
        }, 3000L)
    }

    /**
     * Places the symbol and locks the cell, then tests for a win before testing for a full board,
     * so a winning ninth move counts as a win, not a draw. Otherwise it passes the turn, and when
     * O is next in computer or online mode it schedules the bot's reply.
     */
    private fun makeMove(position: Int, player: String) {
        board[position] = player
        val button = gridButtons[position]
        button.text = player
        button.isEnabled = false

        // X takes the theme accent colour; O is always red.
        val xColor = getAccentColor()
        val oColor = Color.parseColor("#EF4444") // Modern Danger Red
        button.setTextColor(if (player == "X") xColor else oColor)

        triggerHapticFeedback(false)

        if (checkWin(player)) {
            declareWinner(player)
        } else if (isBoardFull()) {
            declareDraw()
        } else {
            isXTurn = !isXTurn
            updateTurnIndicator()

            // If it is Computer/Bot's turn, trigger bot moves
            if (!isXTurn) {
                if (gameMode == "computer") {
                    triggerComputerMove()
                } else if (gameMode.startsWith("online")) {
                    triggerSimulatedOnlineMove()
                }
            }
        }
    }

    /**
     * Returns early once the game has ended, so callers such as applyThemeColors cannot overwrite
     * the final "Wins" or draw text. Online it reads isMyTurn; locally it reads isXTurn and fills
     * the string resource's format argument with the mover's label.
     */
    private fun updateTurnIndicator() {
        if (!isGameActive) return

        val turnResStr = getString(R.string.ttt_turn_indicator)
        if (isOnlineMatch) {
            if (isMyTurn) {
                tvTurnIndicator.text = "Your Turn ($myPlayerSymbol)"
                tvTurnIndicator.setTextColor(getAccentColor())
            } else {
                tvTurnIndicator.text = "$opponentName's Turn"
                tvTurnIndicator.setTextColor(Color.parseColor("#EF4444"))
            }
        } else {
            if (isXTurn) {
                tvTurnIndicator.text = String.format(turnResStr, "Player X")
                tvTurnIndicator.setTextColor(getAccentColor())
            } else {
                val opponent = if (gameMode == "friend") "Player O" else if (gameMode == "computer") "Computer" else opponentName
                tvTurnIndicator.text = String.format(turnResStr, opponent)
                tvTurnIndicator.setTextColor(Color.parseColor("#EF4444"))
            }
        }
    }

    // --- BOT AI LOGIC ---

    private fun triggerComputerMove() {
        // Every cell is disabled so the player cannot tap during the 600 ms delay; the callback
        // skips its move if the game is no longer active when it fires.
        gridButtons.forEach { it.isEnabled = false }
        tvTurnIndicator.text = "Computer is thinking…"

        mainHandler.postDelayed({
            if (!isGameActive) return@postDelayed
            val move = when (aiDifficulty) {
                1 -> getRandomMove()
                2 -> getMediumMove()
                else -> getBestMove()
            }

            // Re-enable empty cells
            gridButtons.forEachIndexed { i, button ->
                if (board[i].isEmpty()) button.isEnabled = true
            }
            makeMove(move, "O")
        }, 600L)
    }

    /**
     * Same pattern as triggerComputerMove with the medium strategy; the delay is 700 plus
     * nextInt(600), so between 700 and 1299 ms.
     */
    private fun triggerSimulatedOnlineMove() {
        gridButtons.forEach { it.isEnabled = false }
        tvTurnIndicator.text = "$opponentName is thinking…"

        mainHandler.postDelayed({
            if (!isGameActive) return@postDelayed
            val move = getMediumMove() // Use Medium strategy for simulated online players
            gridButtons.forEachIndexed { i, button ->
                if (board[i].isEmpty()) button.isEnabled = true
            }
            makeMove(move, "O")
        }, (700 + random.nextInt(600)).toLong())
    }

    /**
     * Callers reach this only while some cell is empty; with none, nextInt(0) would throw
     * IllegalArgumentException.
     */
    private fun getRandomMove(): Int {
        val emptyCells = board.indices.filter { board[it].isEmpty() }
        return emptyCells[random.nextInt(emptyCells.size)]
    }

    /**
     * Each trial fills an empty cell and then restores it, so the board is unchanged when the
     * method returns. Priority is win, then block, then centre, then random. Example: with O on 0
     * and 1 and X on 3 and 4, the first loop returns 2, winning at once even though X also
     * threatens 5.
     */
    private fun getMediumMove(): Int {
        // 1. Try to win
        for (i in 0..8) {
            if (board[i].isEmpty()) {
                board[i] = "O"
                if (checkWin("O")) {
                    board[i] = ""
                    return i
                }
                board[i] = ""
            }
        }
        // 2. Try to block X from winning
        for (i in 0..8) {
            if (board[i].isEmpty()) {
                board[i] = "X"
                if (checkWin("X")) {
                    board[i] = ""
                    return i
                }
                board[i] = ""
            }
        }
        // 3. Try to take center
        if (board[4].isEmpty()) return 4

        // 4. Take any empty cell
        return getRandomMove()
    }

    /**
     * Each empty cell is tried for O and scored by minimax with X to reply. Only a strictly higher
     * score replaces the best, so ties go to the lowest index. -1000 is below every minimax score,
     * which lies between -10 and 10, so the first empty cell is always taken; the random fallback
     * runs only when no cell was tried.
     */
    private fun getBestMove(): Int {
        var bestVal = -1000
        var bestMove = -1

        for (i in 0..8) {
            if (board[i].isEmpty()) {
                board[i] = "O"
                val moveVal = minimax(0, false)
                board[i] = ""

                if (moveVal > bestVal) {
                    bestVal = moveVal
                    bestMove = i
                }
            }
        }
        return if (bestMove != -1) bestMove else getRandomMove()
    }

    /**
     * O maximizes and X minimizes over a full search of the remaining moves, with each trial cell
     * restored after its call. Depth shifts the terminal score so quicker wins rank higher and
     * later losses rank less badly: an O win at depth 0 scores 10 and at depth 2 scores 8, while
     * an X win at depth 1 scores -9. A full board with no line scores 0.
     */
    private fun minimax(depth: Int, isMax: Boolean): Int {
        val score = evaluateBoard()
        if (score == 10) return score - depth
        if (score == -10) return score + depth
        if (!hasEmptyCells()) return 0

        if (isMax) {
            var best = -1000
            for (i in 0..8) {
                if (board[i].isEmpty()) {
                    board[i] = "O"
                    best = max(best, minimax(depth + 1, false))
                    board[i] = ""
                }
            }
            return best
        } else {
            var best = 1000
            for (i in 0..8) {
                if (board[i].isEmpty()) {
                    board[i] = "X"
                    best = min(best, minimax(depth + 1, true))
                    board[i] = ""
                }
            }
            return best
        }
    }

    /**
     * Returns 10 for any line of three O, -10 for any line of three X, else 0, and the first line
     * found decides. Lines of three empty strings are equal but match neither symbol, so the
     * checks pass over them.
     */
    private fun evaluateBoard(): Int {
        // Rows
        for (row in 0..2) {
            if (board[row * 3] == board[row * 3 + 1] && board[row * 3 + 1] == board[row * 3 + 2]) {
                if (board[row * 3] == "O") return 10
                if (board[row * 3] == "X") return -10
            }
        }
        // Columns
        for (col in 0..2) {
            if (board[col] == board[col + 3] && board[col + 3] == board[col + 6]) {
                if (board[col] == "O") return 10
                if (board[col] == "X") return -10
            }
        }
        // Diagonals
        if (board[0] == board[4] && board[4] == board[8]) {
            if (board[0] == "O") return 10
            if (board[0] == "X") return -10
        }
        if (board[2] == board[4] && board[4] == board[6]) {
            if (board[2] == "O") return 10
            if (board[2] == "X") return -10
        }
        return 0
    }

    private fun hasEmptyCells(): Boolean = board.any { it.isEmpty() }

    /**
     * Checks all eight lines (three rows, three columns, two diagonals) for the given symbol only.
     */
    private fun checkWin(player: String): Boolean {
        // Rows
        if (board[0] == player && board[1] == player && board[2] == player) return true
        if (board[3] == player && board[4] == player && board[5] == player) return true
        if (board[6] == player && board[7] == player && board[8] == player) return true
        // Columns
        if (board[0] == player && board[3] == player && board[6] == player) return true
        if (board[1] == player && board[4] == player && board[7] == player) return true
        if (board[2] == player && board[5] == player && board[8] == player) return true
        // Diagonals
        if (board[0] == player && board[4] == player && board[8] == player) return true
        if (board[2] == player && board[4] == player && board[6] == player) return true
        return false
    }

    private fun isBoardFull(): Boolean = board.all { it.isNotEmpty() }

    /**
     * Ends the round, adds one to the winner's tally and names O by mode. The dialog cannot be
     * dismissed by back or an outside tap, so the player must choose; "Close" leaves the finished
     * board in place until Reset is pressed.
     */
    private fun declareWinner(winner: String) {
        isGameActive = false
        triggerHapticFeedback(true)

        val winnerName: String
        if (winner == "X") {
            scoreX++
            tvScoreX.text = scoreX.toString()
            winnerName = "Player X"
        } else {
            scoreO++
            tvScoreO.text = scoreO.toString()
            winnerName = when (gameMode) {
                "friend" -> "Player O"
                "computer" -> "Computer"
                else -> opponentName
            }
        }

        tvTurnIndicator.text = "$winnerName Wins!"
        tvTurnIndicator.setTextColor(Color.parseColor("#10B981")) // Green

        AlertDialog.Builder(this)
            .setTitle("Match Over")
            .setMessage("$winnerName is the winner of this match!")
            .setPositiveButton("Play Again") { dialog, _ ->
                resetBoard()
                dialog.dismiss()
            }
            .setNegativeButton("Close") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Same flow as declareWinner, but neither score changes.
     */
    private fun declareDraw() {
        isGameActive = false
        triggerHapticFeedback(true)

        tvTurnIndicator.text = "It's a Draw!"
        tvTurnIndicator.setTextColor(Color.parseColor("#F59E0B")) // Golden/Yellow

        AlertDialog.Builder(this)
            .setTitle("Match Over")
            .setMessage("The match ended in a draw!")
            .setPositiveButton("Play Again") { dialog, _ ->
                resetBoard()
                dialog.dismiss()
            }
            .setNegativeButton("Close") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Returns quietly when there is no vibrator service or hardware. A finish gives two 100 ms
     * pulses 50 ms apart, starting at once; -1 means the pattern does not repeat. A move gives one
     * 40 ms pulse. API 26 and above use VibrationEffect; older versions use the deprecated
     * overloads with the same timings.
     */
    private fun triggerHapticFeedback(isWinOrDraw: Boolean) {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return

        if (isWinOrDraw) {
            // Double buzz for match conclusion
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val pattern = longArrayOf(0, 100, 50, 100)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(longArrayOf(0, 100, 50, 100), -1)
            }
        } else {
            // Crisp single buzz for moves
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(40)
            }
        }
    }

    /**
     * Any id other than 2 or 3 gets the same blue as theme 1.
     */
    private fun getAccentColor(): Int {
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3") // Blue
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Slate
            else -> Color.parseColor("#2196F3") // Blue
        }
    }

    /**
     * Saves the id every time, including the startup call that reloads the saved value, then
     * recolours the reset button, turn text, toolbar and back icon. The status bar turns
     * transparent with its light-status-bar appearance cleared, so its icons draw light over the
     * header.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val accentColor = getAccentColor()

        // Update Reset button
        btnReset.backgroundTintList = ColorStateList.valueOf(accentColor)
        btnReset.setTextColor(Color.WHITE)

        // Update turn indicator text dynamically if active
        updateTurnIndicator()

        // Update toolbar and header seamless design
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

        // Transparent status bar with light (non-dark) icons
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Masking with inv() clears only the light-status-bar bit and keeps the other system UI
        // flags; this runs on every version, next to the API 30 insets call.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    // --- REAL FIREBASE MULTIPLAYER LOGIC ---

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        
        roomListener?.let { listener -> activeRoomRef?.removeEventListener(listener) }

        if (isOnlineMatch) {
            // Clean up our room entry when quitting
            activeRoomRef?.setValue(null)
        }
    }

    /**
     * Reads, once, the first room whose status equals "waiting". A room created by someone else is
     * claimed through a transaction; otherwise a new room is made. The query is limited to one
     * result, so if the only waiting room is this device's own, it creates another.
     */
    private fun startRealMatchmaking() {
        layoutMatchmakingOverlay.visibility = View.VISIBLE
        tvMatchmakingStatus.text = "Finding an online opponent..."

        val roomsRef = database.child("ttt_random_rooms")
        val waitingRoomQuery = roomsRef.orderByChild("status").equalTo("waiting").limitToFirst(1)
        matchmakingListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                waitingRoomQuery.removeEventListener(this)

                var roomFound = false
                var foundRoomKey = ""

                for (child in snapshot.children) {
                    val pX = child.child("playerX").value as? String
                    if (pX != myPlayerId) {
                        foundRoomKey = child.key ?: ""
                        roomFound = true
                        break
                    }
                }

                if (roomFound && foundRoomKey.isNotEmpty()) {
                    // Join the matching room (we are O) using atomic transaction
                    val roomRef = database.child("ttt_random_rooms").child(foundRoomKey)
                    // The transaction runs against the stored value and can rerun if that value
                    // changes. It takes the seat only while the room is still waiting with an
                    // empty or missing playerO, setting playerO and status together, so two
                    // joiners cannot both win the same room. An abort reports committed as false,
                    // which sends this device to create its own room.
                    roomRef.runTransaction(object : Transaction.Handler {
                        override fun doTransaction(mutableData: MutableData): Transaction.Result {
                            val status = mutableData.child("status").value as? String
                            val pO = mutableData.child("playerO").value as? String
                            if (status == "waiting" && (pO == null || pO.isEmpty())) {
                                mutableData.child("playerO").setValue(myPlayerId)
                                mutableData.child("status").setValue("active")
                                return Transaction.success(mutableData)
                            }
                            return Transaction.abort()
                        }

                        override fun onComplete(
                            error: DatabaseError?,
                            committed: Boolean,
                            currentData: DataSnapshot?
                        ) {
                            if (committed && error == null) {
                                // The joiner plays O, and X moves first.
                                myPlayerSymbol = "O"
                                isMyTurn = false
                                setupRoomListener(roomRef)
                            } else {
                                // Failed to join (taken), create our own room instead
                                createNewRandomRoom()
                            }
                        }
                    })
                } else {
                    // No waiting rooms available, create a new room and wait
                    createNewRandomRoom()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@TicTacToeActivity, "Matchmaking error: ${error.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        waitingRoomQuery.addListenerForSingleValueEvent(matchmakingListener!!)
    }

    /**
     * push() gives a new unique child key, and the UUID covers a null key. The creator is X and
     * moves first. The listener is attached only after the write succeeds; a failed write shows
     * the error and closes the screen.
     */
    internal fun createNewRandomRoom() {
        val roomsRef = database.child("ttt_random_rooms")
        val newRoomId = roomsRef.push().key ?: UUID.randomUUID().toString()
        val roomRef = database.child("ttt_random_rooms").child(newRoomId)

        myPlayerSymbol = "X"
        isMyTurn = true

        // The list of nine empty strings is stored as children keyed "0" to "8", the same keys the
        // room listener parses and makeOnlineMove writes through "board/<index>".
        val roomData = hashMapOf(
            "roomId" to newRoomId,
            "status" to "waiting",
            "playerX" to myPlayerId,
            "playerO" to "",
            "board" to List(9) { "" },
            "turn" to "X",
            "winner" to "",
            "resetRequestedX" to false,
            "resetRequestedO" to false
        )

        roomRef.setValue(roomData).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                setupRoomListener(roomRef)
            } else {
                val errorMsg = task.exception?.message ?: "Unknown error"
                Toast.makeText(this, "Failed to create match: $errorMsg", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * "create" replaces whatever is stored at the code with a fresh waiting room and plays X.
     * Joining uses the same claim transaction as random matchmaking and plays O. A failed join
     * closes the screen instead of creating a room.
     */
    private fun startRealCustomRoomMatchmaking() {
        layoutMatchmakingOverlay.visibility = View.VISIBLE
        val roomRef = database.child("ttt_custom_rooms").child(roomCode)

        if (customAction == "create") {
            tvMatchmakingStatus.text = "Room Created!\nCode: $roomCode\nWaiting for Friend..."
            myPlayerSymbol = "X"
            isMyTurn = true

            val roomData = hashMapOf(
                "roomId" to roomCode,
                "status" to "waiting",
                "playerX" to myPlayerId,
                "playerO" to "",
                "board" to List(9) { "" },
                "turn" to "X",
                "winner" to "",
                "resetRequestedX" to false,
                "resetRequestedO" to false
            )

            roomRef.setValue(roomData).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    setupRoomListener(roomRef)
                } else {
                    val errorMsg = task.exception?.message ?: "Unknown error"
                    Toast.makeText(this, "Failed to create custom room: $errorMsg", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        } else {
            // Joining Custom Room
            tvMatchmakingStatus.text = "Connecting to Room $roomCode..."
            roomRef.runTransaction(object : Transaction.Handler {
                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                    val status = mutableData.child("status").value as? String
                    val pO = mutableData.child("playerO").value as? String
                    if (status == "waiting" && (pO == null || pO.isEmpty())) {
                        mutableData.child("playerO").setValue(myPlayerId)
                        mutableData.child("status").setValue("active")
                        return Transaction.success(mutableData)
                    }
                    return Transaction.abort()
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    if (committed && error == null) {
                        myPlayerSymbol = "O"
                        isMyTurn = false
                        setupRoomListener(roomRef)
                    } else {
                        // An aborted transaction usually arrives with a null error, so the
                        // fallback text explains a full, wrong or missing room.
                        val errorMsg = error?.message ?: "Room is full, invalid, or does not exist."
                        Toast.makeText(this@TicTacToeActivity, "Join failed: $errorMsg", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Asynchronous writes can finish after the Activity is gone; in that case the room is deleted
     * and no listener is attached. Otherwise the room becomes activeRoomRef, and a persistent
     * listener applies every change to it.
     */
    internal fun setupRoomListener(roomRef: DatabaseReference) {
        if (isDestroyed) {
            roomRef.setValue(null)
            return
        }
        activeRoomRef = roomRef
        roomListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing room means it was deleted, for example by the other device's
                // onDestroy. The screen closes only while a round is in play; after a finished
                // round it stays open.
                if (!snapshot.exists()) {
                    // Room deleted
                    if (isGameActive) {
                        Toast.makeText(this@TicTacToeActivity, "Match ended or opponent left.", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                    return
                }

                // Each field falls back to a default when it is missing or has an unexpected type.
                val status = snapshot.child("status").value as? String ?: "waiting"
                val playerX = snapshot.child("playerX").value as? String ?: ""
                val playerO = snapshot.child("playerO").value as? String ?: ""
                val turn = snapshot.child("turn").value as? String ?: "X"
                val winner = snapshot.child("winner").value as? String ?: ""

                // Read board state safely
                val boardSnapshot = snapshot.child("board")
                // Only integer keys 0–8 are read, and missing cells stay empty. The rebuilt array
                // replaces the local board, so the stored room state wins over the local write
                // made in makeOnlineMove.
                val tempBoard = Array(9) { "" }
                if (boardSnapshot.exists()) {
                    for (cell in boardSnapshot.children) {
                        val idx = cell.key?.toIntOrNull()
                        if (idx != null && idx in 0..8) {
                            tempBoard[idx] = cell.value as? String ?: ""
                        }
                    }
                }
                board = tempBoard
                updateUIBoard()

                val resetRequestedX = snapshot.child("resetRequestedX").value as? Boolean ?: false
                val resetRequestedO = snapshot.child("resetRequestedO").value as? Boolean ?: false

                // Handle Status Changes
                if (status == "waiting") {
                    layoutMatchmakingOverlay.visibility = View.VISIBLE
                    if (gameMode == "online_custom" && customAction == "create") {
                        tvMatchmakingStatus.text = "Room Created!\nCode: $roomCode\nWaiting for Friend..."
                    } else {
                        tvMatchmakingStatus.text = "Waiting for Opponent..."
                    }
                } else if (status == "active") {
                    layoutMatchmakingOverlay.visibility = View.GONE
                    
                    // Update name / score labels
                    if (myPlayerSymbol == "X") {
                        // For example a playerO id starting "3f2a" gives "Player_O_3f2a"; an empty
                        // id gives "Opponent".
                        opponentName = if (playerO.isNotEmpty()) "Player_O_${playerO.take(4)}" else "Opponent"
                    } else {
                        opponentName = if (playerX.isNotEmpty()) "Player_X_${playerX.take(4)}" else "Opponent"
                    }
                    tvScoreOLabel.text = opponentName

                    // Update Turn Indicator
                    isXTurn = (turn == "X")
                    isMyTurn = (turn == myPlayerSymbol)
                    updateUIBoard()
                    updateTurnIndicator()

                    // Clearing the flag once the room is active again with no winner lets the next
                    // finished round open its dialog.
                    if (isGameActive && winner.isEmpty()) {
                        hasDeclaredWinner = false
                    }
                }

                // Check Winner / Draw
                if (winner.isNotEmpty() && !hasDeclaredWinner) {
                    hasDeclaredWinner = true
                    isGameActive = false
                    if (winner == "draw") {
                        declareDrawOnline()
                    } else {
                        declareWinnerOnline(winner)
                    }
                }

                // Check Reset Requests
                if (resetRequestedX && resetRequestedO) {
                    if (myPlayerSymbol == "X") {
                        val updates = hashMapOf<String, Any>(
                            "board" to List(9) { "" },
                            "turn" to "X",
                            "winner" to "",
                            "status" to "active",
                            "resetRequestedX" to false,
                            "resetRequestedO" to false
                        )
                        roomRef.updateChildren(updates)
                    }
                    resetLocalBoard()
                } else if (resetRequestedX || resetRequestedO) {
                    // Exactly one flag is set. The message overrides the turn text and shows whose
                    // request is waiting.
                    val requestedByMe = (myPlayerSymbol == "X" && resetRequestedX) || (myPlayerSymbol == "O" && resetRequestedO)
                    if (requestedByMe) {
                        tvTurnIndicator.text = "Waiting for Opponent to Accept..."
                        tvTurnIndicator.setTextColor(Color.parseColor("#F59E0B"))
                    } else {
                        tvTurnIndicator.text = "Opponent wants to Play Again!"
                        tvTurnIndicator.setTextColor(Color.parseColor("#10B981"))
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@TicTacToeActivity, "Match connection error: ${error.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        roomRef.addValueEventListener(roomListener!!)
    }

    /**
     * Taken cells are locked and coloured by symbol. Empty cells are enabled only while the round
     * is in play and, online, only on this device's turn.
     */
    private fun updateUIBoard() {
        val xColor = getAccentColor()
        val oColor = Color.parseColor("#EF4444")

        gridButtons.forEachIndexed { index, button ->
            val cell = board[index]
            button.text = cell
            if (cell.isNotEmpty()) {
                button.isEnabled = false
                button.setTextColor(if (cell == "X") xColor else oColor)
            } else {
                button.isEnabled = isGameActive && (!isOnlineMatch || isMyTurn)
                button.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F8FAFC"))
            }
        }
    }

    /**
     * The symbol goes into the local board first so checkWin and isBoardFull see the new move. One
     * multi-path update then writes that single cell, the next turn and any result, and the grid
     * redraws when the listener receives the change.
     */
    private fun makeOnlineMove(position: Int) {
        val nextTurn = if (myPlayerSymbol == "X") "O" else "X"
        board[position] = myPlayerSymbol
        
        activeRoomRef?.let { ref ->
            val updates = hashMapOf<String, Any>(
                "board/$position" to myPlayerSymbol,
                "turn" to nextTurn
            )
            if (checkWin(myPlayerSymbol)) {
                updates["winner"] = myPlayerSymbol
            } else if (isBoardFull()) {
                updates["winner"] = "draw"
            }
            ref.updateChildren(updates)
            triggerHapticFeedback(false)
        }
    }

    /**
     * scoreX counts this device's wins and scoreO the opponent's, whichever symbol each side
     * holds. "Play Again" sends a reset request rather than clearing the board.
     */
    private fun declareWinnerOnline(winner: String) {
        isGameActive = false
        triggerHapticFeedback(true)

        val winnerName: String
        if (winner == myPlayerSymbol) {
            scoreX++ // Locally tally our score
            tvScoreX.text = scoreX.toString()
            winnerName = "You (Player $myPlayerSymbol)"
        } else {
            scoreO++
            tvScoreO.text = scoreO.toString()
            winnerName = opponentName
        }

        tvTurnIndicator.text = "$winnerName Wins!"
        tvTurnIndicator.setTextColor(Color.parseColor("#10B981"))

        AlertDialog.Builder(this)
            .setTitle("Match Over")
            .setMessage("$winnerName is the winner of this match!")
            .setPositiveButton("Play Again") { dialog, _ ->
                requestOnlineReset()
                dialog.dismiss()
            }
            .setNegativeButton("Close") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Same flow as declareWinnerOnline for a stored "draw", with no score change.
     */
    private fun declareDrawOnline() {
        isGameActive = false
        triggerHapticFeedback(true)

        tvTurnIndicator.text = "It's a Draw!"
        tvTurnIndicator.setTextColor(Color.parseColor("#F59E0B"))

        AlertDialog.Builder(this)
            .setTitle("Match Over")
            .setMessage("The match ended in a draw!")
            .setPositiveButton("Play Again") { dialog, _ ->
                requestOnlineReset()
                dialog.dismiss()
            }
            .setNegativeButton("Close") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Sets only this player's flag; nothing changes locally until the listener sees both flags.
     */
    private fun requestOnlineReset() {
        activeRoomRef?.let { ref ->
            val requestKey = if (myPlayerSymbol == "X") "resetRequestedX" else "resetRequestedO"
            ref.child(requestKey).setValue(true)
        }
    }

    /**
     * X opens each new round, so only the X device starts with enabled cells; hasDeclaredWinner is
     * cleared so the coming round can show its result.
     */
    private fun resetLocalBoard() {
        board = Array(9) { "" }
        isGameActive = true
        hasDeclaredWinner = false
        isXTurn = true
        isMyTurn = (myPlayerSymbol == "X")

        gridButtons.forEach {
            it.text = ""
            it.isEnabled = isMyTurn
            it.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F8FAFC"))
        }
        updateTurnIndicator()
    }
}
