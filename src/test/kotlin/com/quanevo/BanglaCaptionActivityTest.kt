/*
 * Tests the caption card maker. Chips in the chip groups pick a preset status, a card background
 * and a text colour, and the alignment chips set the text gravity. The card is then rendered to a
 * PNG that is either shared through the FileProvider or inserted into MediaStore. chip() finds a
 * group's child by its label. tap() idles the main looper before clicking, so the card is laid out
 * before it is drawn.
 */
package com.quanevo

import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BanglaCaptionActivityTest {

    private val activity = Robolectric.buildActivity(BanglaCaptionActivity::class.java).setup().get()
    /**
     * A getter, so that each read looks the view up again.
     */
    private val card get() = activity.findViewById<TextView>(R.id.tv_caption_card_text)

    private fun chip(group: Int, label: String) = activity.findViewById<ViewGroup>(group).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as TextView }.first { it.text == label }
    }
    private fun tap(id: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(id).performClick()
    }

    @Test
    fun aStatusIsStyledAsACardAndSharedAsAnImage() {
        chip(R.id.cg_statuses, "স্বপ্ন দেখো, এগিয়ে চলো").performClick()
        chip(R.id.cg_card_background, "Purple").performClick()
        chip(R.id.cg_card_text_color, "Yellow").performClick()
        activity.findViewById<View>(R.id.chip_align_left).performClick()
        // Picking a status fills both the input field and the card.
        assertEquals("স্বপ্ন দেখো, এগিয়ে চলো", activity.findViewById<EditText>(R.id.et_caption).text.toString())
        assertEquals("স্বপ্ন দেখো, এগিয়ে চলো", card.text.toString())
        assertEquals(Color.parseColor("#5E35B1"), (activity.findViewById<View>(R.id.fl_caption_card).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#FFEB3B"), card.currentTextColor)
        // Left alignment keeps the text vertically centred.
        assertEquals(Gravity.START or Gravity.CENTER_VERTICAL, card.gravity)

        clearFileProviderCache()
        tap(R.id.btn_share_card)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", sent.type)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.quanevo.fileprovider", uri.authority)
        // The shared file lives under cacheDir/shared_images, under the name in the URI's last
        // segment.
        val image = BitmapFactory.decodeFile(File(File(activity.cacheDir, "shared_images"), uri.lastPathSegment!!).path)
        assertEquals(activity.findViewById<View>(R.id.fl_caption_card).width, image.width)
        // Pixel (1, 1) lies on the card's background, so it shows the purple that was picked.
        assertEquals(Color.parseColor("#5E35B1"), image.getPixel(1, 1))
    }

    @Test
    fun theCardIsSavedToPicturesAsAPng() {
        activity.findViewById<EditText>(R.id.et_caption).setText("শুভ সকাল")
        val resolver = shadowOf(activity.contentResolver)
        val file = ByteArrayOutputStream()
        resolver.setNextDatabaseIdForInserts(0)
        // These two calls make the insert's URI match the one registered here, so the PNG that the
        // save writes ends up in file.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), file)
        tap(R.id.btn_save_card)
        assertEquals("Saved to Pictures/BanglaCaption", ShadowToast.getTextOfLatestToast())
        assertEquals("image/png", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val bytes = file.toByteArray()
        // With no background chip tapped, the saved card uses the blue background.
        assertEquals(Color.parseColor("#1E88E5"), BitmapFactory.decodeByteArray(bytes, 0, bytes.size).getPixel(1, 1))
    }

    @Test
    fun withoutACaptionNothingIsSavedOrShared() {
        // A caption of only spaces counts as no caption.
        activity.findViewById<EditText>(R.id.et_caption).setText("   ")
        tap(R.id.btn_share_card)
        assertEquals("Please write a caption first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        tap(R.id.btn_save_card)
        // The save wrote no row to the resolver.
        assertEquals(0, shadowOf(activity.contentResolver).insertStatements.size)
    }
}
