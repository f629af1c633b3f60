/*
 * Shows and edits app-wide settings: profile name, daily steps goal, dark mode, font, language and
 * account state, plus cache clearing, game-progress reset, sharing and a support email. onCreate
 * binds the views, wires the listeners and calls loadCurrentSettings, which fills the labels from
 * two SharedPreferences files, the Firebase user and the AppCompat locale list. Each editing
 * dialog saves its value and then either reloads the labels or recreates the screen. Toggling dark
 * mode screenshots the window into a companion field before night mode changes. The recreated
 * instance consumes that screenshot in playThemeTransition to reveal the new theme in a growing
 * circle from the switch.
 */
package com.quanevo

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope

import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    companion object {
        /**
         * Holds a screenshot across the activity recreation that a night-mode change causes. The
         * switch listener fills it, and the next instance's playThemeTransition takes it and
         * clears it, so each screenshot drives at most one transition. Because it lives in the
         * companion, it outlives any single instance.
         */
        private var oldScreenshot: Bitmap? = null
    }

    /**
     * Two separate preference files are used. pedometer_prefs holds only the steps goal here,
     * while theme_prefs holds dark mode, the profile name and the font.
     */
    private lateinit var pedometerPrefs: SharedPreferences
    private lateinit var themePrefs: SharedPreferences

    private lateinit var tvCurrentProfileName: TextView
    private lateinit var tvCurrentStepsGoal: TextView
    private lateinit var tvCurrentFont: TextView
    private lateinit var tvCurrentLanguage: TextView
    private lateinit var switchDarkMode: androidx.appcompat.widget.SwitchCompat
    private lateinit var tvAccountEmail: TextView
    private lateinit var tvAccountAction: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        pedometerPrefs = getSharedPreferences("pedometer_prefs", MODE_PRIVATE)
        themePrefs = getSharedPreferences("theme_prefs", MODE_PRIVATE)
        val isDarkMode = themePrefs.getBoolean("dark_mode", false)

        // Set status bar icon color based on dark/light mode
        window.statusBarColor = Color.TRANSPARENT
        // In dark mode the light-status-bar appearance is cleared, so icons draw light over dark
        // content; in light mode it is set, so icons draw dark. On API 30 and up the insets
        // controller takes a value and a mask. Below that, the same bit is cleared or set in
        // systemUiVisibility.
        if (isDarkMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(
                    0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // Order matters here. initViews fills the lateinit fields that the next three calls read,
        // and playThemeTransition runs last so the layout it animates is already in place.
        initViews()
        setupListeners()
        loadCurrentSettings()
        playThemeTransition()
    }

    private fun initViews() {
        tvCurrentProfileName = findViewById(R.id.tv_current_profile_name)
        tvCurrentStepsGoal = findViewById(R.id.tv_current_steps_goal)
        tvCurrentFont = findViewById(R.id.tv_current_font)
        tvCurrentLanguage = findViewById(R.id.tv_current_language)
        switchDarkMode = findViewById(R.id.switch_dark_mode)
        tvAccountEmail = findViewById(R.id.tv_account_email)
        tvAccountAction = findViewById(R.id.tv_account_action)
    }

    private fun setupListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.item_account_status).setOnClickListener {
            val currentUser = FirebaseAuth.getInstance().currentUser
            // Anonymous users count as logged out. They and a null user get the login screen; only
            // a signed-in, non-anonymous user gets the log-out dialog, which matches the labels
            // loadCurrentSettings draws.
            if (currentUser != null && !currentUser.isAnonymous) {
                AlertDialog.Builder(this)
                    .setTitle("Log Out")
                    .setMessage("Are you sure you want to log out?")
                    .setPositiveButton("Log Out") { dialog, _ ->
                        FirebaseAuth.getInstance().signOut()
                        // Logging out writes the default profile name back. It then reloads the
                        // labels so the account row switches to the guest text and the blue Log In
                        // action.
                        themePrefs.edit().putString("profile_name", "Jordan").apply()
                        loadCurrentSettings()
                        Toast.makeText(this, "Logged out successfully!", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    .show()
            } else {
                val intent = Intent(this, Auth2048Activity::class.java)
                startActivity(intent)
            }
        }

        findViewById<View>(R.id.item_profile_name).setOnClickListener {
            showProfileNameInputDialog()
        }

        findViewById<View>(R.id.item_steps_goal).setOnClickListener {
            showStepsGoalInputDialog()
        }

        // Theme toggle logic with ripple animation
        val isDarkMode = themePrefs.getBoolean("dark_mode", false)
        // The checked state is set before the listener is attached, so restoring it does not fire
        // the listener and recreate the screen.
        switchDarkMode.isChecked = isDarkMode
        switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            // 1. Capture current screen to ripple out as an overlay animation
            try {
                // The screenshot must be taken before setDefaultNightMode, which recreates the
                // activity with the new theme; the new instance shows this image beneath its
                // reveal. createBitmap throws when the view has zero width or height, and the
                // catch then leaves no transition to play.
                val rootView = window.decorView.rootView
                val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                rootView.draw(canvas)
                oldScreenshot = bitmap
            } catch (e: Exception) {
                oldScreenshot = null
            }

            // The preference is written before the night mode changes, so the recreated instance
            // reads the new value in onCreate for its status-bar icons and switch state.
            themePrefs.edit().putBoolean("dark_mode", isChecked).apply()
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        findViewById<View>(R.id.item_app_font).setOnClickListener {
            showFontPickerDialog()
        }

        findViewById<View>(R.id.item_app_language).setOnClickListener {
            showLanguagePickerDialog()
        }

        findViewById<View>(R.id.item_clear_cache).setOnClickListener {
            showClearCacheConfirmationDialog()
        }

        findViewById<View>(R.id.item_reset_games).setOnClickListener {
            showResetGamesConfirmationDialog()
        }

        findViewById<View>(R.id.item_share_app).setOnClickListener {
            shareApp()
        }

        findViewById<View>(R.id.item_contact_support).setOnClickListener {
            contactSupport()
        }
    }

    /**
     * Reads every displayed value from storage and pushes it to the labels. It is called from
     * onCreate, from onResume and after each in-place edit, so it only overwrites text and colors
     * and can run any number of times.
     */
    private fun loadCurrentSettings() {
        // 1. Profile Name
        val profileName = themePrefs.getString("profile_name", "Jordan") ?: "Jordan"
        tvCurrentProfileName.text = profileName

        // 2. Login/Logout Status
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null && !currentUser.isAnonymous) {
            val email = currentUser.email
            tvAccountEmail.text = email ?: "Logged in"
            tvAccountAction.text = "Log Out"
            tvAccountAction.setTextColor(Color.RED)
        } else {
            tvAccountEmail.text = "Guest (Not logged in)"
            tvAccountAction.text = "Log In"
            tvAccountAction.setTextColor(Color.parseColor("#3B82F6"))
        }

        // 3. Steps Goal
        val goal = pedometerPrefs.getInt("pedometer_goal", 10000)
        // Locale.US fixes the grouping separator, so the default 10000 shows as 10,000 whatever
        // the device locale is.
        tvCurrentStepsGoal.text = String.format(Locale.US, "%,d", goal)

        // 4. App Font
        val font = themePrefs.getString("app_font", "Default") ?: "Default"
        tvCurrentFont.text = font

        // 5. Language
        val currentLocale = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
        // An empty list means the app follows the system locale, and that case, like a null first
        // entry, is shown as English. Every code other than bn also maps to English.
        val langCode = if (!currentLocale.isEmpty) currentLocale[0]?.language ?: "en" else "en"
        val langName = when (langCode) {
            "bn" -> "বাংলা"
            else -> "English"
        }
        tvCurrentLanguage.text = langName
    }

    override fun onResume() {
        super.onResume()
        // Reloading here makes a login completed in Auth2048Activity show up when the user returns
        // to this screen.
        loadCurrentSettings()
    }

    private fun showProfileNameInputDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Set Profile Name")

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_edit_name, null)
        val etInput = view.findViewById<EditText>(R.id.et_name_input)

        val currentName = themePrefs.getString("profile_name", "Jordan") ?: "Jordan"
        etInput.setText(currentName)
        // Placing the cursor after the last character lets the user append to or erase the current
        // name directly.
        etInput.setSelection(etInput.text.length)

        builder.setView(view)
        builder.setPositiveButton("Save") { dialog, _ ->
            val input = etInput.text.toString().trim()
            // Input is trimmed first, so an all-space name is ignored and the dialog closes
            // without saving or any message.
            if (input.isNotEmpty()) {
                themePrefs.edit().putString("profile_name", input).apply()
                loadCurrentSettings()
                Toast.makeText(this, "Profile name updated!", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()
    }

    private fun showStepsGoalInputDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Set Daily Steps Goal")

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dialog_edit_goal, null)
        val etGoal = view.findViewById<EditText>(R.id.et_goal_input)

        val currentGoal = pedometerPrefs.getInt("pedometer_goal", 10000)
        etGoal.setText(currentGoal.toString())
        etGoal.setSelection(etGoal.text.length)

        builder.setView(view)
        builder.setPositiveButton("Save") { dialog, _ ->
            val input = etGoal.text.toString().trim()
            // Empty input closes the dialog silently. toInt throws NumberFormatException for
            // letters and for values beyond the Int range, and both are reported as invalid. The
            // range is inclusive: 1000 and 100000 are saved, while 999 shows a toast and stores
            // nothing.
            if (input.isNotEmpty()) {
                try {
                    val newGoal = input.toInt()
                    if (newGoal in 1000..100000) {
                        pedometerPrefs.edit().putInt("pedometer_goal", newGoal).apply()
                        loadCurrentSettings()
                        Toast.makeText(this, "Steps goal updated!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Please enter a value between 1,000 and 100,000", Toast.LENGTH_LONG).show()
                    }
                } catch (e: NumberFormatException) {
                    Toast.makeText(this, "Invalid number entered", Toast.LENGTH_SHORT).show()
                }
            }
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()
    }

    private fun showLanguagePickerDialog() {
        val languages = arrayOf("English", "বাংলা")
        val langCodes = arrayOf("en", "bn")

        val currentLocale = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
        val currentLangCode = if (!currentLocale.isEmpty) currentLocale[0]?.language ?: "en" else "en"
        // indexOf gives -1 for a code not in langCodes, and coerceAtLeast(0) turns that into the
        // first entry, so some item is always checked.
        val checkedItem = langCodes.indexOf(currentLangCode).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("ভাষা নির্বাচন / Select Language")
            .setSingleChoiceItems(languages, checkedItem) { dialog, which ->
                val selectedLangCode = langCodes[which]
                val appLocale = androidx.core.os.LocaleListCompat.forLanguageTags(selectedLangCode)
                // setApplicationLocales hands the choice to AppCompat. recreate then rebuilds this
                // screen so that loadCurrentSettings shows the new language label.
                androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(appLocale)
                dialog.dismiss()
                Toast.makeText(this, "\u09ad\u09be\u09b7\u09be \u0986\u09aa\u09a1\u09c7\u099f \u09b9\u09af\u09bc\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show()
                recreate()
            }
            .setNegativeButton("বাতিল / Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showFontPickerDialog() {
        val fonts = arrayOf("Default", "Hind Siliguri Regular", "Hind Siliguri Bold", "Shonar", "Vrinda")
        val currentFont = themePrefs.getString("app_font", "Default") ?: "Default"
        // A stored font name that is missing from the list gives -1, which leaves no item checked.
        val checkedItem = fonts.indexOf(currentFont)

        AlertDialog.Builder(this)
            .setTitle("Select App Font Style")
            .setSingleChoiceItems(fonts, checkedItem) { dialog, which ->
                val selectedFont = fonts[which]
                // Only the name is stored before the screen is recreated; within this class
                // app_font is only read back to fill the label.
                themePrefs.edit().putString("app_font", selectedFont).apply()
                dialog.dismiss()
                Toast.makeText(this, "Font style updated! Restarting screen to apply...", Toast.LENGTH_SHORT).show()
                recreate()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showClearCacheConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Clear App Cache")
            .setMessage("Are you sure you want to clear temporary cache files? This will free up storage space without losing your data.")
            .setPositiveButton("Clear") { dialog, _ ->
                clearCache()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Launched on lifecycleScope, so it starts on the main thread and is cancelled if the activity
     * is destroyed. Only the deletion moves to Dispatchers.IO, and the toasts run back on the main
     * thread after withContext returns. Any exception thrown during deletion reaches the catch and
     * is shown in a toast.
     */
    private fun clearCache() = lifecycleScope.launch {
        try {
            // A large cache tree is walked off the main thread.
            withContext(Dispatchers.IO) {
                val cache = cacheDir
                val externalCache = externalCacheDir
                if (cache != null && cache.exists()) {
                    deleteRecursive(cache)
                }
                if (externalCache != null && externalCache.exists()) {
                    deleteRecursive(externalCache)
                }
            }
            Toast.makeText(this@SettingsActivity, "App cache cleared successfully!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this@SettingsActivity, "Failed to clear cache: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     * listFiles returns null when a directory cannot be read, and then only the directory itself
     * is tried. The cache roots are passed in as well, so they are deleted too. delete reports
     * failure by returning false rather than throwing, so nothing here reacts to a file that
     * stays.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            val files = fileOrDirectory.listFiles()
            if (files != null) {
                for (child in files) {
                    deleteRecursive(child)
                }
            }
        }
        fileOrDirectory.delete()
    }

    private fun showResetGamesConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Reset Games Progress")
            .setMessage("Are you sure you want to reset all game levels, scores, and statistics? This action cannot be undone.")
            .setPositiveButton("Reset") { dialog, _ ->
                resetGames()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun resetGames() {
        try {
            // Each file is wiped with clear. apply writes asynchronously, so the success toast
            // appears before the data reaches disk, and the catch only sees errors raised while
            // opening or editing.
            getSharedPreferences("water_sort_prefs", MODE_PRIVATE).edit().clear().apply()
            getSharedPreferences("ttt_prefs", MODE_PRIVATE).edit().clear().apply()
            getSharedPreferences("snake_game_prefs", MODE_PRIVATE).edit().clear().apply()
            getSharedPreferences("game_2048_prefs", MODE_PRIVATE).edit().clear().apply()
            Toast.makeText(this, "All game statistics reset successfully!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Reset failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareApp() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Smart Toolkit App")
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Hey! Check out this amazing Smart Toolkit app containing all essential utility tools in one place. Download it now!"
        )
        // The chooser makes the user pick a target app each time instead of falling back to a
        // default sharing app.
        startActivity(Intent.createChooser(shareIntent, "Share App via"))
    }

    private fun contactSupport() {
        // ACTION_SENDTO with a mailto URI limits the matching apps to email clients. When none is
        // installed, startActivity throws ActivityNotFoundException, which the catch below turns
        // into a toast.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = android.net.Uri.parse("mailto:support@toolkit.example")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Smart Toolkit Feedback")
        try {
            startActivity(emailIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "No email client found.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Passing 0,0 both before and after super.recreate suppresses the window animations, so font
     * and language changes swap the screen without a visible transition.
     */
    override fun recreate() {
        overridePendingTransition(0, 0)
        super.recreate()
        overridePendingTransition(0, 0)
    }

    private fun playThemeTransition() {
        // Returns at once unless the switch left a screenshot. Clearing it right away means a
        // later recreate, such as a language change, starts without the overlay.
        val bitmap = oldScreenshot ?: return
        oldScreenshot = null

        val rootView = findViewById<android.view.ViewGroup>(android.R.id.content)

        // 1. Add the old screenshot overlay beneath the new content
        val overlay = ImageView(this)
        overlay.setImageBitmap(bitmap)
        overlay.scaleType = ImageView.ScaleType.FIT_XY
        // Index 0 puts the old screenshot behind the freshly inflated layout, so it shows only
        // where settings_root has not yet been revealed.
        rootView.addView(overlay, 0, android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ))

        val settingsRoot = findViewById<View>(R.id.settings_root)

        // Use OnGlobalLayoutListener to ensure views are correctly measured
        settingsRoot.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Remove listener so it runs only once
                settingsRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // 2. Find switch center in window coordinates
                val location = IntArray(2)
                switchDarkMode.getLocationInWindow(location)
                val rootLocation = IntArray(2)
                settingsRoot.getLocationInWindow(rootLocation)
                // Center of the switch relative to settingsRoot: left edge plus half its width, top
                // edge plus half its height, minus settingsRoot's own window offset.
                val cx = location[0] - rootLocation[0] + (switchDarkMode.width / 2)
                val cy = location[1] - rootLocation[1] + (switchDarkMode.height / 2)

                // Use Math.hypot to ensure the radius covers the entire screen diagonal correctly
                val finalRadius = Math.hypot(
                    settingsRoot.width.toDouble(),
                    settingsRoot.height.toDouble()
                ).toFloat()

                // createCircularReveal throws IllegalStateException for a detached view, and the
                // catch then removes the overlay so the old screenshot does not stay on screen.
                // When the animation ends normally, the listener removes it instead.
                try {
                    // 3. Animate circular reveal. Reveal grows from 0.0f to finalRadius.
                    val anim = android.view.ViewAnimationUtils.createCircularReveal(
                        settingsRoot, cx, cy, 0f, finalRadius
                    )
                    anim.duration = 650L
                    anim.addListener(object : android.animation.AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: android.animation.Animator) {
                            // Remove overlay after animation completes
                            rootView.removeView(overlay)
                        }
                    })
                    anim.start()
                } catch (e: Exception) {
                    rootView.removeView(overlay)
                }
            }
        })
    }
}
