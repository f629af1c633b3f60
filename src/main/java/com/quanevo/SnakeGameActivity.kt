/*
 * Runs a grid-based snake game on a main-thread Handler loop and renders it through
 * SnakeGameBoardView, which receives the snake, food, direction and state flags after every
 * change. Button and swipe input only queue a turn in travelDirection, and each tick of
 * gameRunnable applies it in moveSnake, which checks walls and body, grows or shifts the snake,
 * and speeds up the loop per food eaten. The flags isGameStarted, isPaused and isGameOver gate
 * both input and the loop. Start, pause, reset and game over each cancel or repost the runnable.
 * High score, theme and chosen control system persist in one SharedPreferences file.
 */
package com.quanevo

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Point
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
import androidx.cardview.widget.CardView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import java.util.Random

class SnakeGameActivity : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var tvScore: TextView
    private lateinit var tvHighScore: TextView
    private lateinit var gameBoardView: SnakeGameBoardView
    private lateinit var btnStartPause: MaterialButton
    private lateinit var btnReset: MaterialButton
    private lateinit var btnDpadUp: ImageButton
    private lateinit var btnDpadDown: ImageButton
    private lateinit var btnDpadLeft: ImageButton
    private lateinit var btnDpadRight: ImageButton
    private lateinit var btnControlsSettings: ImageButton
    private lateinit var cardDpad: CardView

    private lateinit var prefs: SharedPreferences
    /**
     * onCreate overwrites this with the stored value, where 0 means nothing has been chosen yet;
     * setControlSystem treats any value other than 1 as swipe.
     */
    private var activeControlSystem: Int = 1 // 1 = Buttons, 2 = Swipe

    /**
     * Ids 1 to 3 pick an accent colour in applyThemeColors; any other id falls back to the first
     * accent but is still passed to the board.
     */
    private var activeThemeId: Int = 1

    // Movement Directions
    enum class Direction { UP, DOWN, LEFT, RIGHT }

    // Grid Configuration
    private val GRID_COLUMNS = 15
    /**
     * Valid cells are x in 0..14 and y in 0..19, 300 cells in all; anything outside is a wall hit
     * in moveSnake.
     */
    private val GRID_ROWS = 20
    /**
     * Tick interval is 180 minus 6 per point, floored at 75: score 10 gives 120 ms, score 17 gives
     * 78 ms, and from score 18 (180 - 108 = 72) it stays at 75 ms.
     */
    private val BASE_SPEED_MS = 180L
    private val SPEED_DECREMENT_PER_FOOD = 6L
    private val MIN_SPEED_MS = 75L

    // Game State Trackers
    private val snakePoints = mutableListOf<Point>()
    /**
     * generateFood mutates this one instance in place with set, and the same instance is handed to
     * the board.
     */
    private val foodPoint = Point()
    /**
     * travelDirection is the pending turn from input; movedDirection is the direction of the last
     * completed step and is what reversals are checked against.
     */
    private var travelDirection = Direction.RIGHT
    private var movedDirection = Direction.RIGHT
    private var currentScore = 0
    /**
     * Loaded from prefs in onCreate and written back whenever the current score passes it.
     */
    private var highScore = 0
    private var isGameStarted = false
    private var isPaused = false
    private var isGameOver = false
    private var currentSpeedMs = BASE_SPEED_MS

    private val random = Random()
    private val gameHandler = Handler(Looper.getMainLooper())
    /**
     * Each run makes one step and reposts itself, so the loop continues only while all three flags
     * allow it. If moveSnake ends the game, the repost still happens, but the next run sees
     * isGameOver and does nothing.
     */
    private val gameRunnable = object : Runnable {
        override fun run() {
            if (isGameStarted && !isPaused && !isGameOver) {
                moveSnake()
                gameHandler.postDelayed(this, currentSpeedMs)
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "snake_game_prefs"
        private const val KEY_HIGH_SCORE = "snake_game_high_score"
        private const val KEY_THEME = "snake_game_theme"
    }

    /**
     * initViews must come before setupListeners, applyThemeColors and resetGame, because all of
     * them touch lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snake_game)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        highScore = prefs.getInt(KEY_HIGH_SCORE, 0)
        activeThemeId = prefs.getInt(KEY_THEME, 1)
        // Read with default 0, unlike the field default, so a first launch reaches the selection
        // dialog below.
        activeControlSystem = prefs.getInt("snake_control_system", 0)

        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)

        // Leaves the board in the not-started state with the snake and food placed; the loop only
        // begins after the start button is pressed.
        resetGame()

        // Prompt user to select a control system if none is saved yet
        if (activeControlSystem == 0) {
            showControlSelectionDialog()
        } else {
            setControlSystem(activeControlSystem)
        }
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.snake_game_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        tvScore = findViewById(R.id.tv_score)
        tvHighScore = findViewById(R.id.tv_high_score)
        gameBoardView = findViewById(R.id.snake_game_board)
        btnStartPause = findViewById(R.id.btn_start_pause)
        btnReset = findViewById(R.id.btn_reset)
        btnDpadUp = findViewById(R.id.btn_dpad_up)
        btnDpadDown = findViewById(R.id.btn_dpad_down)
        btnDpadLeft = findViewById(R.id.btn_dpad_left)
        btnDpadRight = findViewById(R.id.btn_dpad_right)
        btnControlsSettings = findViewById(R.id.btn_controls_settings)
        cardDpad = findViewById(R.id.card_dpad)
    }

    private fun setupListeners() {
        // Back Navigation
        btnBack.setOnClickListener {
            finish()
        }

        // Action Controls
        btnStartPause.setOnClickListener {
            // One button covers three states: after game over it resets and starts, before a start
            // it starts, and otherwise it pauses or resumes.
            if (isGameOver) {
                resetGame()
                startGame()
            } else if (!isGameStarted) {
                startGame()
            } else {
                togglePause()
            }
        }

        btnReset.setOnClickListener {
            resetGame()
        }

        // D-Pad Movement Input Listeners
        btnDpadUp.setOnClickListener { updateDirection(Direction.UP) }
        btnDpadDown.setOnClickListener { updateDirection(Direction.DOWN) }
        btnDpadLeft.setOnClickListener { updateDirection(Direction.LEFT) }
        btnDpadRight.setOnClickListener { updateDirection(Direction.RIGHT) }

        // Swipe Gesture Listener
        gameBoardView.setOnSwipeListener { direction ->
            updateDirection(direction)
        }

        // Controls Options Settings Mapping
        btnControlsSettings.setOnClickListener {
            showControlSelectionDialog()
        }
    }

    /**
     * Sets all three flags, syncs the board, and restores the accent button colours before
     * scheduling the first tick.
     */
    private fun startGame() {
        isGameStarted = true
        isPaused = false
        isGameOver = false
        gameBoardView.setGameStarted(true)
        gameBoardView.setPaused(false)
        gameBoardView.setGameOver(false)
        btnStartPause.setText(R.string.pause_game)
        applyThemeColors(activeThemeId)

        // Removing first keeps exactly one pending tick, so repeated starts cannot run two loops
        // at double speed; the first step comes one interval later.
        gameHandler.removeCallbacks(gameRunnable)
        gameHandler.postDelayed(gameRunnable, currentSpeedMs)
    }

    /**
     * Pausing cancels the pending tick; resuming posts a new one. Only one can be pending because
     * pausing removed it.
     */
    private fun togglePause() {
        isPaused = !isPaused
        gameBoardView.setPaused(isPaused)

        if (isPaused) {
            btnStartPause.setText(R.string.resume_game)
            btnStartPause.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
            btnStartPause.setTextColor(Color.parseColor("#64748B"))
            gameHandler.removeCallbacks(gameRunnable)
        } else {
            btnStartPause.setText(R.string.pause_game)
            applyThemeColors(activeThemeId)
            gameHandler.postDelayed(gameRunnable, currentSpeedMs)
        }
    }

    /**
     * Cancels the loop first so a pending tick cannot move the freshly built snake, then restores
     * score, speed and direction to their starting values.
     */
    private fun resetGame() {
        gameHandler.removeCallbacks(gameRunnable)
        isGameStarted = false
        isPaused = false
        isGameOver = false
        currentScore = 0
        currentSpeedMs = BASE_SPEED_MS
        travelDirection = Direction.RIGHT
        movedDirection = Direction.RIGHT

        tvScore.text = "0"
        tvHighScore.text = "$highScore"

        snakePoints.clear()
        // Set initial starting position at middle of the grid (15 columns by 20 rows)
        snakePoints.add(Point(GRID_COLUMNS / 2, GRID_ROWS / 2))
        // With integer division the head is at (7,10) and the body at (6,10) and (5,10), pointing
        // RIGHT to match the initial direction.
        snakePoints.add(Point((GRID_COLUMNS / 2) - 1, GRID_ROWS / 2))
        snakePoints.add(Point((GRID_COLUMNS / 2) - 2, GRID_ROWS / 2))

        // Called after the snake is rebuilt so that the new food cell avoids the new body.
        generateFood()

        gameBoardView.setSnakePoints(snakePoints)
        gameBoardView.setTravelDirection(travelDirection)
        gameBoardView.setGameStarted(false)
        gameBoardView.setPaused(false)
        gameBoardView.setGameOver(false)

        btnStartPause.setText(R.string.start_game)
        applyThemeColors(activeThemeId)
    }

    /**
     * Input is ignored unless a game is running. A turn is rejected only if it reverses
     * movedDirection, not travelDirection: moving RIGHT, pressing UP then LEFT within one tick
     * leaves LEFT pending, which is legal against the last step UP... but no step UP has happened
     * yet, so LEFT is checked against RIGHT and refused, which keeps the head from turning into
     * its own neck.
     */
    private fun updateDirection(newDirection: Direction) {
        if (!isGameStarted || isPaused || isGameOver) return
        
        when (newDirection) {
            Direction.UP -> if (movedDirection != Direction.DOWN) travelDirection = Direction.UP
            Direction.DOWN -> if (movedDirection != Direction.UP) travelDirection = Direction.DOWN
            Direction.LEFT -> if (movedDirection != Direction.RIGHT) travelDirection = Direction.LEFT
            Direction.RIGHT -> if (movedDirection != Direction.LEFT) travelDirection = Direction.RIGHT
        }
        gameBoardView.setTravelDirection(travelDirection)
    }

    private fun moveSnake() {
        // snakePoints[0] is the head, and the last element is the tail.
        val head = snakePoints[0]
        var nextX = head.x
        var nextY = head.y

        when (travelDirection) {
            Direction.UP -> nextY--
            Direction.DOWN -> nextY++
            Direction.LEFT -> nextX--
            Direction.RIGHT -> nextX++
        }
        // Recorded before the collision checks so that updateDirection compares against the step
        // just taken.
        movedDirection = travelDirection

        // Wall Collision Detection
        if (nextX < 0 || nextX >= GRID_COLUMNS || nextY < 0 || nextY >= GRID_ROWS) {
            // Ending here, before the list is changed, leaves the snake drawn at its last valid
            // position.
            triggerGameOver()
            return
        }

        // Point equality compares x and y, which is what contains relies on in both collision and
        // food placement.
        val nextPoint = Point(nextX, nextY)

        // Body Collision Detection
        if (snakePoints.contains(nextPoint) && nextPoint != snakePoints.last()) {
            // The tail cell is excluded, since food never lies on the snake and the tail moves away this tick.
            triggerGameOver()
            return
        }

        // Update snake head
        snakePoints.add(0, nextPoint)

        // Eat Food Mechanics
        if (nextX == foodPoint.x && nextY == foodPoint.y) {
            // On a food hit the tail is kept, so the snake grows by one cell.
            currentScore++
            tvScore.text = "$currentScore"
            triggerHapticFeedback(true)

            if (currentScore > highScore) {
                highScore = currentScore
                tvHighScore.text = "$highScore"
                // Persisted immediately on every new best, so the value survives even if the game
                // is never finished.
                prefs.edit().putInt(KEY_HIGH_SCORE, highScore).apply()
            }

            // Runs after the new head was inserted, so the regenerated food cannot land on the
            // head.
            generateFood()

            // Increase speed incrementally, bound by MIN_SPEED_MS
            currentSpeedMs = (BASE_SPEED_MS - (currentScore * SPEED_DECREMENT_PER_FOOD)).coerceAtLeast(MIN_SPEED_MS)
        } else {
            // No food eaten: drop the tail to keep the length
            snakePoints.removeAt(snakePoints.size - 1)
        }

        // Sent after every step, including growth, so the board always draws the current list.
        gameBoardView.setSnakePoints(snakePoints)
    }

    /**
     * Retries random cells until one is not occupied by the snake; the chance of a retry grows as
     * the snake fills the 300 cells.
     */
    private fun generateFood() {
        var x: Int
        var y: Int
        var pt: Point
        do {
            x = random.nextInt(GRID_COLUMNS)
            y = random.nextInt(GRID_ROWS)
            pt = Point(x, y)
        } while (snakePoints.contains(pt))

        foodPoint.set(x, y)
        gameBoardView.setFoodPoint(foodPoint)
    }

    /**
     * Stops input and the loop; the start button then reads Restart and resets on its next press.
     */
    private fun triggerGameOver() {
        isGameOver = true
        gameBoardView.setGameOver(true)
        btnStartPause.setText("Restart Game")
        applyThemeColors(activeThemeId)
        triggerHapticFeedback(false)
        gameHandler.removeCallbacks(gameRunnable)
    }

    /**
     * Returns silently when the service is missing or the device has no vibrator. The API 26 and
     * later path uses VibrationEffect, and older devices use the deprecated duration overload.
     */
    private fun triggerHapticFeedback(isFoodEaten: Boolean) {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return

        // A short pulse marks food and a long one marks a collision.
        val duration = if (isFoodEaten) 60L else 350L
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(duration)
        }
    }

    /**
     * Also saves themeId on every call, including the calls from start, pause and reset that pass
     * the already active id.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val accentColor = when (themeId) {
            1 -> Color.parseColor("#2196F3") // Blue
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Gray
            else -> Color.parseColor("#2196F3")
        }

        // Canvas Snake Theme Sync
        gameBoardView.setActiveThemeId(themeId)

        // Update D-Pad button colors
        val dpadButtons = listOf(btnDpadUp, btnDpadDown, btnDpadLeft, btnDpadRight)
        // The d-pad buttons keep a fixed light background, and only their icons take the accent
        // colour.
        for (button in dpadButtons) {
            button.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
            button.setImageTintList(ColorStateList.valueOf(accentColor))
        }

        // Control Buttons
        if (isPaused) {
            // While paused, the start button keeps the same muted colours that togglePause sets,
            // so a theme refresh does not undo the paused look.
            btnStartPause.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
            btnStartPause.setTextColor(Color.parseColor("#64748B"))
        } else {
            btnStartPause.backgroundTintList = ColorStateList.valueOf(accentColor)
            btnStartPause.setTextColor(Color.WHITE)
        }

        // Header and status bar styling
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        btnControlsSettings.imageTintList = ColorStateList.valueOf(Color.parseColor("#1E293B")) // Dark slate

        // The status bar is transparent over the header, and its light-status-bar flag is cleared
        // both through insetsController on API 30 and later and through the older
        // systemUiVisibility flags, so icons draw light over the header background.
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }


    // Auto-pause when the activity goes to the background
    override fun onPause() {
        super.onPause()
        // Going to the background pauses a running game through togglePause, which also cancels
        // the tick, so nothing moves while the activity is not visible.
        if (isGameStarted && !isPaused && !isGameOver) {
            togglePause()
        }
    }

    /**
     * Item index 0 maps to control system 1 (buttons) and index 1 maps to 2 (swipe).
     */
    private fun showControlSelectionDialog() {
        val options = arrayOf("Buttons (D-Pad Controls)", "Swipe Gestures")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Choose Control System")
        builder.setItems(options) { dialog, which ->
            setControlSystem(which + 1)
            dialog.dismiss()
        }
        // The dialog cannot be cancelled, so the first launch always ends with a stored choice.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Saves the choice, then either shows the d-pad and turns off swipe on the board, or hides the
     * d-pad and turns swipe on.
     */
    private fun setControlSystem(type: Int) {
        activeControlSystem = type
        prefs.edit().putInt("snake_control_system", type).apply()
        if (type == 1) {
            // Buttons system selected
            cardDpad.visibility = View.VISIBLE
            gameBoardView.setSwipeEnabled(false)
            Toast.makeText(this, "D-Pad Controls Activated", Toast.LENGTH_SHORT).show()
        } else {
            // Swipe gestures system selected
            cardDpad.visibility = View.GONE
            gameBoardView.setSwipeEnabled(true)
            Toast.makeText(this, "Swipe Gestures Activated", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears any pending tick so the main-thread Handler does not run moveSnake against a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        gameHandler.removeCallbacks(gameRunnable)
    }
}
