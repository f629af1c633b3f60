/*
 * Types into the emoji art screen and checks the preview it draws, the per-letter cards and the
 * copy, share and reset actions. Typing alone updates the preview; no button is tapped to generate
 * it. The foreground and background emoji are set to # and . where they are typed in, so the
 * expected grids read as plain text.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TextToEmojiActivityTest {

    private val activity = Robolectric.buildActivity(TextToEmojiActivity::class.java).setup().get()
    private val placeholder = "Your emoji art will be generated here..."

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Test
    fun textBecomesLettersOfEmojiSideBySideWithOneCardALetter() {
        type(R.id.et_fg_emoji, "#")
        type(R.id.et_bg_emoji, ".")
        type(R.id.et_input_text, "hi")
        // Letters are 5 by 5 and sit side by side, each followed by one background column, so
        // every row for "hi" is 5 + 1 + 5 + 1 = 12 characters and ends with a newline.
        assertEquals(
            "#...#.#####.\n#...#...#...\n#####...#...\n#...#...#...\n#...#.#####.\n",
            text(R.id.tv_output_preview)
        )
        val cards = activity.findViewById<LinearLayout>(R.id.ll_letters_container)
        // One card is created for each input letter.
        assertEquals(2, cards.childCount)
        cards.getChildAt(1).findViewById<View>(R.id.btn_copy_letter).performClick()
        assertEquals("#####\n..#..\n..#..\n..#..\n#####\n", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied letter 'I'!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun verticalBoldArtIsCopiedAndShared() {
        // The vertical layout and bold thickness are chosen before any text is typed.
        tap(R.id.chip_vertical)
        tap(R.id.chip_thickness_bold)
        type(R.id.et_fg_emoji, "#")
        type(R.id.et_bg_emoji, ".")
        type(R.id.et_input_text, "-")
        val art = ".".repeat(10) + "\n"
        val bar = "#".repeat(10) + "\n"
        // The bold grid for "-" is ten rows of ten, with rows 5 and 6 filled, followed by two more
        // newlines.
        assertEquals(art + art + art + art + bar + bar + art + art + art + art + "\n\n", text(R.id.tv_output_preview))

        tap(R.id.btn_copy)
        assertEquals(text(R.id.tv_output_preview), clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(R.id.btn_share)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(text(R.id.tv_output_preview), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun unknownCharactersDrawAsQuestionMarksAndResetRestoresThePlaceholder() {
        type(R.id.et_bg_emoji, "")
        // é has no pattern of its own; the test expects the question-mark shape, with spaces where
        // the empty background goes.
        type(R.id.et_input_text, "é")
        assertEquals("  ❤️❤️❤️  ", text(R.id.tv_output_preview).lines()[0].dropLast(2))

        tap(R.id.btn_reset)
        assertEquals(placeholder, text(R.id.tv_output_preview))
        // Reset also puts None back into the background field.
        assertEquals("None", text(R.id.et_bg_emoji))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_individual_letters).visibility)
        tap(R.id.btn_copy)
        tap(R.id.btn_share)
        // With only the placeholder shown, copy and share do nothing.
        assertFalse(clipboard.hasPrimaryClip())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
