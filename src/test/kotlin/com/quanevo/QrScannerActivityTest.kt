/*
 * Exercises QrScannerActivity with native graphics so real PNG files can be encoded and decoded.
 * The image helper renders a QR code with ZXing into a 240 by 240 bitmap and writes it to a file.
 * One test points the camera.frames system property at a folder holding such a file and grants the
 * camera permission. Another test denies the permission and sends images back through the
 * pick-image result. assertOpensResult is the shared check that a decode started QrResultActivity,
 * left the scanner open and put the text at the head of QrHistoryManager's history.
 */
package com.quanevo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScannerActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    /** The camera ends with its test: a frame it handed on later would reach the next test's setup, before its app. */
    @After
    fun noCameraFrames() {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().unbindAll()
        // Clearing the property keeps a later test that sets none from picking up this test's
        // folder.
        System.clearProperty("camera.frames")
    }

    /** A PNG of the QR code for [text], or of a plain white page for null. */
    private fun image(file: File, text: String?): File {
        // With no text the matrix is null, so every pixel below compares null with true and comes
        // out white.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
        // Index it maps to column it % 240 and row it / 240. For example, index 481 is column 1 of
        // row 2.
        val pixels = IntArray(240 * 240) { if (matrix?.get(it % 240, it / 240) == true) Color.BLACK else Color.WHITE }
        // PNG is lossless and ignores the quality value, so the black and white modules reach the
        // decoder unchanged.
        file.outputStream().use { Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun assertOpensResult(activity: Activity, text: String) {
        var started: Intent? = null
        // Polls until the shadow reports a started activity. The also block keeps that activity,
        // because each nextStartedActivity call removes it from the queue.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(QrResultActivity::class.java.name, started!!.component!!.className)
        assertEquals(text, started!!.getStringExtra("EXTRA_SCAN_RESULT"))
        assertFalse(activity.isFinishing)
        // first() is the newest entry, so the scanned text must have been recorded as well as
        // shown.
        assertEquals(text, QrHistoryManager.getHistory(app).first().content)
    }

    @Test
    fun aQrCodeBeforeTheCameraOpensItsResultAndGoesIntoHistory() {
        val frames = folder.newFolder("frames")
        image(File(frames, "0.png"), "https://example.com/menu")
        System.setProperty("camera.frames", frames.path)
        // The permission is granted before setup so the scanner can open the camera while it is
        // being created.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        assertOpensResult(activity, "https://example.com/menu")
    }

    @Test
    fun withoutTheCameraAPickedImageIsScannedAndOneWithNoCodeSaysSo() {
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // The denial is delivered by hand with the request code and permissions the activity
        // itself asked for, so its own handler sees a matching answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.findViewById<TextView>(R.id.tv_scan_hint).text.startsWith("Camera permission denied"))

        fun pick(file: File) {
            activity.findViewById<View>(R.id.btn_pick_image).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // The image comes back as a file Uri, as a content picker would return, through the
            // result for the same request.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A page with no code must leave the scanner where it is and show a toast.
        pick(image(folder.newFile("blank.png"), null))
        assertEquals("No QR code found in this image", ShadowToast.getTextOfLatestToast())
        pick(image(folder.newFile("note.png"), "Meet at 5"))
        assertOpensResult(activity, "Meet at 5")
    }

    @Test
    fun theHistoryButtonOpensQrHistory() {
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_scan_history).performClick()
        assertEquals(QrHistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
