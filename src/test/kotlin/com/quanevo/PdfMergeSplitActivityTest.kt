/*
 * Drives the PDF merge and split screen with files written through DocsTestFiles, and answers each
 * picker the screen opens with a prepared URI. Merging, splitting and loading finish later, so the
 * tests wait for the success toast or for the split options before reading the output file.
 * Refusals made on a click are read from the latest toast straight away. Splitting starts from the
 * split tab. Cancel returns to file selection so another file can be loaded.
 */
package com.quanevo

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.pdf
import com.quanevo.DocsTestFiles.uri
import com.quanevo.DocsTestFiles.waitForToast
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfMergeSplitActivityTest {

    private val activity = Robolectric.buildActivity(PdfMergeSplitActivity::class.java).setup().get()

    /**
     * Opens the split tab, then answers its file picker with the named file.
     */
    private fun openSplit(name: String) {
        activity.findViewById<TextView>(R.id.tab_split).performClick()
        answer(activity, R.id.btn_select_split_pdf, uri(name))
    }

    @Test
    fun twoPdfsMergedHaveTheSumOfTheirPages() {
        // The two files have 2 and 3 pages, so the merged output must hold 5.
        answer(activity, R.id.btn_select_merge_pdfs, pdf("a.pdf", "A1", "A2"), pdf("b.pdf", "B1", "B2", "B3"))
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_merge_pdfs).adapter!!.itemCount)
        answer(activity, R.id.btn_merge_save, uri("merged.pdf"))
        waitForToast("PDF files merged successfully!")
        assertEquals(5, DocsTestFiles.pageCount("merged.pdf"))
    }

    @Test
    fun aTwoPagePdfSplitToOnePageHasThatPage() {
        pdf("two.pdf", "First page", "Second page")
        openSplit("two.pdf")
        waitUntil { DocsTestFiles.visible(activity, R.id.layout_split_options_state) }
        assertEquals("Total Pages: 2", activity.findViewById<TextView>(R.id.tv_split_total_pages).text.toString())
        // Spinner positions are zero-based, so position 1 is page 2. The extracted file then holds
        // only that page's text.
        activity.findViewById<Spinner>(R.id.spinner_split_from).setSelection(1)
        answer(activity, R.id.btn_split_save, uri("page2.pdf"))
        waitForToast("Pages extracted successfully!")
        assertEquals(1, DocsTestFiles.pageCount("page2.pdf"))
        assertEquals("Second page", PDDocument.load(DocsTestFiles.file("page2.pdf")).use { PDFTextStripper().getText(it).trim() })
    }

    @Test
    fun tooFewFilesABackwardRangeOrANonPdfAreRefused() {
        answer(activity, R.id.btn_select_merge_pdfs, pdf("only.pdf", "x"))
        // Clicked without answering a picker, because the one-file check refuses before any save
        // dialog opens.
        activity.findViewById<TextView>(R.id.btn_merge_save).performClick()
        assertEquals("Select at least 2 PDF files to merge.", ShadowToast.getTextOfLatestToast())

        openSplit("only.pdf")
        waitUntil { DocsTestFiles.visible(activity, R.id.layout_split_options_state) }
        pdf("three.pdf", "1", "2", "3")
        // Cancel goes back to file selection so a second PDF can be chosen.
        activity.findViewById<TextView>(R.id.btn_split_cancel).performClick()
        answer(activity, R.id.btn_select_split_pdf, uri("three.pdf"))
        // This waits for the page count of the new file, which shows that three.pdf has replaced
        // only.pdf.
        waitUntil { activity.findViewById<TextView>(R.id.tv_split_total_pages).text.toString() == "Total Pages: 3" }
        // A range from page 3 to page 1 runs backward and is refused on click.
        activity.findViewById<Spinner>(R.id.spinner_split_from).setSelection(2)
        activity.findViewById<Spinner>(R.id.spinner_split_to).setSelection(0)
        activity.findViewById<TextView>(R.id.btn_split_save).performClick()
        assertEquals("Start page cannot be greater than end page.", ShadowToast.getTextOfLatestToast())

        // Plain text saved under a .pdf name makes loading the file details fail.
        DocsTestFiles.write("not.pdf", "plain text".toByteArray())
        activity.findViewById<TextView>(R.id.btn_split_cancel).performClick()
        answer(activity, R.id.btn_select_split_pdf, uri("not.pdf"))
        waitForToast("Failed to load PDF file details.")
    }
}
