/*
 * Builds PDFs from chosen images through ImageToPdfActivity and reads each page's media box back
 * with PDFBox's PDDocument. pageSizes turns a saved PDF into width-by-height strings in points,
 * truncated to integers, so page order and sizes compare as one list. The tests cover default A4
 * pages, pages sized to each image with a margin, an unreadable image that yields no page, and
 * reordering through the list's drag helper.
 */
package com.quanevo

import android.os.Looper
import android.widget.Spinner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.png
import com.quanevo.DocsTestFiles.uri
import com.quanevo.DocsTestFiles.waitForToast
import com.tom_roush.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToPdfActivityTest {

    private val activity = Robolectric.buildActivity(ImageToPdfActivity::class.java).setup().get()

    private fun pageSizes(name: String) = PDDocument.load(DocsTestFiles.file(name)).use { doc ->
        doc.pages.map { "${it.mediaBox.width.toInt()}x${it.mediaBox.height.toInt()}" }
    }

    @Test
    fun eachImageBecomesAnA4PageOfThePdf() {
        answer(activity, R.id.btn_select_images, png("one.png", 100, 50), png("two.png", 60, 90))
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_selected_images).adapter!!.itemCount)
        answer(activity, R.id.btn_convert_images_pdf, uri("images.pdf"))
        waitForToast("PDF document created successfully!")
        // A4 is 595×842 points, and both images get that page whatever their own size.
        assertEquals(listOf("595x842", "595x842"), pageSizes("images.pdf"))
    }

    @Test
    fun fitToImagePagesAddTheMarginAndUnreadableImagesAddNoPage() {
        answer(activity, R.id.btn_select_images, png("one.png", 100, 50), DocsTestFiles.write("broken.png", byteArrayOf(1, 2, 3)))
        // Position 1 of the page-size spinner sizes each page to its image, as the results show.
        activity.findViewById<Spinner>(R.id.spinner_page_size).setSelection(1)
        activity.findViewById<Spinner>(R.id.spinner_margin).setSelection(1)
        answer(activity, R.id.btn_convert_images_pdf, uri("fit.pdf"))
        waitForToast("PDF document created successfully!")
        // 100×50 grows to 130×80, so margin option 1 adds 15 points on each side. The 3-byte file
        // adds no page.
        assertEquals(listOf("130x80"), pageSizes("fit.pdf"))
    }

    @Test
    fun draggingAPageDownOneRowShiftsThePagesBetween() {
        answer(activity, R.id.btn_select_images, png("a.png", 10, 10), png("b.png", 20, 20), png("c.png", 30, 30), png("d.png", 40, 40))
        activity.findViewById<Spinner>(R.id.spinner_page_size).setSelection(1)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_selected_images)
        // Idling lets the list lay out, so view holders exist for positions 0 to 3.
        shadowOf(Looper.getMainLooper()).idle()
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // The callback lives in ItemTouchHelper's private mCallback field, so it is read by
        // reflection. The helper is found as the list's first item decoration.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Moving position 0 onto position 3 shifts b, c and d up by one, giving b, c, d, a. The
        // page sizes 20, 30, 40 and 10 confirm it.
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(3)!!)
        answer(activity, R.id.btn_convert_images_pdf, uri("moved.pdf"))
        waitForToast("PDF document created successfully!")
        assertEquals(listOf("20x20", "30x30", "40x40", "10x10"), pageSizes("moved.pdf"))
    }
}
