/*
 * Typing a name into the nickname field rebuilds a list of styled rows without any button press.
 * Tests find a row by its style label, check the styled text and copy it to the clipboard. They
 * also check that a blank name empties the list and shows the hint.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NickNameGeneratorActivityTest {

    private val activity = Robolectric.buildActivity(NickNameGeneratorActivity::class.java).setup().get()
    private val rows get() = activity.findViewById<LinearLayout>(R.id.ll_nickname_styles)

    private fun type(name: String) = activity.findViewById<EditText>(R.id.et_nickname_name).setText(name)
    /**
     * first throws NoSuchElementException when no row has the given style label.
     */
    private fun nickname(style: String) = (0 until rows.childCount).map { rows.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_nickname_style).text == style }

    @Test
    fun aNameBecomesStylizedVersionsThatCopy() {
        type("Sam")
        assertEquals(16, rows.childCount)
        val bold = nickname("Bold")
        assertEquals("𝐒𝐚𝐦", bold.findViewById<TextView>(R.id.tv_nickname_text).text.toString())
        bold.findViewById<View>(R.id.btn_copy_nickname).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("𝐒𝐚𝐦", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied: 𝐒𝐚𝐦", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyLatinLettersChangeStyleAndMarksSkipSpaces() {
        type("zZ 9 আ")
        // Circled maps only the Latin letters, passing the digit, space and Bengali letter
        // through. Strikethrough appends U+0336 after every non-space character, including 9 and
        // আ.
        assertEquals("ⓩⓏ 9 আ", nickname("Circled").findViewById<TextView>(R.id.tv_nickname_text).text.toString())
        assertEquals("z\u0336Z\u0336 9\u0336 আ\u0336", nickname("Strikethrough").findViewById<TextView>(R.id.tv_nickname_text).text.toString())
        // Row 10 is picked by position, and it wraps the whole name unchanged in decorations.
        assertEquals("꧁༺ zZ 9 আ ༻꧂", rows.getChildAt(10).findViewById<TextView>(R.id.tv_nickname_text).text.toString())
    }

    @Test
    fun aBlankNameShowsTheHintAndNoStyles() {
        type("Sam")
        // A blank name after a real one must clear the earlier rows, not merely stop adding new
        // ones.
        type("   ")
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_nickname_empty).visibility)
    }
}
