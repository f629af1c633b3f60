/*
 * Runs a water-sort puzzle: each level fills four-slot tubes with shuffled colors plus two empty
 * tubes, and the player pours top runs of a color between tubes until every tube is one solid
 * color or empty. activeTubes holds the model (slot 0 is the bottom, slot 3 the top, 0 an empty
 * slot) and is the same list handed to WaterSortView; undoTubes keeps one deep-copied snapshot for
 * a single-step undo. Taps go through handleTubeClick, which checks canPour, starts the view's
 * pour animation and changes the arrays only in its completion callback. Settings, level and best
 * score persist in SharedPreferences and are reread in onResume.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

/**
 * Owns all game state itself; WaterSortView is driven only through its tubes, selectedTubeIndex,
 * themeId, onTubeClickedListener and animatePour members.
 */
class WaterSortActivity : AppCompatActivity() {

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var tvLevelIndicator: TextView

    private lateinit var btnSettings: ImageButton
    private lateinit var tvMovesCount: TextView
    private lateinit var tvBestScore: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvProgressText: TextView
    private lateinit var tvUndoBadge: TextView
    private lateinit var tvHintBadge: TextView
    private lateinit var tvBottomHintBadge: TextView
    private lateinit var tvSkipBadge: TextView
    private lateinit var tvCardLevelTitle: TextView
    private lateinit var btnUndo: ImageButton
    private lateinit var btnRestart: ImageButton
    private lateinit var btnHint: ImageButton
    private lateinit var btnPause: ImageButton

    /**
     * Receives the same activeTubes list object, so in-place pours change what it holds, though
     * the code still reassigns tubes after each change.
     */
    private lateinit var waterSortView: WaterSortView

    // Victory overlays
    private lateinit var layoutVictory: LinearLayout
    private lateinit var btnOverlayNext: MaterialButton

    // Pause overlay
    private lateinit var layoutPause: LinearLayout
    private lateinit var btnPauseResume: MaterialButton
    private lateinit var btnPauseHome: MaterialButton
    private lateinit var tvPauseTimer: TextView
    private lateinit var tvPauseMoves: TextView

    // Bottom action buttons
    private lateinit var btnBottomHint: View
    private lateinit var btnSkipLevel: View
    private lateinit var btnTheme: View
    private lateinit var btnSound: View
    private lateinit var ivSoundIcon: ImageView
    private lateinit var tvSoundLabel: TextView

    private lateinit var prefs: SharedPreferences

    // Background music and pour sound players
    private var mediaPlayer: MediaPlayer? = null
    private var pourPlayer: MediaPlayer? = null

    // Game state
    private var currentLevel: Int = 1
    /**
     * Fewest moves recorded for a win; the 1280 starting value is replaced by any win that uses
     * fewer moves.
     */
    private var bestScore: Int = 1280
    /**
     * Gates the pour sound and is what the bottom sound button toggles; background music is gated
     * separately by isMusicEnabled.
     */
    private var isSoundEnabled: Boolean = true
    private var isMusicEnabled: Boolean = true
    private var isVibrationEnabled: Boolean = true
    private var activeThemeId: Int = 1 // 1 to 3, cycled by the theme button

    // Undo / Hint / Skip counters
    private var undoCount: Int = 3
    private var hintCount: Int = 2
    /**
     * Recomputed from the stored skip date on each level load: 1 if no skip was used today,
     * otherwise 0.
     */
    private var skipCount: Int = 1

