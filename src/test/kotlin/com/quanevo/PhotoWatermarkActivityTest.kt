/*
 * Checks that the watermark screen stamps text or a logo onto a picked 400 by 300 blue photo in
 * the chosen corner, and saves the photo at full size. openPhoto loads the photo and waits for the
 * preview. Each test then sets up the mark, answers the save picker with a target file, waits for
 * the success toast and decodes the saved JPEG. markedQuadrants splits the image into four 200 by
 * 150 quarters and reports which ones hold a matching pixel, so placement is checked without exact
 * coordinates. Saving without text or without a logo is refused with a toast.
 */
package com.quanevo

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.png
import com.quanevo.DocsTestFiles.uri
import com.quanevo.DocsTestFiles.visible
import com.quanevo.DocsTestFiles.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoWatermarkActivityTest {

    private val activity = Robolectric.buildActivity(PhotoWatermarkActivity::class.java).setup().get()

    private fun openPhoto() {
        answer(activity, R.id.btn_select_image, png("photo.png", 400, 300, Color.BLUE))
        waitUntil { visible(activity, R.id.layout_preview_state) }
        // The preview is laid out on the next frame, before a user could tap Save.
        ShadowLooper.idleMainLooper()
    }

    /** Which quadrants of the saved photo (top left, top right, bottom left, bottom right) hold the mark. */
    private fun markedQuadrants(saved: Bitmap, isMark: (Int) -> Boolean) = listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1).map { (qx, qy) ->
        (0 until 200).any { x -> (0 until 150).any { y -> isMark(saved.getPixel(qx * 200 + x, qy * 150 + y)) } }
    }

    @Test
    fun aTextWatermarkIsStampedWhereItIsPlaced() {
        openPhoto()
        activity.findViewById<EditText>(R.id.et_watermark_text).setText("QUANEVO")
        // Picks the entry at position 3 of the size list before saving.
        activity.findViewById<Spinner>(R.id.spinner_size).setSelection(3)
        answer(activity, R.id.btn_save_photo, uri("marked.jpg"))
        waitForToast("Watermarked photo saved successfully!")
        // On the blue photo, red and green stay low. High red plus high green picks out the white
        // text, and high red alone picks out the red logo.
        val saved = DocsTestFiles.decode("marked.jpg")
        // The saved image keeps the photo's size, so the quadrant bounds at 200 and 150 still
        // apply.
        assertEquals("400x300", "${saved.width}x${saved.height}")
        // Bottom Right by default, in white.
        assertEquals(listOf(false, false, false, true), markedQuadrants(saved) { Color.red(it) > 200 && Color.green(it) > 200 })
    }

    @Test
    fun aLogoWatermarkIsStampedWhereItIsPlaced() {
        openPhoto()
        activity.findViewById<View>(R.id.tab_image_watermark).performClick()
        activity.findViewById<View>(R.id.btn_save_photo).performClick()
        // Read right after the click, because a missing logo is refused before any save picker
        // opens.
        assertEquals("Please choose a logo image first.", ShadowToast.getTextOfLatestToast())

        answer(activity, R.id.btn_select_logo, png("logo.png", 64, 64, Color.RED))
        // Loading a logo brings the preview back, so it is waited for again before changing
        // placement.
        waitUntil { visible(activity, R.id.layout_preview_state) }
        // Placement position 3 is the corner the assertion below expects.
        activity.findViewById<Spinner>(R.id.spinner_placement).setSelection(3)
        // Idles the looper so the new placement reaches the laid-out preview before Save, as in
        // openPhoto.
        ShadowLooper.idleMainLooper()
        answer(activity, R.id.btn_save_photo, uri("logo.jpg"))
        waitForToast("Watermarked photo saved successfully!")
        // Top Left, in red.
        assertEquals(listOf(true, false, false, false), markedQuadrants(DocsTestFiles.decode("logo.jpg")) { Color.red(it) > 200 })
    }

    @Test
    fun aTextWatermarkNeedsText() {
        openPhoto()
        // Save is tapped with the text field left empty.
        activity.findViewById<View>(R.id.btn_save_photo).performClick()
        assertEquals("Please enter watermark text first.", ShadowToast.getTextOfLatestToast())
    }
}
