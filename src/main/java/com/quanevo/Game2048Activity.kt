/*
 * Runs a 4x4 game of 2048 on one screen, with score, high score, move count, timer and a limited
 * one-step undo. Swipes from the board view go to handleSwipe, which slides each row or column
 * through slideAndMergeLeft, writes the result back into currentBoard, spawns a tile and then
 * checks for a win or a loss. The board, score and game flags live in fields that startNewGame
 * resets and that performUndo restores from a single snapshot. The high score is kept in
 * SharedPreferences and copied to a Firebase Realtime Database leaderboard. The timer runs as a
 * self-reposting main-thread callback that lifecycle events and overlays start and stop.
 */
package com.quanevo

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Random

class Game2048Activity : AppCompatActivity() {
    // Core Layout Containers
    private var rootLayout: View? = null
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var tvScore: TextView
    private lateinit var tvHighScore: TextView
    private lateinit var btnUndo: View
    private lateinit var btnRestart: View
    private lateinit var boardView: Game2048BoardView
    private lateinit var btnToggleBgm: ImageButton
    private lateinit var btnHighScoreHistory: View

    // Bottom Stats Section
    private lateinit var tvMoves: TextView
    private lateinit var tvBestMove: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvUndoBadge: TextView

    private var secondsElapsed = 0
    private var timerHandler = Handler(Looper.getMainLooper())
    /**
     * Ticks once a second by reposting itself. It stops simply by not reposting once isGameOver or
     * isGameWon is set, so each restart must post it again. Example: after 125 ticks it shows 125
     * / 60 = 2 and 125 % 60 = 5, giving "02:05".
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (!isGameOver && !isGameWon) {
                secondsElapsed++
                val m = secondsElapsed / 60
                val s = secondsElapsed % 60
                tvTimer.text = "%02d:%02d".format(m, s)
                timerHandler.postDelayed(this, 1000)
            }
        }
    }

    // Modal Overlays
    private lateinit var layoutOverlay: LinearLayout
    private lateinit var tvOverlayTitle: TextView
    private lateinit var tvOverlayMessage: TextView
    private lateinit var btnOverlaySecondary: MaterialButton
    private lateinit var btnOverlayPrimary: MaterialButton

    // Theming
    private var activeThemeId = 1 // default blue

    // Game Board State Arrays (Size 16 for 4x4 grid)
    private var currentBoard = IntArray(16)
    /**
     * Holds one snapshot, the board before the last move that changed anything, so undo only
     * reaches back one step.
     */
    private var undoBoard = IntArray(16)
    private var currentScore = 0
    private var highScore = 0
    private var isGameOver = false
    private var isGameWon = false
    /**
     * Once the player picks "keep playing", this stops checkGameTransitions and performUndo from
     * raising the win state again for the rest of the game.
     */
    private var hasWonPreviously = false // Continue playing after reaching 2048
    /**
     * True only between a successful move and the next undo or new game. It is also forced false
     * when the undo budget is spent.
     */
    private var canUndo = false
    private var movesCount = 0
    /**
     * Undo budget per game, reset to 3 by startNewGame and shown in tvUndoBadge.
     */
    private var remainingUndos = 3
    /**
     * Score that pairs with undoBoard, restored together with it.
     */
    private var undoScore = 0

    private lateinit var prefs: SharedPreferences
    private val random = Random()

    companion object {
        private const val PREFS_NAME = "game_2048_prefs"
        private const val KEY_HIGH_SCORE = "game_2048_high_score"
        private const val KEY_THEME = "game_2048_theme"
    }

