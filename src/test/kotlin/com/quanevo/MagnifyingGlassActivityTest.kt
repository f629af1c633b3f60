/*
 * Runs the magnifier screen under Robolectric with native graphics, pointing the camera.frames
 * system property at a folder holding a 64 by 64 test page. The preview bitmap's top-left pixel
 * shows how far the view is zoomed. Tests cover zoom presets, torch, freeze and capture into a
 * media store, tap focus and exposure stepping, a denied camera permission, and the torch label
 * after a pause and resume.
 */
package com.quanevo

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MagnifyingGlassActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** The camera ends with its test: a frame it handed on later would reach the next test's setup, before its app. */
    @After
    fun noCameraFrames() {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().unbindAll()
        System.clearProperty("camera.frames")
    }

    /** Starts the magnifier with the camera allowed, before a white page with a small black square in its middle. */
    private fun launch(): ActivityController<MagnifyingGlassActivity> {
        val page = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The black square spans pixels 28 to 35 on both axes, so the corner pixel is white at 1x.
        // At 10x the shown area is about 6.4 pixels wide around the centre, from 28.8 to 35.2,
        // which lies inside the square and turns the corner black.
        for (x in 28 until 36) for (y in 28 until 36) page.setPixel(x, y, Color.BLACK)
        val dir = folder.newFolder()
        File(dir, "page.png").outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camera.frames", dir.path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MagnifyingGlassActivity::class.java).setup()
    }

    private fun start() = launch().get()

    private fun MagnifyingGlassActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MagnifyingGlassActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * This is null until the preview has produced a bitmap, which is why tests wait for a non-null
     * corner before using the camera controls.
     */
    private fun MagnifyingGlassActivity.cornerShown() = findViewById<PreviewView>(R.id.preview_view).bitmap?.getPixel(0, 0)

    @Test
    fun aZoomPresetZoomsTheCameraIntoTheMiddleOfThePage() {
        val activity = start()
        waitUntil { activity.cornerShown() == Color.WHITE }
        activity.click(R.id.tv_zoom_quick_10x)
        assertEquals(100, activity.findViewById<SeekBar>(R.id.sb_zoom).progress)
        assertEquals("10.0x", activity.text(R.id.tv_zoom_value))
        assertEquals("10.0x", activity.text(R.id.tv_magnification_badge))
        // The colour change confirms that the camera zoom itself followed the preset, not just the
        // labels.
        waitUntil { activity.cornerShown() == Color.BLACK }

        activity.click(R.id.tv_zoom_quick_1x)
        assertEquals("1.0x", activity.text(R.id.tv_zoom_value))
        waitUntil { activity.cornerShown() == Color.WHITE }
    }

    @Test
    fun torchFreezeAndCaptureSaveTheFrozenFrameAsAJpeg() {
        val activity = start()
        waitUntil { activity.cornerShown() != null }
        activity.click(R.id.btn_torch)
        assertEquals("Torch On", activity.text(R.id.tv_torch_label))
        activity.click(R.id.btn_freeze)
        assertEquals("Unfreeze", activity.text(R.id.tv_freeze_label))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_frozen_frame).visibility)

        // The store is installed before capture so the saved JPEG lands in its files. single()
        // fails unless exactly one photo was written, and a width of 64 matches the page's width.
        val store = HostMediaStore.install()
        activity.click(R.id.btn_capture)
        assertEquals("Photo saved to Gallery!", ShadowToast.getTextOfLatestToast())
        val photo = store.files.single()
        assertEquals(true, photo.name.endsWith(".jpg"))
        assertEquals(64, BitmapFactory.decodeFile(photo.path).width)
    }

    @Test
    fun aTapFocusesByHandAndBrightnessStepsTheExposureRoundItsRange() {
        val activity = start()
        // A bare ACTION_DOWN at (10, 10) on the preview is enough to switch the status to manual
        // focus, and the overlay focus button switches it back to auto.
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        activity.findViewById<View>(R.id.preview_view).dispatchTouchEvent(down)
        assertEquals("HD • Manual Focus", activity.text(R.id.tv_status_text))
        activity.click(R.id.btn_overlay_focus)
        assertEquals("HD • Auto Focus", activity.text(R.id.tv_status_text))

        // Six presses reach 12, and the seventh wraps round to -12 rather than going higher.
        repeat(6) { activity.click(R.id.btn_brightness) }
        assertEquals("Exposure adjusted to: 12", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btn_brightness)
        assertEquals("Exposure adjusted to: -12", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutCameraPermissionItAsksAndADenialKeepsTheRequestShown() {
        // The screen is built without launch(), so no camera permission is granted and the
        // permission layout is shown.
        val activity = Robolectric.buildActivity(MagnifyingGlassActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_permission).visibility)
        activity.click(R.id.btn_grant_permission)
        val request = shadowOf(activity).lastRequestedPermission
        // The denial is fed straight to onRequestPermissionsResult with the request code the
        // shadow activity recorded.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required to use magnifier", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_camera_container).visibility)
    }

    @Test
    fun aTorchPutOutWhileAwayShowsOffOnReturnAndOneTapLightsIt() {
        val controller = launch()
        val activity = controller.get()
        waitUntil { activity.cornerShown() != null }
        activity.click(R.id.btn_torch)
        // After the full pause, stop, start and resume cycle the label must read off, and a single
        // tap must turn the torch back on.
        controller.pause().stop().start().resume()
        assertEquals("Torch Off", activity.text(R.id.tv_torch_label))
        activity.click(R.id.btn_torch)
        assertEquals("Torch On", activity.text(R.id.tv_torch_label))
    }
}