    // Timer state
    private var timeInSeconds: Int = 0
    /**
     * timerRunnable reschedules itself only while this is true; stopTimer both clears it and
     * removes any pending post.
     */
    private var isTimerRunning: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick on the main looper: each run adds one second, redraws the text and
     * posts itself again 1000 ms later, so only one post is pending as long as startTimer removes
     * the old one first.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (isTimerRunning) {
                timeInSeconds++
                updateTimerText()
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    // Tube contents model
    private var activeTubes = mutableListOf<IntArray>()
    /**
     * Index of the tube picked as pour source, or -1 when nothing is selected; always mirrored
     * into waterSortView.selectedTubeIndex.
     */
    private var selectedIndex: Int = -1
    /**
     * True only between a completed pour and the next undo or level load, because undoTubes holds
     * just one snapshot.
     */
    private var canUndo = false
    /**
     * Set while the view animates a pour; back, undo, restart, skip and tube taps are ignored
     * until the animation callback clears it.
     */
    private var isPouringAnimationRunning = false
    /**
     * Deep copy of the tubes taken just before the last pour, so later in-place pours on
     * activeTubes cannot alter it.
     */
    private var undoTubes = mutableListOf<IntArray>()
    private var movesCount = 0

    /**
     * SharedPreferences file and keys; the daily skip date uses its own literal key in
     * handleSkipClick and loadLevel.
     */
    companion object {
        private const val PREFS_NAME = "water_sort_prefs"
        private const val KEY_CURRENT_LEVEL = "water_sort_current_level"
        private const val KEY_BEST_SCORE = "water_sort_best_score"
        private const val KEY_SOUND = "water_sort_sound"
        private const val KEY_THEME = "water_sort_theme"
        private const val KEY_MUSIC = "water_sort_music"
        private const val KEY_VIBRATION = "water_sort_vibration"
    }

    /**
     * Order matters: prefs load before the views are bound, applyThemeColors and updateSoundUI
     * need the bound views, and loadLevel starts the timer, which onResume starts again without a
     * double post because startTimer removes pending callbacks first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water_sort)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Load saved settings
        activeThemeId = prefs.getInt(KEY_THEME, 1)
        // With no saved level the game starts at 7, which loadLevel maps to the largest color
        // count.
        currentLevel = prefs.getInt(KEY_CURRENT_LEVEL, 7)
        bestScore = prefs.getInt(KEY_BEST_SCORE, 1280)
        isSoundEnabled = prefs.getBoolean(KEY_SOUND, true)
        isMusicEnabled = prefs.getBoolean(KEY_MUSIC, true)
        isVibrationEnabled = prefs.getBoolean(KEY_VIBRATION, true)

        initViews()
        setupListeners()

        applyThemeColors(activeThemeId)
        updateSoundUI()
        loadLevel(currentLevel)
    }

    /**
     * Rereads every persisted setting, since the settings screen opened from btnSettings may have
     * changed them while this activity was paused; only a changed theme or level triggers a
     * reapply or a fresh board, so an unchanged level keeps its board, moves and elapsed time.
     */
    override fun onResume() {
        super.onResume()
        val oldThemeId = activeThemeId
        val oldLevel = currentLevel

        isSoundEnabled = prefs.getBoolean(KEY_SOUND, true)
        isMusicEnabled = prefs.getBoolean(KEY_MUSIC, true)
        isVibrationEnabled = prefs.getBoolean(KEY_VIBRATION, true)
        activeThemeId = prefs.getInt(KEY_THEME, 1)
        currentLevel = prefs.getInt(KEY_CURRENT_LEVEL, 7)
        bestScore = prefs.getInt(KEY_BEST_SCORE, 1280)

        if (oldThemeId != activeThemeId) {
            applyThemeColors(activeThemeId)
        }
        updateSoundUI()

        if (isMusicEnabled) {
            startBackgroundMusic()
        } else {
            pauseBackgroundMusic()
        }

        // The timer stays stopped while the victory or pause overlay is showing, so returning to a
        // won or paused game adds no time.
        if (layoutVictory.visibility != View.VISIBLE && layoutPause.visibility != View.VISIBLE) {
            startTimer()
        }

        if (oldLevel != currentLevel) {
            loadLevel(currentLevel)
        }
    }

    /**
     * Music and timer stop whenever the screen leaves the foreground; onResume restarts them.
     */
    override fun onPause() {
        super.onPause()
        pauseBackgroundMusic()
        stopTimer()
    }

    /**
     * Stops the tick chain and frees both MediaPlayer instances; the null assignments let the lazy
     * creators rebuild them if called again.
     */
    override fun onDestroy() {
        stopTimer()
        releaseMediaPlayer()
        super.onDestroy()
    }

    /**
     * Creates the looping player lazily at 35% volume and starts it only if it is not already
     * playing; any failure is printed and the game continues without music.
     */
    private fun startBackgroundMusic() {
        if (!isMusicEnabled) return
        try {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.water_sort_bgm).apply {
                    isLooping = true
                    setVolume(0.35f, 0.35f)
                }
            }
            if (mediaPlayer?.isPlaying == false) {
                mediaPlayer?.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pauses rather than releases, so startBackgroundMusic resumes from the same position.
     */
    private fun pauseBackgroundMusic() {
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each player is torn down in its own try so a failure on the music player does not leave the
     * pour player unreleased.
     */
    private fun releaseMediaPlayer() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            pourPlayer?.stop()
            pourPlayer?.release()
            pourPlayer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reuses one pour player: every call seeks to 1200 ms and starts again, and stopPourSound
     * pauses it when the animation ends.
     */
    private fun playPourSound() {
        if (!isSoundEnabled) return
        try {
            if (pourPlayer == null) {
                pourPlayer = MediaPlayer.create(this, R.raw.water_pour).apply {
                    setVolume(0.85f, 0.85f)
                }
            }
            // Start 1.2 seconds into the track
            pourPlayer?.seekTo(1200)
            pourPlayer?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopPourSound() {
        try {
            if (pourPlayer?.isPlaying == true) {
                pourPlayer?.pause()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds every lateinit view field; it must run before anything touches them, which is why
     * onCreate calls it before setupListeners and applyThemeColors.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.water_sort_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        tvLevelIndicator = findViewById(R.id.tv_level_indicator)

        btnSettings = findViewById(R.id.btn_settings)
        tvMovesCount = findViewById(R.id.tv_moves_count)
        tvBestScore = findViewById(R.id.tv_best_score)
        tvTimer = findViewById(R.id.tv_timer)
        tvProgressText = findViewById(R.id.tv_progress_text)
        tvUndoBadge = findViewById(R.id.tv_undo_badge)
        tvHintBadge = findViewById(R.id.tv_hint_badge)
        tvBottomHintBadge = findViewById(R.id.tv_bottom_hint_badge)
        tvSkipBadge = findViewById(R.id.tv_skip_badge)
        tvCardLevelTitle = findViewById(R.id.tv_card_level_title)
        btnUndo = findViewById(R.id.btn_undo)
        btnRestart = findViewById(R.id.btn_restart)
        btnHint = findViewById(R.id.btn_hint)
        btnPause = findViewById(R.id.btn_pause)

        waterSortView = findViewById(R.id.water_sort_view)

        layoutVictory = findViewById(R.id.layout_victory_overlay)
        btnOverlayNext = findViewById(R.id.btn_overlay_next)

        layoutPause = findViewById(R.id.layout_pause_overlay)
        btnPauseResume = findViewById(R.id.btn_pause_resume)
        btnPauseHome = findViewById(R.id.btn_pause_home)
        tvPauseTimer = findViewById(R.id.tv_pause_timer)
        tvPauseMoves = findViewById(R.id.tv_pause_moves)

        btnBottomHint = findViewById(R.id.btn_bottom_hint)
        btnSkipLevel = findViewById(R.id.btn_skip_level)
        btnTheme = findViewById(R.id.btn_theme)
        btnSound = findViewById(R.id.btn_sound)
        ivSoundIcon = findViewById(R.id.iv_sound_icon)
        tvSoundLabel = findViewById(R.id.tv_sound_label)
    }

    /**
     * Actions that change the board (back, undo, restart, skip, tube taps) are ignored while a
     * pour animation runs; hint, pause, settings, theme and sound are not gated.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener {
            if (!isPouringAnimationRunning) finish()
        }

        btnSettings.setOnClickListener {
            startActivity(Intent(this, WaterSortSettingsActivity::class.java))
        }

        // An undo is charged only when it actually restores a snapshot; with no count left or no
        // snapshot only a toast is shown.
        btnUndo.setOnClickListener {
            if (!isPouringAnimationRunning) {
                if (undoCount > 0) {
                    if (canUndo) {
                        performUndo()
                        undoCount--
                        updateBadges()
                    } else {
                        Toast.makeText(this, "No move to undo!", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "No undos remaining!", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnRestart.setOnClickListener {
            if (!isPouringAnimationRunning) resetLevel()
        }

        btnHint.setOnClickListener {
            handleHintClick()
        }

        btnPause.setOnClickListener {
            showPauseDialog()
        }

        // The view reports a tapped tube as an index into activeTubes.
        waterSortView.onTubeClickedListener = { clickedIndex ->
            if (!isPouringAnimationRunning) {
                handleTubeClick(clickedIndex)
            }
        }

        btnOverlayNext.setOnClickListener {
            nextLevel()
        }

        btnPauseResume.setOnClickListener {
            resumeFromPause()
        }

        // Leaves the screen straight from the pause overlay; onPause then stops music and the
        // timer.
        btnPauseHome.setOnClickListener {
            layoutPause.visibility = View.GONE
            finish()
        }

        btnBottomHint.setOnClickListener {
            handleHintClick()
        }

        btnSkipLevel.setOnClickListener {
            if (!isPouringAnimationRunning) handleSkipClick()
        }

        btnTheme.setOnClickListener {
            cycleTheme()
        }

        btnSound.setOnClickListener {
            toggleSound()
        }
    }

    /**
     * Shared by the top and bottom hint buttons; a hint is spent whenever showHint runs, including
     * when it reports no valid move.
     */
    private fun handleHintClick() {
        if (hintCount > 0) {
            showHint()
            hintCount--
            updateBadges()
        } else {
            Toast.makeText(this, "No hints remaining!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Allows one skip per calendar day: today is formatted as yyyy-MM-dd in the device's default
     * time zone and compared as a string with the last stored skip date, and a matching date
     * blocks the skip even if skipCount is 1.
     */
    private fun handleSkipClick() {
        val lastSkipDate = prefs.getString("water_sort_last_skip_date", "")
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        if (lastSkipDate == todayStr) {
            Toast.makeText(this, "You can only skip 1 level per day! Come back tomorrow.", Toast.LENGTH_LONG).show()
            return
        }

        if (skipCount > 0) {
            // The date is saved before nextLevel so the reload inside it computes skipCount 0 from
            // the same date.
            prefs.edit().putString("water_sort_last_skip_date", todayStr).apply()
            skipCount = 0
            updateBadges()
            nextLevel()
        } else {
            Toast.makeText(this, "No skips remaining!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each badge shows its count and hides at zero; both hint badges show the same hintCount.
     */
    private fun updateBadges() {
        tvUndoBadge.text = "$undoCount"
        tvUndoBadge.visibility = if (undoCount > 0) View.VISIBLE else View.GONE

        tvHintBadge.text = "$hintCount"
        tvHintBadge.visibility = if (hintCount > 0) View.VISIBLE else View.GONE

        tvBottomHintBadge.text = "$hintCount"
        tvBottomHintBadge.visibility = if (hintCount > 0) View.VISIBLE else View.GONE

        tvSkipBadge.text = "$skipCount"
        tvSkipBadge.visibility = if (skipCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * Resets everything per attempt (selection, undo snapshot, moves, power-ups, timer) before
     * generating a fresh random board, so restart and next level both get a new shuffle rather
     * than the previous layout.
     */
    private fun loadLevel(level: Int) {
        tvLevelIndicator.text = "Level $level"
        tvCardLevelTitle.text = "Level $level"
        layoutVictory.visibility = View.GONE

        selectedIndex = -1
        waterSortView.selectedTubeIndex = -1
        canUndo = false
        updateUndoButtonState()
        movesCount = 0
        tvMovesCount.text = "$movesCount"
        tvBestScore.text = "$bestScore"

        // Reset power-up counts on every level load
        undoCount = 3
        hintCount = 2

        // Check daily skip limit
        val lastSkipDate = prefs.getString("water_sort_last_skip_date", "")
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        skipCount = if (lastSkipDate == todayStr) 0 else 1

        updateBadges()

        timeInSeconds = 0
        updateTimerText()
        startTimer()

        // Levels 1 to 4 use 3 to 6 colors; every other value, including 0 or negatives, uses 7.
        // For example level 3 gives 5 colors, hence 5 full tubes plus 2 empty ones.
        val numColors = when (level) {
            1 -> 3
            2 -> 4
            3 -> 5
            4 -> 6
            else -> 7
        }

        generateLevel(numColors)
        updateProgress()
    }

    /**
     * Builds a pool holding each color 1..numColors exactly four times, shuffles it and cuts it
     * into consecutive groups of four; with numColors 3 the pool has 12 entries split into tubes 0
     * to 2, then two all-zero tubes follow, giving 5 tubes. Every generated color tube is full, so
     * one can start already solved.
     */
    private fun generateLevel(numColors: Int) {
        val colorPool = mutableListOf<Int>()
        for (color in 1..numColors) {
            repeat(4) {
                colorPool.add(color)
            }
        }
        colorPool.shuffle()

        activeTubes.clear()

        for (i in 0 until numColors) {
            val tube = IntArray(4)
            for (layer in 0 until 4) {
                tube[layer] = colorPool[i * 4 + layer]
            }
            activeTubes.add(tube)
        }

        // Empty tubes
        repeat(2) {
            activeTubes.add(IntArray(4))
        }

        // The view gets the same list object, and undoTubes starts as a deep copy of this layout.
        waterSortView.tubes = activeTubes
        undoTubes = activeTubes.map { it.clone() }.toMutableList()
    }

    private fun resetLevel() {
        loadLevel(currentLevel)
    }

    /**
     * Persists the incremented level before loading it, so onResume's comparison sees no change
     * and does not reload again.
     */
    private fun nextLevel() {
        currentLevel++
        prefs.edit().putInt(KEY_CURRENT_LEVEL, currentLevel).apply()
        loadLevel(currentLevel)
    }

    /**
     * Replaces activeTubes with fresh copies of the snapshot so undoTubes stays untouched, and
     * clears canUndo because only one step back is stored.
     */
    private fun performUndo() {
        activeTubes = undoTubes.map { it.clone() }.toMutableList()
        canUndo = false
        selectedIndex = -1
        waterSortView.selectedTubeIndex = -1
        waterSortView.tubes = activeTubes
        updateUndoButtonState()
        updateProgress()
        triggerHapticFeedback(40)
    }

    /**
     * A disabled undo button is shown at half opacity.
     */
    private fun updateUndoButtonState() {
        if (canUndo) {
            btnUndo.isEnabled = true
            btnUndo.alpha = 1.0f
        } else {
            btnUndo.isEnabled = false
            btnUndo.alpha = 0.5f
        }
    }

    /**
     * Two-tap flow: the first tap selects a non-empty tube, tapping it again deselects, and
     * tapping another tube tries to pour from the selected one into it. A rejected pour clears the
     * selection and gives a double buzz.
     */
    private fun handleTubeClick(index: Int) {
        if (isPouringAnimationRunning) return

        if (selectedIndex == -1) {
            val tube = activeTubes[index]
            if (getTopColorIndex(tube) == -1) {
                Toast.makeText(this, "Empty tube!", Toast.LENGTH_SHORT).show()
                return
            }
            selectedIndex = index
            waterSortView.selectedTubeIndex = selectedIndex
            triggerHapticFeedback(30)
        } else {
            if (selectedIndex == index) {
                selectedIndex = -1
                waterSortView.selectedTubeIndex = -1
                triggerHapticFeedback(30)
            } else {
                val source = activeTubes[selectedIndex]
                val dest = activeTubes[index]

                if (canPour(source, dest)) {
                    // Computes the same run length and amount pourWater will use, because the
                    // animation needs pourAmount before the arrays change. Example: source
                    // [1,2,2,0] has top index 2 and a run of two 2s; dest [2,0,0,0] has top index
                    // 0 and space 3, so pourAmount is min(2, 3) = 2.
                    val sTopIdx = getTopColorIndex(source)
                    val colorVal = source[sTopIdx]
                    var sCount = 0
                    var tempIdx = sTopIdx
                    while (tempIdx >= 0 && source[tempIdx] == colorVal) {
                        sCount++
                        tempIdx--
                    }

                    val dTopIdx = getTopColorIndex(dest)
                    val space = 3 - dTopIdx
                    val pourAmount = min(sCount, space)

                    // Blocks further input until the animation callback runs.
                    isPouringAnimationRunning = true
                    playPourSound()
                    // All model changes happen in this callback after the animation; the snapshot
                    // is taken first so undo returns to the state before this pour.
                    waterSortView.animatePour(selectedIndex, index, colorVal, pourAmount) {
                        stopPourSound()
                        undoTubes = activeTubes.map { it.clone() }.toMutableList()
                        canUndo = true
                        updateUndoButtonState()

                        // source and dest are the arrays inside activeTubes captured at tap time,
                        // so pourWater changes activeTubes in place.
                        pourWater(source, dest)
                        selectedIndex = -1
                        waterSortView.selectedTubeIndex = -1
                        waterSortView.tubes = activeTubes

                        movesCount++
                        tvMovesCount.text = "$movesCount"
                        updateProgress()

                        if (isVibrationEnabled) {
                            triggerHapticFeedback(60)
                        }

                        // Cleared before the victory check so the board is no longer locked when
                        // the overlay appears.
                        isPouringAnimationRunning = false

                        if (checkVictory()) {
                            showVictoryOverlay()
                        }
                    }
                } else {
                    selectedIndex = -1
                    waterSortView.selectedTubeIndex = -1
                    // Pattern: no delay, 50 ms on, 50 ms off, 50 ms on.
                    triggerHapticFeedback(longArrayOf(0, 50, 50, 50))
                    Toast.makeText(this, "Cannot pour!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the highest slot holding a color, or -1 for an empty tube, e.g. [1,2,0,0] gives 1;
     * it relies on colors being packed from slot 0 upward, which generateLevel and pourWater keep.
     */
    private fun getTopColorIndex(tube: IntArray): Int {
        for (i in 3 downTo 0) {
            if (i in tube.indices && tube[i] > 0) return i
        }
        return -1
    }

    /**
     * A pour is legal when the source has a color, the destination is not full, and the
     * destination is either empty or topped by the same color; the amount is not checked here.
     */
    private fun canPour(source: IntArray, dest: IntArray): Boolean {
        val sTopIdx = getTopColorIndex(source)
        if (sTopIdx == -1) return false
        val dTopIdx = getTopColorIndex(dest)
        if (dTopIdx == 3) return false
        if (dTopIdx == -1) return true
        return source[sTopIdx] == dest[dTopIdx]
    }

    /**
     * Moves the whole top run of one color, limited by the free slots above the destination's top.
     * Example: source [3,1,1,1] and dest [2,1,0,0]: the run is 3, space is 3 - 1 = 2, so two 1s
     * move, leaving source [3,1,0,0] and dest [2,1,1,1]. Callers check canPour first, since an
     * empty source would index -1.
     */
    private fun pourWater(source: IntArray, dest: IntArray) {
        val sTopIdx = getTopColorIndex(source)
        val sColor = source[sTopIdx]
        var sCount = 0
        var tempIdx = sTopIdx
        while (tempIdx >= 0 && source[tempIdx] == sColor) {
            sCount++
            tempIdx--
        }

        val dTopIdx = getTopColorIndex(dest)
        val space = 3 - dTopIdx
        val pourAmount = min(sCount, space)

        for (i in 0 until pourAmount) {
            source[sTopIdx - i] = 0
        }
        for (i in 0 until pourAmount) {
            dest[dTopIdx + 1 + i] = sColor
        }
    }

    /**
     * Won only when every tube is either four identical colors or completely empty; a partly
     * filled single-color tube such as [2,2,0,0] fails.
     */
    private fun checkVictory(): Boolean {
        for (tube in activeTubes) {
            var baseColor = tube[0]
            if (baseColor > 0) {
                for (layer in 1 until 4) {
                    if (tube[layer] != baseColor) return false
                }
            } else {
                for (layer in 1 until 4) {
                    if (tube[layer] > 0) return false
                }
            }
        }
        return true
    }

    /**
     * Stops the timer before showing the overlay, and stores movesCount as best score when it is
     * lower, or when the stored best is 0.
     */
    private fun showVictoryOverlay() {
        stopTimer()
        layoutVictory.visibility = View.VISIBLE

        if (movesCount < bestScore || bestScore == 0) {
            bestScore = movesCount
            prefs.edit().putInt(KEY_BEST_SCORE, bestScore).apply()
            tvBestScore.text = "$bestScore"
        }

        // Pattern: no delay, 100 ms on, 50 ms off, 100 ms on.
        triggerHapticFeedback(longArrayOf(0, 100, 50, 100))
    }

    /**
     * Counts tubes that are empty at the bottom slot or full of one color, shown as completed /
     * total. On a fresh 7-color board this usually reads 2 / 9, the two empty tubes.
     */
    private fun updateProgress() {
        var completed = 0
        for (tube in activeTubes) {
            val baseColor = tube[0]
            if (baseColor == 0) {
                completed++
                continue
            }
            var isSingleColor = true
            for (layer in 0 until 4) {
                if (tube[layer] != baseColor) {
                    isSingleColor = false
                    break
                }
            }
            if (isSingleColor) {
                completed++
            }
        }
        tvProgressText.text = "$completed / ${activeTubes.size}"
    }

    /**
     * Removing callbacks before posting keeps a single tick chain even when called twice in a row,
     * as onCreate followed by onResume does; the first tick lands one second after the call.
     */
    private fun startTimer() {
        isTimerRunning = true
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.postDelayed(timerRunnable, 1000)
    }

    private fun stopTimer() {
        isTimerRunning = false
        mainHandler.removeCallbacks(timerRunnable)
    }

    /**
     * Formats minutes and seconds with two digits each, e.g. 125 seconds gives 02:05; minutes are
     * not capped, so 6000 seconds shows 100:00.
     */
    private fun updateTimerText() {
        val m = timeInSeconds / 60
        val s = timeInSeconds % 60
        val timerStr = String.format("%02d:%02d", m, s)
        tvTimer.text = timerStr
    }

    /**
     * Stops the timer and copies the current time and move count into the overlay; resumeFromPause
     * hides it and restarts the timer.
     */
    private fun showPauseDialog() {
        stopTimer()
        tvPauseTimer.text = tvTimer.text
        tvPauseMoves.text = "$movesCount"
        layoutPause.visibility = View.VISIBLE
    }

    private fun resumeFromPause() {
        layoutPause.visibility = View.GONE
        startTimer()
    }

    /**
     * Scans ordered tube pairs (i, j) by index and reports the first legal pour with 1-based tube
     * numbers; it only checks that canPour allows the move, not whether the move helps.
     */
    private fun showHint() {
        for (i in activeTubes.indices) {
            for (j in activeTubes.indices) {
                if (i != j) {
                    val source = activeTubes[i]
                    val dest = activeTubes[j]
                    if (canPour(source, dest)) {
                        val sTop = getTopColorIndex(source)
                        val dTop = getTopColorIndex(dest)
                        if (sTop != -1 && dTop != 3) {
                            Toast.makeText(this, "Hint: Pour from Tube ${i + 1} to Tube ${j + 1}!", Toast.LENGTH_LONG).show()
                            return
                        }
                    }
                }
            }
        }
        Toast.makeText(this, "No valid moves left! Use Undo or Restart.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Cycles 1, 2, 3 then back to 1; applyThemeColors also saves the choice.
     */
    private fun cycleTheme() {
        activeThemeId = if (activeThemeId < 3) activeThemeId + 1 else 1
        applyThemeColors(activeThemeId)
        Toast.makeText(this, "Theme changed!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Saves the new sound flag, then resumes or pauses music; startBackgroundMusic still returns
     * early unless isMusicEnabled is also true.
     */
    private fun toggleSound() {
        isSoundEnabled = !isSoundEnabled
        prefs.edit().putBoolean(KEY_SOUND, isSoundEnabled).apply()
        updateSoundUI()

        if (isSoundEnabled) {
            startBackgroundMusic()
        } else {
            pauseBackgroundMusic()
        }
    }

    /**
     * Both states use the same icon and differ only in tint and label.
     */
    private fun updateSoundUI() {
        if (isSoundEnabled) {
            ivSoundIcon.setImageResource(R.drawable.ic_volume)
            ivSoundIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#10B981"))
            tvSoundLabel.text = "Sound"
        } else {
            ivSoundIcon.setImageResource(R.drawable.ic_volume)
            ivSoundIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#94A3B8"))
            tvSoundLabel.text = "Muted"
        }
    }

    /**
     * Vibrates once for duration milliseconds; both overloads do nothing when vibration is off or
     * the device has no vibrator, and use VibrationEffect on API 26 and later.
     */
    private fun triggerHapticFeedback(duration: Long) {
        if (!isVibrationEnabled) return
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(duration)
            }
        }
    }

    /**
     * Plays the off/on timing pattern once; -1 as the repeat index means no repeat.
     */
    private fun triggerHapticFeedback(pattern: LongArray) {
        if (!isVibrationEnabled) return
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1)
            }
        }
    }

    /**
     * Maps themes 1, 2 and 3 to an accent color; any other id falls back to theme 1's color.
     */
    private fun getAccentColor(): Int {
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3")
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }
    }

    /**
     * Sets and saves the theme, passes it to the view once bound, and tints only the victory Next
     * button with the accent; the header and status bar are styled the same for every theme.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        // Forward the active theme ID to the canvas view
        if (::waterSortView.isInitialized) {
            waterSortView.themeId = themeId
        }

        val accentColor = getAccentColor()

        // Theme the primary action button in the victory overlay
        btnOverlayNext.backgroundTintList = ColorStateList.valueOf(accentColor)

        // Fixed header background, white toolbar content and transparent status bar
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)
        // Status bar icons are switched to light by clearing the light-status-bar appearance,
        // through the insets controller on API 30 and later and through the older decor flag on
        // all versions.
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        @Suppress("DEPRECATION")
        val uiFlags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = uiFlags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