    /**
     * The order of steps matters. Preferences are read before initViews, which shows highScore.
     * The theme is applied only after views exist because it touches the app bar. startNewGame
     * runs last because it writes to views and spawns the first tiles.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_2048)
        GameBgmPlayer.init(this)
        GameSoundEffects.init(this)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)
        highScore = prefs.getInt(KEY_HIGH_SCORE, 0)

        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)
        
        // Push local persisted high score to cloud silently on startup
        if (highScore > 0) {
            uploadHighScoreToFirebase(highScore)
        }

        startNewGame()
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.game_2048_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        tvScore = findViewById(R.id.tv_score)
        tvHighScore = findViewById(R.id.tv_high_score)
        // Shows the value loaded from preferences in onCreate, which runs before this method.
        tvHighScore.text = highScore.toString()

        btnUndo = findViewById(R.id.btn_undo)
        btnRestart = findViewById(R.id.btn_restart)
        boardView = findViewById(R.id.game_2048_view)

        layoutOverlay = findViewById(R.id.layout_game_over_overlay)
        tvOverlayTitle = findViewById(R.id.tv_overlay_title)
        tvOverlayMessage = findViewById(R.id.tv_overlay_message)
        btnOverlaySecondary = findViewById(R.id.btn_overlay_secondary)
        btnOverlayPrimary = findViewById(R.id.btn_overlay_primary)


        btnToggleBgm = findViewById(R.id.btn_toggle_bgm)

        // Bottom Stats Initializations
        tvMoves = findViewById(R.id.tv_moves)
        tvBestMove = findViewById(R.id.tv_best_move)
        tvTimer = findViewById(R.id.tv_timer)
        tvUndoBadge = findViewById(R.id.tv_undo_badge)
        btnHighScoreHistory = findViewById(R.id.btn_high_score_history)

        tvToolbarTitle.text = "2048 Game"
        findViewById<TextView>(R.id.tv_undo_label).text = "Undo"
        findViewById<TextView>(R.id.tv_new_game_label).text = "New Game"
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnRestart.setOnClickListener {
            startNewGame()
        }

        btnUndo.setOnClickListener {
            // Two separate messages cover the two reasons undo can fail: the per-game budget is
            // used up, or no move has been made since the last undo or new game.
            if (canUndo && remainingUndos > 0) {
                performUndo()
            } else if (remainingUndos <= 0) {
                Toast.makeText(this, "No undo limit remaining!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "No move to undo!", Toast.LENGTH_SHORT).show()
            }
        }

        // Only isGameOver blocks swipes; the win state does not.
        boardView.setOnSwipeListener { direction ->
            if (!isGameOver) {
                handleSwipe(direction)
            }
        }

        btnToggleBgm.setOnClickListener {
            showGameSettingsDialog()
        }

        // The leaderboard opens only for a signed-in, non-anonymous user. Anyone else is sent to
        // the auth screen with request code 2048, which onActivityResult matches in order to open
        // the leaderboard afterwards.
        btnHighScoreHistory.setOnClickListener {
            triggerHapticFeedback(30)
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            if (user != null && !user.isAnonymous) {
                try {
                    val intent = Intent(this@Game2048Activity, Leaderboard2048Activity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this@Game2048Activity, "Leaderboard not available", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@Game2048Activity, "Authentication required to view Leaderboard!", Toast.LENGTH_SHORT).show()
                val authIntent = Intent(this@Game2048Activity, Auth2048Activity::class.java)
                startActivityForResult(authIntent, 2048)
            }
        }
    }

    /**
     * Runs after the auth screen returns successfully. It re-uploads the local high score so that
     * it lands under the newly signed-in user, then opens the leaderboard.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2048 && resultCode == RESULT_OK) {
            // Sync local score immediately
            if (highScore > 0) uploadHighScoreToFirebase(highScore)
            // Open Leaderboard
            try {
                val intent = Intent(this@Game2048Activity, Leaderboard2048Activity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this@Game2048Activity, "Leaderboard not available", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each switch takes effect as soon as it is toggled, so "Done" only closes the dialog. The
     * haptics flag lives in a preferences file separate from the score and theme file, and both
     * triggerHapticFeedback overloads read that same file and key.
     */
    private fun showGameSettingsDialog() {
        triggerHapticFeedback(30)
        val view = layoutInflater.inflate(R.layout.dialog_2048_settings, null)
        val switchBgm = view.findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switch_bgm)
        val switchHaptics = view.findViewById<com.google.android.material.switchmaterial.SwitchMaterial>(R.id.switch_haptics)

        val prefs = getSharedPreferences("game_2048_settings_prefs", Context.MODE_PRIVATE)

        switchBgm.isChecked = !GameBgmPlayer.isMuted()
        switchHaptics.isChecked = prefs.getBoolean("haptic_feedback", true)

        switchBgm.setOnCheckedChangeListener { _, isChecked ->
            GameBgmPlayer.setMute(!isChecked)
            if (isChecked) GameBgmPlayer.start() else GameBgmPlayer.stop()
        }

