/*
 * Drives SettingsActivity through its rows and the AlertDialogs they open. It then checks the
 * shown text, SharedPreferences, AppCompatDelegate settings, FirebaseAuth state and started
 * intents. The controller is built once per test, and activity always goes through it, so pause
 * and resume cycles act on the same screen. tap, answer and pick each idle the main looper after
 * their click, so dialog callbacks and the updates they queue have run before the next assertion.
 * enter chains these helpers to open a row, type into its dialog's field and confirm.
 */
package com.quanevo

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import androidx.core.os.LocaleListCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * forgetEarlierActivities runs first, inside let, so it is done before this test's activity is
     * built.
     */
    private val controller = forgetEarlierActivities().let { Robolectric.buildActivity(SettingsActivity::class.java).setup() }
    private val activity get() = controller.get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun pick(item: String) {
        val list = dialog().listView
        // Finds the item by its visible label. first throws NoSuchElementException if no entry
        // carries that label.
        val index = (0 until list.count).first { list.getItemAtPosition(it) == item }
        // getChildAt counts only the list's current children, so the item must be shown without
        // scrolling.
        list.performItemClick(list.getChildAt(index), index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun enter(row: Int, input: Int, value: String) {
        tap(row)
        // The open dialog must contain that input id, or the !! fails the test.
        dialog().findViewById<EditText>(input)!!.setText(value)
        answer()
    }

    @Test
    fun theProfileNameAndAValidStepGoalAreSaved() {
        enter(R.id.item_profile_name, R.id.et_name_input, "Rahim")
        assertEquals("Rahim", text(R.id.tv_current_profile_name))
        // A blank name is ignored and the earlier name stays.
        enter(R.id.item_profile_name, R.id.et_name_input, "  ")
        assertEquals("Rahim", text(R.id.tv_current_profile_name))

        enter(R.id.item_steps_goal, R.id.et_goal_input, "12000")
        // The saved goal is shown grouped with a comma.
        assertEquals("12,000", text(R.id.tv_current_steps_goal))
        // 500 is under the 1,000 minimum, so it is rejected with a toast.
        enter(R.id.item_steps_goal, R.id.et_goal_input, "500")
        assertEquals("Please enter a value between 1,000 and 100,000", ShadowToast.getTextOfLatestToast())
        // Typed commas are not accepted, so the grouped form counts as an invalid number.
        enter(R.id.item_steps_goal, R.id.et_goal_input, "12,000")
        assertEquals("Invalid number entered", ShadowToast.getTextOfLatestToast())
        // After two rejected entries, the stored goal is still the 12000 saved earlier.
        assertEquals(12000, activity.getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE).getInt("pedometer_goal", 0))
    }

    @Test
    fun darkModeFontAndLanguageAreSaved() {
        // Switching dark mode both stores the flag and sets the app's default night mode.
        tap(R.id.switch_dark_mode)
        assertTrue(activity.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE).getBoolean("dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        tap(R.id.item_app_font)
        pick("Vrinda")
        assertEquals("Vrinda", text(R.id.tv_current_font))

        tap(R.id.item_app_language)
        pick("বাংলা")
        // Choosing that entry must set the first application locale to bn and label the row with
        // the same entry.
        assertEquals("bn", AppCompatDelegate.getApplicationLocales()[0]!!.language)
        assertEquals("বাংলা", text(R.id.tv_current_language))
    }

    @After
    fun close() {
        // AppCompatDelegate keeps application locales for the whole process, so they are reset
        // before the next test.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        controller.pause().stop().destroy()
    }

    @Test
    fun aGuestLogsInThroughTheSignInScreenAndASignedInUserLogsOut() {
        FirebaseAuth.getInstance().signOut() // the stand-in keeps its user as long as the process
        // Pausing and resuming makes the screen read the signed-out account again.
        controller.pause().resume()
        assertEquals("Log In", text(R.id.tv_account_action))
        tap(R.id.item_account_status)
        // A guest tapping the account row is sent to Auth2048Activity.
        assertEquals(Auth2048Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The returned task is not awaited; the test expects the signed-in user to be visible by
        // the next resume.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("rahim@example.com", "secret")
        controller.pause().resume()
        assertEquals("rahim@example.com", text(R.id.tv_account_email))
        tap(R.id.item_account_status)
        // Confirming the logout dialog brings back the guest line and the profile name the test
        // expects afterwards.
        answer()
        assertEquals("Guest (Not logged in)", text(R.id.tv_account_email))
        assertEquals("Jordan", text(R.id.tv_current_profile_name))
    }

    @Test
    fun cacheAndGamesAreClearedAfterConfirmingAndTheAppIsShared() {
        val cached = File(activity.cacheDir, "thumb.png").apply { writeText("x") }
        tap(R.id.item_clear_cache)
        answer()
        // The file may still exist once the looper is idle, so the test waits for it to disappear
        // rather than checking at once.
        waitUntil { !cached.exists() }

        val games = activity.getSharedPreferences("water_sort_prefs", Context.MODE_PRIVATE)
        // commit writes synchronously, so the key is stored before the reset runs.
        games.edit().putInt("level", 7).commit()
        tap(R.id.item_reset_games)
        answer()
        // Resetting games removes the saved level key from water_sort_prefs.
        assertFalse(games.contains("level"))

        tap(R.id.item_share_app)
        val chooser = shadowOf(activity).nextStartedActivity
        // The share row starts a chooser whose wrapped Intent is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        tap(R.id.item_contact_support)
        // Contact support starts a mailto Intent to the support address.
        assertEquals("mailto:support@toolkit.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
