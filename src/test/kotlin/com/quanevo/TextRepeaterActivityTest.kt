/*
 * Fills in the text repeater's fields, taps generate and reads back the output, the counters and
 * the toasts, then copies, shares and saves the result. Options are set through the activity's
 * swIndex, swNewLine and swCustomSep switches before generating. generate() sets both fields, taps
 * the button and advances the main looper by one second. The successful runs then use waitUntil
 * until the progress status reads Completed before they check the output.
 */
package com.quanevo

import android.content.ClipboardManager
import android.os.Looper
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TextRepeaterActivityTest {

    private val activity = Robolectric.buildActivity(TextRepeaterActivity::class.java).setup().get()

    private fun edit(id: Int) = activity.findViewById<EditText>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    private fun generate(text: String, count: String) {
        edit(R.id.et_repeater_text).setText(text)
        edit(R.id.et_repeater_count).setText(count)
        tap(R.id.btn_repeater_generate)
        // Gives work posted with a delay of up to one second the chance to run before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun repeatsTheTextNumberedOnePerLine() {
        activity.swIndex.isChecked = true
        activity.swNewLine.isChecked = true
        generate("hi", "3")
        waitUntil { text(R.id.tv_progress_status) == "Completed" }
        // With the index and new-line options on, each repetition becomes a numbered line, and no
        // newline follows the last one.
        assertEquals("1. hi\n2. hi\n3. hi", text(R.id.et_repeater_output))
        assertEquals("Lines: 3", text(R.id.tv_result_lines))
        // The character count covers the whole output: three lines of five characters ("1. hi")
        // plus two newlines is 17.
        assertEquals("Characters: 17", text(R.id.tv_result_chars))
        assertEquals("Total: 3 times", text(R.id.tv_total_times_label))
    }

    @Test
    fun theResultIsCopiedSharedAndSavedAsText() {
        activity.swCustomSep.isChecked = true
        edit(R.id.et_repeater_custom_sep).setText("-")
        generate("a", "3")
        waitUntil { text(R.id.tv_progress_status) == "Completed" }
        // The custom separator goes only between repetitions, not after the last one.
        assertEquals("a-a-a", text(R.id.et_repeater_output))

        tap(R.id.btn_repeater_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy stores the output as the first item of the primary clip.
        assertEquals("a-a-a", clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap(R.id.btn_repeater_share)
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("a-a-a", sent.getStringExtra(Intent.EXTRA_TEXT))

        val resolver = shadowOf(activity.contentResolver)
        val file = ByteArrayOutputStream()
        // Starting the id counter at 0 makes the first insert return Downloads row 1, whose
        // registered stream then collects the saved bytes.
        resolver.setNextDatabaseIdForInserts(0)
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), file)
        tap(R.id.btn_repeater_save_txt)
        assertEquals("Saved successfully to Downloads/AllSmartTools!", ShadowToast.getTextOfLatestToast())
        // Exactly one MediaStore insert is expected, with a plain text MIME type.
        assertEquals("text/plain", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("a-a-a", file.toString())
    }

    @Test
    fun missingTextOrACountOutsideOneTo5000IsRefused() {
        // Each refusal is read from the latest toast.
        generate("", "3")
        assertEquals("Please enter some text to repeat", ShadowToast.getTextOfLatestToast())
        generate("hi", "")
        assertEquals("Please enter number of repetitions", ShadowToast.getTextOfLatestToast())
        // Counts of 0, 5001 and the non-numeric x all give the same range message.
        for (count in listOf("0", "5001", "x")) {
            generate("hi", count)
            assertEquals("Please enter a valid repetition count (1 - 5000)", ShadowToast.getTextOfLatestToast())
        }
        // No output was generated, so copy and save report that there is nothing to act on.
        tap(R.id.btn_repeater_copy)
        assertEquals("Output is empty!", ShadowToast.getTextOfLatestToast())
        tap(R.id.btn_repeater_save_txt)
        assertEquals("No content to save!", ShadowToast.getTextOfLatestToast())
    }
}
