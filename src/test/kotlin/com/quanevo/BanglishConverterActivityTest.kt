/*
 * Tests the converter's three modes. Bangla to Banglish is the default, Banglish to Bangla is
 * chosen by a chip, and English to Banglish translates the input before showing it in Banglish.
 * Output updates as the text changes, with no convert button. Only the English mode waits for time
 * to pass; the checks on the other modes run straight after typing.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BanglishConverterActivityTest {

    @get:Rule
    val web = WebStandInsRule()

    private val activity = Robolectric.buildActivity(BanglishConverterActivity::class.java).setup().get()
    private val placeholder = "আউটপুট এখানে দেখাবে..."

    private fun type(text: String) = activity.findViewById<EditText>(R.id.et_input).setText(text)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    @Test
    fun banglaBecomesBanglishAsItIsTyped() {
        type("আমি বাংলা")
        assertEquals("ami bangla", text(R.id.tv_output))
        // The count is of the input's characters. "আমি বাংলা" is 9 (আ, ম, ি, space, ব, া, ং, ল,
        // া).
        assertEquals("9 characters", text(R.id.tv_char_count))
    }

    @Test
    fun englishIsTranslatedToBanglaAndShownInBanglish() {
        tap(R.id.chip_english_to_banglish)
        type("How are you")
        // The English translation starts only after a pause in typing. The clock is moved 800 ms
        // forward, and the test then waits until the output stops reading "Translating...".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        waitUntil { text(R.id.tv_output) != "Translating..." }
        assertEquals("tumi kemon acho", text(R.id.tv_output))
    }

    @Test
    fun banglishBecomesBanglaByPhraseThenByLetter() {
        tap(R.id.chip_banglish_to_bangla)
        assertEquals("Banglish লিখুন", text(R.id.tv_input_label))
        type("ami valo achi")
        // A whole known phrase is replaced as a phrase.
        assertEquals("আমি ভালো আছি", text(R.id.tv_output))
        type("kolom")
        // An unknown word falls back to letter-by-letter conversion, so each "o" after a consonant
        // becomes the ো sign.
        assertEquals("কোলোম", text(R.id.tv_output))
    }

    @Test
    fun swapKeepsTheTextItMovedAndCopyAndShareTakeTheOutput() {
        type("আমি")
        // Swapping moves the output into the input and flips the direction, which converts it
        // back.
        tap(R.id.btn_swap)
        assertEquals("ami", text(R.id.et_input))
        assertEquals("আমি", text(R.id.tv_output))
        assertEquals("Banglish লিখুন", text(R.id.tv_input_label))

        tap(R.id.btn_copy_output)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("আমি", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(R.id.btn_share_output)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("আমি", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theEmptyOutputIsNeitherCopiedNorSharedAndEnglishWaitsForTheTranslation() {
        type("আমি")
        tap(R.id.btn_clear_input)
        // Clearing puts the placeholder back, and copy and share treat it as empty.
        assertEquals(placeholder, text(R.id.tv_output))
        tap(R.id.btn_copy_output)
        tap(R.id.btn_share_output)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertFalse(clipboard.hasPrimaryClip())
        assertNull(shadowOf(activity).nextStartedActivity)

        tap(R.id.chip_english_to_banglish)
        assertEquals("English লিখুন", text(R.id.tv_input_label))
        type("How are you")
        // Straight after typing, before any time passes, the output shows "Translating...".
        assertEquals("Translating...", text(R.id.tv_output))
    }

    @Test
    fun chhBecomesOneLetter() {
        tap(R.id.chip_banglish_to_bangla)
        type("chhobi")
        // "chh" becomes the single letter ছ rather than চ followed by হ.
        assertEquals("ছোবি", text(R.id.tv_output))
    }
}