        switchHaptics.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("haptic_feedback", isChecked).apply()
        }

        AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton("Done", null)
            .show()
    }

    /**
     * The highest tile on the board, or "2" when the board is all zeros. maxOrNull cannot return
     * null here because the array always has 16 entries.
     */
    private fun updateBestMoveTile() {
        val maxVal = currentBoard.maxOrNull() ?: 2
        tvBestMove.text = if (maxVal > 0) maxVal.toString() else "2"
    }

    /**
     * undoBoard is not cleared here. Instead, canUndo = false blocks undo until the first move
     * overwrites the snapshot.
     */
    private fun startNewGame() {
        // Reset game variables
        currentBoard = IntArray(16) { 0 }
        currentScore = 0
        isGameOver = false
        isGameWon = false
        hasWonPreviously = false
        canUndo = false
        movesCount = 0
        remainingUndos = 3
        secondsElapsed = 0
        
        tvMoves.text = "0"
        tvBestMove.text = "2"
        tvTimer.text = "00:00"
        tvUndoBadge.text = "3"

        // The old callback is removed before a new one is posted. Without this, two runnables
        // would each add a second per tick and the clock would run at double speed.
        timerHandler.removeCallbacks(timerRunnable)
        timerHandler.postDelayed(timerRunnable, 1000)
        updateUndoButtonState()

        tvScore.text = "0"
        layoutOverlay.visibility = View.GONE

        // Spawn 2 initial random tiles
        spawnRandomTile()
        spawnRandomTile()

        boardView.setBoard(currentBoard)
        updateBestMoveTile()
    }

    /**
     * Restores the snapshot taken by the last successful swipe and spends one undo. It is copied
     * so that later in-place moves on currentBoard cannot change undoBoard. canUndo drops to
     * false, so undo cannot be used twice in a row.
     */
    private fun performUndo() {
        if (remainingUndos <= 0) return
        
        remainingUndos--
        tvUndoBadge.text = remainingUndos.toString()
        
        currentBoard = undoBoard.copyOf()
        currentScore = undoScore
        if (movesCount > 0) {
            movesCount--
            tvMoves.text = movesCount.toString()
        }
        canUndo = false
        isGameOver = false
        // If the restored board still holds a 2048 tile and the player never chose to keep
        // playing, the game stays won and the timer is not restarted.
        isGameWon = !hasWonPreviously && checkBoardContains2048()
        if (!isGameWon) {
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.postDelayed(timerRunnable, 1000)
        }
        
        tvScore.text = currentScore.toString()
        layoutOverlay.visibility = View.GONE
        
        boardView.setBoard(currentBoard)
        updateUndoButtonState()
        updateBestMoveTile()
        triggerHapticFeedback(40)
    }

    /**
     * The button is dimmed to half opacity and disabled whenever no snapshot is usable or the
     * budget is zero.
     */
    private fun updateUndoButtonState() {
        if (!canUndo || remainingUndos <= 0) {
            btnUndo.isEnabled = false
            btnUndo.alpha = 0.5f
        } else {
            btnUndo.isEnabled = true
            btnUndo.alpha = 1.0f
        }
    }

    /**
     * Picks uniformly among empty cells, so a full board is left unchanged. Example: if only
     * indices 3 and 7 are empty, nextInt(2) chooses one of them, and nextFloat() < 0.9 then gives
     * a 2 about nine times in ten.
     */
    private fun spawnRandomTile() {
        val emptyIndices = mutableListOf<Int>()
        for (i in 0 until 16) {
            if (currentBoard[i] == 0) emptyIndices.add(i)
        }
        if (emptyIndices.isNotEmpty()) {
            val randomIndex = emptyIndices[random.nextInt(emptyIndices.size)]
            // 90% chance to spawn '2', 10% chance to spawn '4'
            currentBoard[randomIndex] = if (random.nextFloat() < 0.9f) 2 else 4
        }
    }

    // --- 2048 CORE GAME ENGINE ROUTINES ---
    private fun handleSwipe(direction: Game2048BoardView.Direction) {
        // A copy is taken before the in-place writes below, so it can become the undo snapshot if
        // the move turns out to change the board.
        val pastBoard = currentBoard.copyOf()
        val pastScore = currentScore
        var scoreGained = 0
        var hasMoved = false

        when (direction) {
            Game2048BoardView.Direction.LEFT -> {
                for (row in 0 until 4) {
                    // Rows are read left to right, so "toward index 0" in slideAndMergeLeft means
                    // toward the left edge.
                    val rowLine = intArrayOf(
                        currentBoard[row * 4],
                        currentBoard[row * 4 + 1],
                        currentBoard[row * 4 + 2],
                        currentBoard[row * 4 + 3]
                    )
                    val result = slideAndMergeLeft(rowLine)
                    scoreGained += result.second

                    for (col in 0 until 4) {
                        val index = row * 4 + col
                        // hasMoved becomes true only when some cell actually changes. A swipe
                        // against a wall therefore counts no move, spawns no tile and keeps the
                        // earlier undo snapshot.
                        if (currentBoard[index] != result.first[col]) hasMoved = true
                        currentBoard[index] = result.first[col]
                    }
                }
            }
            Game2048BoardView.Direction.RIGHT -> {
                for (row in 0 until 4) {
                    // The row is reversed so that sliding left toward index 0 means sliding toward
                    // the right edge, and result index col is written back to column 3 - col.
                    // Example: the row [2,2,0,4] is read as [4,0,2,2], merged to [4,4,0,0], and
                    // stored as [0,0,4,4].
                    val rowLine = intArrayOf(
                        currentBoard[row * 4 + 3],
                        currentBoard[row * 4 + 2],
                        currentBoard[row * 4 + 1],
                        currentBoard[row * 4]
                    )
                    val result = slideAndMergeLeft(rowLine)
                    scoreGained += result.second

                    for (col in 0 until 4) {
                        val index = row * 4 + (3 - col)
                        if (currentBoard[index] != result.first[col]) hasMoved = true
                        currentBoard[index] = result.first[col]
                    }
                }
            }
            Game2048BoardView.Direction.UP -> {
                for (col in 0 until 4) {
                    // Columns are read top to bottom with a stride of 4, so index 0 of the line is
                    // the top row and tiles slide upward.
                    val colLine = intArrayOf(
                        currentBoard[col],
                        currentBoard[col + 4],
                        currentBoard[col + 8],
                        currentBoard[col + 12]
                    )
                    val result = slideAndMergeLeft(colLine)
                    scoreGained += result.second

                    for (row in 0 until 4) {
                        val index = row * 4 + col
                        if (currentBoard[index] != result.first[row]) hasMoved = true
                        currentBoard[index] = result.first[row]
                    }
                }
            }
            Game2048BoardView.Direction.DOWN -> {
                for (col in 0 until 4) {
                    // Reading bottom to top reverses the column so that tiles slide downward, and
                    // entry row is written back to grid row 3 - row.
                    val colLine = intArrayOf(
                        currentBoard[col + 12],
                        currentBoard[col + 8],
                        currentBoard[col + 4],
                        currentBoard[col]
                    )
                    val result = slideAndMergeLeft(colLine)
                    scoreGained += result.second

                    for (row in 0 until 4) {
                        val index = (3 - row) * 4 + col
                        if (currentBoard[index] != result.first[row]) hasMoved = true
                        currentBoard[index] = result.first[row]
                    }
                }
            }
        }

        if (hasMoved) {
            undoBoard = pastBoard
            undoScore = pastScore
            // Undo stays unavailable after a move if the budget is already spent.
            canUndo = remainingUndos > 0
            updateUndoButtonState()
            
            movesCount++
            tvMoves.text = movesCount.toString()
            
            currentScore += scoreGained
            tvScore.text = currentScore.toString()
            // A new record is saved locally and uploaded at once, which can happen on every
            // scoring move while the player keeps beating their best.
            if (currentScore > highScore) {
                highScore = currentScore
                tvHighScore.text = highScore.toString()
                prefs.edit().putInt(KEY_HIGH_SCORE, highScore).apply()
                uploadHighScoreToFirebase(highScore)
            }
            // The new tile is placed after merging, and before the board is drawn and end
            // conditions are checked. This way the loss test sees the board the player will
            // actually face.
            spawnRandomTile()
            boardView.setBoard(currentBoard)
            updateBestMoveTile()

            // A move that merged at least one pair gets the longer vibration and the merge sound;
            // a plain slide gets the shorter one.
            if (scoreGained > 0) {
                triggerHapticFeedback(70)
                GameSoundEffects.playMerge()
            } else {
                triggerHapticFeedback(30)
                GameSoundEffects.playSlide()
            }
            
            checkGameTransitions()
        }
    }

    // Standard core: slides contiguous non-zero tiles to the left boundary and pairs matching adjacent values
    private fun slideAndMergeLeft(line: IntArray): Pair<IntArray, Int> {
        // Merges from index 0 upward, and each tile merges at most once because the index skips
        // past a merged pair. Examples: [2,2,2,2] gives [4,4,0,0] and 8 points; [4,0,4,8] drops
        // its zero to [4,4,8] and gives [8,8,0,0] and 8 points. Zeros are removed first, so gaps
        // never block a merge.
        val merged = IntArray(4) { 0 }
        var points = 0
        val nonZeros = line.filter { it > 0 }
        var i = 0
        
        val mergedList = mutableListOf<Int>()
        while (i < nonZeros.size) {
            // When three equal tiles sit in a row, the two nearest index 0 merge: [2,2,2] gives
            // [4,2].
            if (i + 1 < nonZeros.size && nonZeros[i] == nonZeros[i + 1]) {
                val addedVal = nonZeros[i] * 2
                mergedList.add(addedVal)
                points += addedVal
                i += 2
            } else {
                mergedList.add(nonZeros[i])
                i += 1
            }
        }
        
        // Compile array back to length 4 with trailing padding zeros
        for (j in 0 until 4) {
            // Slots past the merged list keep the zeros they started with, which pads the line on
            // the far side.
            if (j < mergedList.size) merged[j] = mergedList[j]
        }
        
        return Pair(merged, points)
    }

    /**
     * The win check comes first, so a board that holds 2048 but has no moves left shows the win
     * overlay rather than game over.
     */
    private fun checkGameTransitions() {
        if (!hasWonPreviously && checkBoardContains2048()) {
            isGameWon = true
            showWinOverlay()
        } else if (checkGameIsOver()) {
            isGameOver = true
            showGameOverOverlay()
        }
    }

    private fun checkBoardContains2048(): Boolean {
        // Uses >= so that tiles larger than 2048 also count.
        return currentBoard.any { it >= 2048 }
    }

    /**
     * The game is lost only when the board is full and no two neighbours across a row or down a
     * column are equal. Either kind of pair would let some swipe merge.
     */
    private fun checkGameIsOver(): Boolean {
        // Condition 1: No empty squares remaining
        if (currentBoard.any { it == 0 }) return false

        // Condition 2: no horizontally or vertically adjacent equal tiles left to merge
        for (row in 0 until 4) {
            for (col in 0 until 3) {
                if (currentBoard[row * 4 + col] == currentBoard[row * 4 + col + 1]) return false
            }
        }
        for (col in 0 until 4) {
            for (row in 0 until 3) {
                if (currentBoard[row * 4 + col] == currentBoard[(row + 1) * 4 + col]) return false
            }
        }
        return true
    }

    /**
     * Setting isGameWon beforehand lets the timer runnable stop at its next tick. "Keep playing"
     * clears the win, marks it as seen and restarts the clock. "New game" resets everything
     * through startNewGame.
     */
    private fun showWinOverlay() {
        tvOverlayTitle.text = getString(R.string.game_2048_win)
        tvOverlayTitle.setTextColor(android.graphics.Color.parseColor("#EDC22E")) // crisp gold
        tvOverlayMessage.text = getString(R.string.game_2048_win_desc)
        
        btnOverlaySecondary.visibility = View.VISIBLE
        btnOverlaySecondary.text = getString(R.string.game_2048_keep_playing)
        btnOverlaySecondary.setOnClickListener {
            hasWonPreviously = true
            isGameWon = false
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.postDelayed(timerRunnable, 1000)
            layoutOverlay.visibility = View.GONE
        }
        
        btnOverlayPrimary.text = getString(R.string.game_2048_new_game)
        btnOverlayPrimary.setOnClickListener {
            startNewGame()
        }
        
        layoutOverlay.visibility = View.VISIBLE
        triggerHapticFeedback(longArrayOf(0, 100, 50, 100))
        GameSoundEffects.playVictory()
    }

    private fun showGameOverOverlay() {
        tvOverlayTitle.text = getString(R.string.game_over)
        tvOverlayTitle.setTextColor(android.graphics.Color.parseColor("#EF4444")) // crisp red
        tvOverlayMessage.text = getString(R.string.game_2048_game_over_desc)
        
        // The secondary button is hidden because it still carries the "keep playing" listener from
        // any earlier win overlay.
        btnOverlaySecondary.visibility = View.GONE
        
        btnOverlayPrimary.text = getString(R.string.game_2048_try_again)
        btnOverlayPrimary.setOnClickListener {
            startNewGame()
        }
        
        layoutOverlay.visibility = View.VISIBLE
        triggerHapticFeedback(longArrayOf(0, 150, 80, 150))
        GameSoundEffects.playGameOver()
    }

    // --- UTILITIES ---
    private fun triggerHapticFeedback(durationMillis: Long) {
        val prefs = getSharedPreferences("game_2048_settings_prefs", Context.MODE_PRIVATE)
        val isHapticsEnabled = prefs.getBoolean("haptic_feedback", true)
        if (!isHapticsEnabled) return

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(durationMillis)
        }
    }

    /**
     * Timings alternate between off and on periods in milliseconds, starting with a delay.
     * Example: [0,100,50,100] buzzes at once for 100 ms, pauses 50 ms, then buzzes 100 ms. A
     * repeat index of -1 plays the pattern once.
     */
    private fun triggerHapticFeedback(timings: LongArray) {
        val prefs = getSharedPreferences("game_2048_settings_prefs", Context.MODE_PRIVATE)
        val isHapticsEnabled = prefs.getBoolean("haptic_feedback", true)
        if (!isHapticsEnabled) return

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(timings, -1)
        }
    }

    /**
     * Maps a theme id to an accent colour. Any id other than 2 or 3 falls back to blue.
     */
    private fun getAccentColor(): Int {
        return when (activeThemeId) {
            2 -> android.graphics.Color.parseColor("#4CAF50") // green
            3 -> android.graphics.Color.parseColor("#64748B") // slate gray
            else -> android.graphics.Color.parseColor("#2196F3") // blue
        }
    }

    /**
     * Saves the theme id, but the header styling set below is the same for every id. It forces
     * white toolbar text and icons and dark-background status bar icons.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        appBarLayout.setBackgroundResource(R.drawable.bg_header_2048_gradient)
        tvToolbarTitle.setTextColor(android.graphics.Color.WHITE)
        btnBack.imageTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE)

        // White status bar icons/text on dark overlay gradient
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // On API 30 and above the light-status-bar appearance is cleared through the insets
        // controller. The legacy flag below is cleared too, for older releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and 
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /**
     * Resumes the clock only for a game still in progress. Old callbacks are removed first so that
     * only one runnable ticks.
     */
    override fun onResume() {
        super.onResume()
        GameBgmPlayer.start()
        if (!isGameOver && !isGameWon) {
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.postDelayed(timerRunnable, 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        GameBgmPlayer.stop()
        // Pausing stops the clock, so time spent away from the screen is not counted.
        timerHandler.removeCallbacks(timerRunnable)
    }

    /**
     * Writes {name, score, timestamp} to leaderboard_2048, keyed by the Firebase user id when one
     * exists. With no user, it first writes under the device's ANDROID_ID, then signs in
     * anonymously and, on success, moves the entry to the new uid and deletes the device-keyed
     * copy. The name comes from a separate "theme_prefs" file and defaults to "Player". Any
     * exception is only printed.
     */
    private fun uploadHighScoreToFirebase(score: Int) {
        try {
            val auth = FirebaseAuth.getInstance()
            val prefs = getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)
            val savedName = prefs.getString("profile_name", "Player") ?: "Player"
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            val dbRef = FirebaseDatabase.getInstance().getReference("leaderboard_2048")

            val scoreData = mapOf(
                "name" to savedName,
                "score" to score,
                "timestamp" to System.currentTimeMillis()
            )

            if (auth.currentUser != null) {
                dbRef.child(auth.currentUser!!.uid).setValue(scoreData)
            } else {
                dbRef.child(androidId).setValue(scoreData)
                auth.signInAnonymously().addOnSuccessListener { result ->
                    val uid = result.user?.uid
                    if (uid != null) {
                        dbRef.child(uid).setValue(scoreData)
                        dbRef.child(androidId).removeValue()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
