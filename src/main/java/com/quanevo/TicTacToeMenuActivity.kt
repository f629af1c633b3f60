/*
 * Shows a Tic-Tac-Toe mode menu and starts TicTacToeActivity with extras that describe the chosen
 * mode. onCreate loads a saved theme id from private preferences, binds the views, wires the click
 * handlers, then styles the difficulty buttons and accent elements. The three difficulty buttons
 * write a shared selectedDifficulty field, which is read at click time by the friend, computer and
 * online-random launches. Custom online matches go through dialogs instead: one creates a room
 * with a random four-digit code, the other joins with a typed code. The theme id feeds
 * getAccentColor, which both the difficulty styling and the theme styling read.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class TicTacToeMenuActivity : AppCompatActivity() {
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var btnBack: android.widget.ImageButton
    private lateinit var tvToolbarTitle: android.widget.TextView

    private lateinit var cardModeFriend: androidx.cardview.widget.CardView
    private lateinit var cardModeComputer: androidx.cardview.widget.CardView
    private lateinit var ivFriendIcon: android.widget.ImageView
    private lateinit var ivCpuIcon: android.widget.ImageView
    private lateinit var ivOnlineIcon: android.widget.ImageView

    private lateinit var btnDiffEasy: MaterialButton
    private lateinit var btnDiffMedium: MaterialButton
    private lateinit var btnDiffHard: MaterialButton

    private lateinit var btnOnlineRandom: MaterialButton
    private lateinit var btnOnlineCustom: MaterialButton

    /**
     * Difficulty level 1 to 3, compared with the button index plus one in updateDifficultyButtons;
     * it starts at 2, so Medium is highlighted first.
     */
    private var selectedDifficulty = 2
    /**
     * Themes 1, 2 and 3 pick distinct accents; any other id falls back to the same blue as theme
     * 1.
     */
    private var activeThemeId = 1

    private lateinit var prefs: SharedPreferences

    companion object {
        private const val KEY_THEME = "ttt_theme"
        private const val PREFS_NAME = "ttt_prefs"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tic_tac_toe_menu)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields theme 1.
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // Views must be bound before listeners or styling touch these lateinit fields, or an
        // UninitializedPropertyAccessException is thrown.
        initViews()
        setupListeners()
        updateDifficultyButtons()
        // This writes the loaded id back to preferences and colors the icons, online buttons and
        // toolbar.
        applyThemeColors(activeThemeId)
    }

    private fun initViews() {
        rootLayout = findViewById(R.id.ttt_menu_root)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)

        cardModeFriend = findViewById(R.id.card_mode_friend)
        cardModeComputer = findViewById(R.id.card_mode_computer)
        ivFriendIcon = findViewById(R.id.iv_friend_icon)
        ivCpuIcon = findViewById(R.id.iv_cpu_icon)
        ivOnlineIcon = findViewById(R.id.iv_online_icon)

        btnDiffEasy = findViewById(R.id.btn_diff_easy)
        btnDiffMedium = findViewById(R.id.btn_diff_medium)
        btnDiffHard = findViewById(R.id.btn_diff_hard)

        btnOnlineRandom = findViewById(R.id.btn_online_random)
        btnOnlineCustom = findViewById(R.id.btn_online_custom)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Friend mode also receives the current difficulty, taken when the card is tapped rather
        // than when the listener is set.
        cardModeFriend.setOnClickListener { launchGame("friend", selectedDifficulty) }
        cardModeComputer.setOnClickListener { launchGame("computer", selectedDifficulty) }

        btnDiffEasy.setOnClickListener {
            selectedDifficulty = 1
            updateDifficultyButtons()
        }
        btnDiffMedium.setOnClickListener {
            selectedDifficulty = 2
            updateDifficultyButtons()
        }
        btnDiffHard.setOnClickListener {
            selectedDifficulty = 3
            updateDifficultyButtons()
        }

        btnOnlineRandom.setOnClickListener { launchGame("online_random", selectedDifficulty) }
        btnOnlineCustom.setOnClickListener { showCustomRoomOptionsDialog() }
    }

    private fun updateDifficultyButtons() {
        val activeColor = getAccentColor()
        val textSecondaryColor = Color.parseColor("#475569")
        val borderColor = Color.parseColor("#CBD5E1")

        // Index 0, 1, 2 maps to levels 1, 2, 3; with selectedDifficulty 3, Hard is filled with the
        // accent while Easy and Medium become transparent with a grey outline.
        listOf(btnDiffEasy, btnDiffMedium, btnDiffHard).forEachIndexed { index, button ->
            val level = index + 1
            if (level == selectedDifficulty) {
                button.backgroundTintList = ColorStateList.valueOf(activeColor)
                button.setTextColor(Color.WHITE)
                // A zero width hides the outline, so the stroke color left from an earlier
                // unselected state does not show.
                button.strokeWidth = 0
            } else {
                button.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                button.setTextColor(textSecondaryColor)
                button.strokeColor = ColorStateList.valueOf(borderColor)
                button.strokeWidth = 2
            }
        }
    }

    private fun showCustomRoomOptionsDialog() {
        val options = arrayOf("Create Room", "Join Room")
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Online Custom Match")
            .setItems(options) { dialog, which ->
                if (which == 0) {
                    // nextInt(10000) gives 0 to 9999 and %04d pads it, so 7 becomes "0007";
                    // nothing here checks whether that code is already in use.
                    val randomCode = String.format("%04d", java.util.Random().nextInt(10000))
                    launchCustomGame("create", randomCode)
                } else {
                    showJoinRoomCodeDialog()
                }
                dialog.dismiss()
            }
            .show()
    }

    private fun showJoinRoomCodeDialog() {
        val input = EditText(this)
        // The number input type restricts the keyboard but not the length, which is checked only
        // when Join is pressed.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.hint = "Enter 4-digit code"
        input.maxLines = 1
        
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        // Padding is in raw pixels, not dp, so its visual size varies with screen density.
        container.setPadding(60, 20, 60, 20)
        container.addView(input)

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Join Room")
            .setView(container)
            .setPositiveButton("Join") { dialog, _ ->
                val code = input.text.toString().trim()
                // Only the trimmed length is checked, so any four-character entry is accepted as a
                // room code.
                if (code.length == 4) {
                    launchCustomGame("join", code)
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, "Please enter a valid 4-digit code", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .show()
    }

    /**
     * Sends game_mode as friend, computer or online_random, along with ai_difficulty in the range
     * 1 to 3.
     */
    private fun launchGame(mode: String, difficulty: Int) {
        val intent = Intent(this, TicTacToeActivity::class.java).apply {
            putExtra("game_mode", mode)
            putExtra("ai_difficulty", difficulty)
        }
        startActivity(intent)
    }

    /**
     * Custom matches send game_mode online_custom, custom_action create or join, and the
     * four-character room_code, with no difficulty extra.
     */
    private fun launchCustomGame(action: String, roomCode: String) {
        val intent = Intent(this, TicTacToeActivity::class.java).apply {
            putExtra("game_mode", "online_custom")
            putExtra("custom_action", action)
            putExtra("room_code", roomCode)
        }
        startActivity(intent)
    }

    /**
     * The accent is recomputed from activeThemeId on every call, so a new theme takes effect as
     * soon as the field changes.
     */
    private fun getAccentColor(): Int {
        return when (activeThemeId) {
            1 -> Color.parseColor("#2196F3") // Blue
            2 -> Color.parseColor("#4CAF50") // Green
            3 -> Color.parseColor("#64748B") // Slate
            else -> Color.parseColor("#2196F3")
        }
    }

    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        // apply() saves the theme asynchronously, so this call does not block the UI thread.
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val accentColor = getAccentColor()

        // Apply colors to icons and tints
        listOf(ivFriendIcon, ivCpuIcon, ivOnlineIcon).forEach { icon ->
            icon.imageTintList = ColorStateList.valueOf(accentColor)
        }

        btnOnlineRandom.backgroundTintList = ColorStateList.valueOf(accentColor)
        btnOnlineRandom.setTextColor(Color.WHITE)

        btnOnlineCustom.strokeColor = ColorStateList.valueOf(accentColor)
        btnOnlineCustom.setTextColor(accentColor)

        // Rerun here so the selected difficulty button picks up the new accent color.
        updateDifficultyButtons()

        // Apply Global App Theme Background and Toolbar styles
        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(Color.WHITE)

        // Transparent status bar with light (white) status bar icons
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, passing 0 with the APPEARANCE_LIGHT_STATUS_BARS mask clears that
        // flag, which gives light status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clears the legacy light-status-bar bit with and/inv on every API level, keeping the
        // icons light on versions older than API 30 as well.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
