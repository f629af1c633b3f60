/*
 * Opens QrResultActivity with a scanned string in EXTRA_SCAN_RESULT and checks how the screen
 * classifies it, what its main action launches, and what copy, share and rescan do. The open
 * helper builds and fully sets up a fresh activity for each string. actionOpens clicks the action
 * button and returns the data URI of the next activity Robolectric recorded as started. The
 * WebStandInsRule field is applied around every test, and the image test expects a bitmap 96
 * pixels wide in the preview once it becomes visible.
 */
package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrResultActivityTest {

    @get:Rule
    val web = WebStandInsRule()

    private fun open(result: String) = Robolectric.buildActivity(
        QrResultActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), QrResultActivity::class.java).putExtra("EXTRA_SCAN_RESULT", result)
    ).setup().get()

    private fun QrResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The click must have started an activity with a URI. dataString is forced non-null, so an
     * action that starts nothing fails with a NullPointerException instead of a mismatch.
     */
    private fun QrResultActivity.actionOpens(): String {
        findViewById<View>(R.id.btn_result_action).performClick()
        return shadowOf(this).nextStartedActivity.dataString!!
    }

    @Test
    fun aScannedLinkIsShownAndOpened() {
        val activity = open("https://example.com/menu")
        assertEquals("https://example.com/menu", activity.text(R.id.tv_result_content))
        assertEquals("WEBSITE LINK", activity.text(R.id.tv_result_type_label))
        assertEquals("Open Website", activity.text(R.id.btn_result_action))
        assertEquals("https://example.com/menu", activity.actionOpens())
    }

    @Test
    fun anImageLinkIsPreviewed() {
        val activity = open("https://files.catbox.moe/sample.png")
        assertEquals("IMAGE CONTENT", activity.text(R.id.tv_result_type_label))
        val preview = activity.findViewById<ImageView>(R.id.iv_scanned_image_result)
        // The preview is filled in later, so the test polls with waitUntil until it is visible
        // before reading its drawable.
        waitUntil { preview.visibility == View.VISIBLE }
        assertEquals(96, (preview.drawable as BitmapDrawable).bitmap.width)
        assertEquals("https://files.catbox.moe/sample.png", activity.actionOpens())
    }

    @Test
    fun aLinkWithoutSchemeOpensOverHttpsAndPlainTextIsSearched() {
        // A bare host, with or without a path, is opened with https prepended.
        assertEquals("https://example.com", open("example.com").actionOpens())
        assertEquals("https://example.com/logo.png", open("example.com/logo.png").actionOpens())
        val text = open("a b&c")
        assertEquals("PLAIN TEXT", text.text(R.id.tv_result_type_label))
        // Text not taken as a link becomes a web search with the text percent-encoded. The space
        // becomes %20 and the ampersand becomes %26, so it cannot split the query.
        assertEquals("https://www.google.com/search?q=a%20b%26c", text.actionOpens())
    }

    @Test
    fun copyShareAndRescan() {
        val activity = open("Meet at 5")
        activity.findViewById<View>(R.id.btn_result_copy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Meet at 5", clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<View>(R.id.btn_result_share).performClick()
        // Sharing goes through a chooser, so the text sits in the Intent nested under
        // EXTRA_INTENT, not on the started Intent itself.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Meet at 5", share.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(R.id.btn_result_rescan).performClick()
        // Rescan is expected to finish this screen.
        assertTrue(activity.isFinishing)
    }
}
