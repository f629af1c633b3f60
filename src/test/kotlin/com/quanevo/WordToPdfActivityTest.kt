/*
 * Drives WordToPdfActivity under Robolectric by handing a file to its select-word button through
 * DocsTestFiles and waiting for the progress layout to hide. It then checks the shown file name,
 * the HTML the WebView last loaded, and the toasts. A .docx is built in memory as a zip with a
 * single chosen entry, so a test can supply either the document part or some other part. JUnit
 * makes a new instance for each test, so each test gets its own freshly set-up activity.
 */
package com.quanevo

import android.webkit.WebView
import android.widget.TextView
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.visible
import com.quanevo.DocsTestFiles.waitForToast
import com.quanevo.DocsTestFiles.write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class WordToPdfActivityTest {

    private val activity = Robolectric.buildActivity(WordToPdfActivity::class.java).setup().get()
    /**
     * Reads the data passed to the WebView's latest loadDataWithBaseURL call through its shadow,
     * so it only ever reflects the most recent preview.
     */
    private val preview get() = shadowOf(activity.findViewById<WebView>(R.id.web_preview)).lastLoadDataWithBaseURL.data

    /**
     * Writes a zip holding exactly one entry named part with the xml as its bytes; naming a part
     * other than word/document.xml gives a docx the activity refuses.
     */
    private fun docx(name: String, part: String, xml: String) = write(name, ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(part)); it.write(xml.toByteArray()) }
    }.toByteArray())

    private fun open(uri: android.net.Uri) {
        answer(activity, R.id.btn_select_word, uri)
        // The result can land after answer returns, so results are read only once the progress
        // layout is hidden again.
        waitUntil { !visible(activity, R.id.layout_progress_state) }
    }

    @Test
    fun aDocxIsPreviewedAndPrintedToPdf() {
        open(docx("report.docx", "word/document.xml", """<w:document xmlns:w="urn:w"><w:body>
            <w:p><w:r><w:rPr><w:b/></w:rPr><w:t>Quarterly report</w:t></w:r></w:p>
            <w:p><w:r><w:t>Sales &amp; costs</w:t></w:r></w:p><w:p/></w:body></w:document>"""))
        assertEquals("report.docx", activity.findViewById<TextView>(R.id.tv_file_name).text.toString())
        // The bold run becomes strong, the escaped ampersand stays escaped, and the empty <w:p/>
        // becomes a paragraph holding a non-breaking space.
        assertTrue(preview.contains("<p><strong>Quarterly report</strong></p><p>Sales &amp; costs</p><p>&nbsp;</p>"))

        activity.findViewById<TextView>(R.id.btn_convert_pdf).performClick()
        assertEquals("Choose 'Save as PDF' from the printer list.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun htmlAndDocFilesArePreviewedAsTheyAre() {
        open(write("page.html", "<h1>Title</h1>".toByteArray()))
        // An .html file is loaded unchanged, while the .doc below is treated as text: escaped and
        // wrapped in pre.
        assertEquals("<h1>Title</h1>", preview)
        open(write("notes.doc", "a < b".toByteArray()))
        assertTrue(preview.contains("<pre>a &lt; b</pre>"))
    }

    @Test
    fun aDocxWithoutItsDocumentPartIsRefused() {
        open(docx("broken.docx", "word/other.xml", "<x/>"))
        waitForToast("Could not read the document. Please try a .docx file.")
        assertTrue(visible(activity, R.id.layout_select_state))
    }

    @Test
    fun aBinaryWordFileIsRefusedInsteadOfShownAsText() {
        // The first bytes of a Word 97-2003 file, an OLE compound file.
        open(write("letter.doc", byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0, 0, 0x41, 0)))
        // The OLE signature gets the same refusal as a docx without its document part, and the
        // screen goes back to the select state.
        waitForToast("Could not read the document. Please try a .docx file.")
        assertTrue(visible(activity, R.id.layout_select_state))
    }
}
