/*
 * Runs ImageToTextActivity's text recognition on PNGs that DocsTestFiles.png draws with a known
 * word. Gallery picks are answered with a file URI. The camera path first needs the permission,
 * then the test writes the photo to the URI the activity put in EXTRA_OUTPUT and returns RESULT_OK
 * with no data. Results arrive later, so the tests poll with waitUntil, allowing 30 s for
 * recognition.
 */
package com.quanevo

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.png
import com.quanevo.DocsTestFiles.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToTextActivityTest {

    private val activity = Robolectric.buildActivity(ImageToTextActivity::class.java).setup().get()
    private val output get() = activity.findViewById<EditText>(R.id.et_ocr_output).text.toString()
    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    @Test
    fun anImageOfAKnownWordComesOutOfOcrAndCanBeCopiedAndShared() {
        answer(activity, R.id.btn_ocr_gallery, png("word.png", 480, 120, word = "QUANEVO"))
        waitUntil(30_000) { output.isNotEmpty() }
        assertEquals("QUANEVO", output)

        click(R.id.btn_ocr_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("QUANEVO", clipboard.primaryClip!!.getItemAt(0).text)
        click(R.id.btn_ocr_share)
        // Share starts a chooser whose EXTRA_INTENT carries the recognised text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("QUANEVO", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aPhotoFromTheCameraIsReadOnceThePermissionIsGiven() {
        clearFileProviderCache()
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA)
        click(R.id.btn_ocr_camera)
        // Robolectric shows no permission dialog, so the denial is delivered to the activity by
        // hand.
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to take a photo.", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.btn_ocr_camera)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The activity chooses where the camera writes, so the photo must be written to this URI
        // before the result arrives.
        val photo = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        png("photo.png", 480, 120, word = "CAMERA")
        activity.contentResolver.openOutputStream(photo)!!.use { it.write(DocsTestFiles.file("photo.png").readBytes()) }
        // Null data is what a camera app returns when it has written to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitUntil(30_000) { output.isNotEmpty() }
        assertEquals("CAMERA", output)
    }

    @Test
    fun anImageWithoutTextOrAFileThatIsNoImageIsReported() {
        answer(activity, R.id.btn_ocr_gallery, png("blank.png", 200, 100, android.graphics.Color.WHITE))
        waitForToast("No text found in this image.")

        // A URI to a file that was never created makes recognition fail, with the error appended
        // after the prefix.
        answer(activity, R.id.btn_ocr_gallery, Uri.fromFile(File(activity.cacheDir, "none.png")))
        waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Text recognition failed: ") }
    }
}
