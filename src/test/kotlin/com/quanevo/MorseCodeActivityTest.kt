/*
 * Converts text to Morse and back by setting the input and pressing a direction button, then
 * reading the shared output view. The copy button puts that output on the clipboard, and blank
 * input or empty output raise toasts.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MorseCodeActivityTest {

    private val activity = Robolectric.buildActivity(MorseCodeActivity::class.java).setup().get()

    private fun convert(input: String, button: Int): String {
        activity.findViewById<EditText>(R.id.et_morse_input).setText(input)
        activity.findViewById<View>(button).performClick()
        return activity.findViewById<TextView>(R.id.tv_morse_output).text.toString()
    }

    @Test
    fun sosBecomesMorseAndBackAndIsCopied() {
        assertEquals("... --- ...", convert("sos", R.id.btn_to_morse))
        assertEquals("SOS", convert("... --- ...", R.id.btn_to_text))
        // Copy takes the current output, here the decoded SOS rather than the Morse input.
        activity.findViewById<View>(R.id.btn_copy_morse).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SOS", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun wordsAreSeparatedBySlashesAndUnknownSignsAreMarked() {
        // Runs of spaces between words collapse to one " / " separator, and "?" has its own code.
        // In the reverse direction an unmatched code such as eight dots becomes "?", and a sign
        // with no code, like the Bengali letter, is dropped.
        assertEquals(".---- ..--- / ..--..", convert("12  ?", R.id.btn_to_morse))
        assertEquals("HI YOU", convert(".... ..  /  -.-- --- ..-", R.id.btn_to_text))
        assertEquals("E?", convert(". ........", R.id.btn_to_text))
        assertEquals("... --- ...", convert("sৎos", R.id.btn_to_morse))
    }

    @Test
    fun emptyInputAndEmptyOutputAreReported() {
        convert("   ", R.id.btn_to_morse)
        assertEquals("Please enter text or Morse code", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btn_copy_morse).performClick()
        assertEquals("Nothing to copy", ShadowToast.getTextOfLatestToast())
    }
}
