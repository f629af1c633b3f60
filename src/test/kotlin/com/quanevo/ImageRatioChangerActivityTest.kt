/*
 * Checks the output size and placement that ImageRatioChangerActivity gives a 100×50 image. The
 * info line shows the size for the current ratio and mode before anything is saved. Fit pads the
 * image out to the ratio, and fill crops it down to the ratio.
 */
package com.quanevo

import android.graphics.Color
import android.widget.Spinner
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageRatioChangerActivityTest {

    private val activity = Robolectric.buildActivity(ImageRatioChangerActivity::class.java).setup().get()
    private val info get() = activity.findViewById<TextView>(R.id.tv_image_info).text.toString()

    @Test
    fun a100x50ImageAtOneToOneComesOutSquare() {
        answer(activity, R.id.btn_select_image, png("wide.png", 100, 50, Color.BLUE))
        waitUntil { visible(activity, R.id.layout_preview_state) }
        // At 1:1 in fit mode, the longer side, 100, sets both sides.
        assertEquals("100 × 100 px", info)
        answer(activity, R.id.btn_save, uri("square.jpg"))
        waitForToast("Image saved successfully!")
        val square = DocsTestFiles.decode("square.jpg")
        assertEquals("100x100", "${square.width}x${square.height}")
        // Fit: the image keeps its whole width, centred on the white background.
        assertEquals(listOf(true, false), listOf(5, 50).map { y -> Color.red(square.getPixel(50, y)) > 200 })
        // White has high red and blue, so y=5 is background. Pure blue has low red, so y=50 is
        // image. A 100×50 image centred in 100×100 spans y 25 to 75.
        assertEquals(listOf(true, true), listOf(5, 50).map { y -> Color.blue(square.getPixel(50, y)) > 200 })
    }

    @Test
    fun fillCropsToTheRatioAndTallRatiosGrowTheHeight() {
        answer(activity, R.id.btn_select_image, png("wide.png", 100, 50))
        waitUntil { visible(activity, R.id.layout_preview_state) }
        activity.findViewById<Spinner>(R.id.spinner_mode).setSelection(1)
        // Fill at 1:1 crops to the shorter side, 50.
        assertEquals("50 × 50 px", info)
        activity.findViewById<Spinner>(R.id.spinner_ratio).setSelection(6) // 16:9
        // Fill at 16:9 keeps the height of 50 and crops the width to 50 × 16 / 9 = 88.9, shown as
        // 89.
        assertEquals("89 × 50 px", info)
        activity.findViewById<Spinner>(R.id.spinner_mode).setSelection(0)
        // Fit at 16:9 keeps the width of 100 and pads the height to 100 × 9 / 16 = 56.25, shown as
        // 56.
        assertEquals("100 × 56 px", info)
    }
}
