/*
 * Checks that the collage maker needs at least two photos and that saving writes a square image
 * laid out like its on-screen grid. Photos are supplied as generated solid-colour PNGs, and the
 * saved JPEG is decoded so its pixels can be sampled. Native graphics mode is used so that drawing
 * and decoding produce real pixels.
 */
package com.quanevo

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.png
import com.quanevo.DocsTestFiles.uri
import com.quanevo.DocsTestFiles.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's preview: the saved collage keeps each photo's pan and zoom from the preview.
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CollageMakerActivityTest {

    private val activity = Robolectric.buildActivity(CollageMakerActivity::class.java).setup().get()

    /**
     * Collects every ImageView in the tree depth-first, so image views at any nesting level are
     * counted.
     */
    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun twoPhotosAreSavedAsOneGridCollage() {
        answer(activity, R.id.btn_select_photos, png("red.png", 200, 200, Color.RED), png("blue.png", 200, 200, Color.BLUE))
        val photos = images(activity.findViewById<FrameLayout>(R.id.collage_container))
        assertEquals(2, photos.size)
        // The images load asynchronously; draining the main looper after they appear lets layout
        // run before the save.
        waitUntil { photos.all { it.drawable != null } }
        ShadowLooper.idleMainLooper()

        answer(activity, R.id.btn_save_collage, uri("collage.jpg"))
        waitForToast("Collage saved successfully!")
        val collage = DocsTestFiles.decode("collage.jpg")
        // The saved collage is 1024 pixels square regardless of the preview's size.
        assertEquals("1024x1024", "${collage.width}x${collage.height}")
        // The grid stacks two photos: the first on top, the second below.
        assertEquals(listOf(true, false), listOf(256, 768).map { Color.red(collage.getPixel(512, it)) > 200 })
        assertEquals(listOf(false, true), listOf(256, 768).map { Color.blue(collage.getPixel(512, it)) > 200 })
        // The white border runs between the two photos too.
        assertTrue((480..544).any { collage.getPixel(512, it).let { c -> Color.red(c) > 200 && Color.blue(c) > 200 } })
        // Each photo fills its block up to the border, as in the preview.
        assertTrue(Color.red(collage.getPixel(1000, 256)) > 200 && Color.green(collage.getPixel(1000, 256)) < 100)
    }

    @Test
    fun onePhotoIsNotEnough() {
        answer(activity, R.id.btn_select_photos, png("red.png", 200, 200))
        // With a single photo, the screen stays on its selection state.
        assertEquals("Please select at least 2 photos.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_select_state).visibility)
    }
}
