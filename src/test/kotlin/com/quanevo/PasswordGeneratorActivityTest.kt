/*
 * Checks the password screen through its own controls. Generate fills the display with a password
 * and a strength label. Copy puts that password on the clipboard, and Share starts a chooser whose
 * wrapped intent carries it as text. Moving the length bar or changing a character-type box
 * regenerates the password at once. With no type checked, the display shows a prompt, and Copy
 * leaves it off the clipboard.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasswordGeneratorActivityTest {

    /**
     * JUnit makes a new instance of the class for each test, so every test starts from a freshly
     * set-up screen with default controls.
     */
    private val activity = Robolectric.buildActivity(PasswordGeneratorActivity::class.java).setup().get()
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun aPasswordOfEveryCharacterTypeIsShownCopiedAndShared() {
        tap(R.id.btn_generate)
        val password = text(R.id.tv_password_display)
        // These are the defaults: 16 characters, drawing on all four types, rated Very Strong.
        assertEquals(16, password.length)
        assertTrue(password.any { it.isUpperCase() } && password.any { it.isLowerCase() })
        assertTrue(password.any { it.isDigit() } && password.any { it in "!@#\$%^&*()-_=+[]{}|;:,.<>?" })
        assertEquals("Strength: Very Strong", text(R.id.tv_strength_value))

        tap(R.id.btn_copy)
        assertEquals(password, clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(R.id.btn_share)
        // Share starts a chooser, and the send intent it wraps is stored under EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(password, sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun lengthAndCharacterTypesFollowTheControlsAndSetTheStrength() {
        // Progress 0 reads as length 4, so the length is progress plus 4. Progress 6 further down
        // therefore gives the 10 characters the regex expects.
        activity.findViewById<SeekBar>(R.id.sb_password_length).progress = 0
        assertEquals("Length: 4", text(R.id.tv_password_length_label))
        // Unchecking uppercase, lowercase and symbols leaves digits only, and the display updates
        // without pressing Generate.
        tap(R.id.cb_uppercase)
        tap(R.id.cb_lowercase)
        tap(R.id.cb_symbols)
        assertTrue(Regex("[0-9]{4}").matches(text(R.id.tv_password_display)))
        assertEquals("Strength: Weak", text(R.id.tv_strength_value))

        activity.findViewById<SeekBar>(R.id.sb_password_length).progress = 6
        tap(R.id.cb_lowercase)
        assertTrue(Regex("[0-9a-z]{10}").matches(text(R.id.tv_password_display)))
        assertEquals("Strength: Medium", text(R.id.tv_strength_value))
    }

    @Test
    fun withNoCharacterTypeItAsksForOneAndCopiesNothing() {
        // Each tap unchecks one of the four types that start out checked.
        listOf(R.id.cb_uppercase, R.id.cb_lowercase, R.id.cb_numbers, R.id.cb_symbols).forEach { tap(it) }
        assertEquals("Select at least one character type", text(R.id.tv_password_display))
        assertEquals("Strength: N/A", text(R.id.tv_strength_value))
        // Copy is pressed while the prompt is showing, so an empty clipboard shows the prompt was
        // not copied.
        tap(R.id.btn_copy)
        assertFalse(clipboard.hasPrimaryClip())
    }
}
