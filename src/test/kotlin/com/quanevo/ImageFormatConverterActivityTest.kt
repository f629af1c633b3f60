/*
 * Checks ImageFormatConverterActivity by answering its picker and save requests with files from
 * DocsTestFiles, then decoding what it wrote. mimeType reads only the header of a saved file,
 * giving the decoded MIME type and pixel size without loading the pixels. One test returns the
 * save dialog's result by hand. The other covers a file that is not an image, a chosen output
 * format, and a save into a folder that does not exist.
 */
package com.quanevo

import android.graphics.BitmapFactory
import android.widget.Spinner
import android.widget.TextView
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.file
import com.quanevo.DocsTestFiles.png
import com.quanevo.DocsTestFiles.uri
import com.quanevo.DocsTestFiles.visible
import com.quanevo.DocsTestFiles.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageFormatConverterActivityTest {

    private val activity = Robolectric.buildActivity(ImageFormatConverterActivity::class.java).setup().get()

    /**
     * With inJustDecodeBounds set, BitmapFactory fills only outMimeType, outWidth and outHeight. A
     * file that fails to decode leaves the type null and the size at -1.
     */
    private fun mimeType(name: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file(name).path, it) }.let { "${it.outMimeType} ${it.outWidth}x${it.outHeight}" }

    @Test
    fun aPngConvertedToJpgIsAJpegOfTheSameSize() {
        answer(activity, R.id.btn_select_image, png("photo.png", 120, 80))
        waitUntil { visible(activity, R.id.layout_preview_state) }
        assertEquals("120 × 80 px", activity.findViewById<TextView>(R.id.tv_image_info).text.toString())

        activity.findViewById<android.view.View>(R.id.btn_save).performClick()
        // Save asks for a document to create, and its MIME type follows the default format.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/jpeg", request.type)
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri("photo.jpg")))
        waitForToast("Image saved successfully!")
        assertEquals("image/jpeg 120x80", mimeType("photo.jpg"))
    }

    @Test
    fun theChosenFormatIsWrittenAndFailuresAreReported() {
        answer(activity, R.id.btn_select_image, DocsTestFiles.write("text.png", "not an image".toByteArray()))
        waitForToast("Could not open this image.")
        assertTrue(visible(activity, R.id.layout_select_state))

        answer(activity, R.id.btn_select_image, png("photo.png", 120, 80))
        waitUntil { visible(activity, R.id.layout_preview_state) }
        // Position 2 of the format spinner gives WebP, as the expected MIME type below shows.
        activity.findViewById<Spinner>(R.id.spinner_format).setSelection(2)
        answer(activity, R.id.btn_save, uri("photo.webp"))
        waitForToast("Image saved successfully!")
        assertEquals("image/webp 120x80", mimeType("photo.webp"))

        answer(activity, R.id.btn_select_image, png("photo.png", 120, 80))
        waitUntil { visible(activity, R.id.layout_preview_state) }
        // A file URI under a folder that was never created makes the write fail.
        answer(activity, R.id.btn_save, android.net.Uri.fromFile(file("missing/photo.jpg")))
        waitForToast("Failed to save image.")
        // The preview stays shown after a failed save.
        assertTrue(visible(activity, R.id.layout_preview_state))
    }
}
