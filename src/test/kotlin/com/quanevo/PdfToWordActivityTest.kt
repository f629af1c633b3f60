/*
 * Feeds PDFs to the PDF-to-Word screen and checks both the text shown in its editor and the Word
 * file it saves. Loading finishes in the background, so each test waits for the result layout.
 * Export answers a save picker and then waits for a toast. One PDF embeds a Bengali font, one
 * comes from DocsTestFiles, and one is drawn on Android PdfDocument pages for the OCR path. Parse
 * and save failures are reported by toast, and the screen stays in the layout it was showing.
 */
package com.quanevo

import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.widget.EditText
import com.quanevo.DocsTestFiles.answer
import com.quanevo.DocsTestFiles.file
import com.quanevo.DocsTestFiles.uri
import com.quanevo.DocsTestFiles.visible
import com.quanevo.DocsTestFiles.waitForToast
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfToWordActivityTest {

    private val activity = Robolectric.buildActivity(PdfToWordActivity::class.java).setup().get()
    private val text get() = activity.findViewById<EditText>(R.id.et_extracted_text).text.toString()

    @Test
    fun theTextOfAPdfComesOutInTheWordFile() {
        val sentence = "আমার সোনার বাংলা, আমি তোমায় ভালোবাসি"
        // PdfBox-Android needs this set-up call before it loads fonts or documents.
        PDFBoxResourceLoader.init(activity)
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            // Loads the font from a raw resource and embeds it as a Type 0 font, so showText can
            // encode the Bengali sentence.
            val font = PDType0Font.load(doc, activity.resources.openRawResource(R.font.hind_siliguri_regular))
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(font, 14f); it.newLineAtOffset(50f, 700f); it.showText(sentence); it.endText()
            }
            doc.save(file("bangla.pdf"))
        }
        answer(activity, R.id.btn_select_pdf, uri("bangla.pdf"))
        waitUntil { visible(activity, R.id.layout_result_state) }
        assertEquals(sentence, text.trim())

        answer(activity, R.id.btn_export_word, uri("bangla.doc"))
        waitForToast("Word document saved successfully!")
        // The saved .doc is read as plain text and must contain the sentence inside an HTML
        // paragraph.
        assertTrue(file("bangla.doc").readText().contains("<p>$sentence</p>"))
        // A successful export returns the screen to file selection.
        assertTrue(visible(activity, R.id.layout_select_state))
    }

    @Test
    fun englishTextComesOutAsItIs() {
        val sentence = "This is the text of an ordinary English letter for a friend."
        answer(activity, R.id.btn_select_pdf, DocsTestFiles.pdf("letter.pdf", sentence))
        waitUntil { visible(activity, R.id.layout_result_state) }
        assertEquals(sentence, text.trim())
    }

    @Test
    fun aPdfWithoutATextLayerIsReadByOcr() {
        val doc = PdfDocument()
        for (word in listOf("SCANNED", "PAGES")) {
            // Each word gets its own 400 by 200 page on a white background. The extracted text
            // therefore separates the two words with a blank line.
            val page = doc.startPage(PdfDocument.PageInfo.Builder(400, 200, 1).create())
            page.canvas.drawColor(Color.WHITE)
            page.canvas.drawText(word, 30f, 120f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 60f })
            doc.finishPage(page)
        }
        file("scan.pdf").outputStream().use { doc.writeTo(it) }
        doc.close()
        answer(activity, R.id.btn_select_pdf, uri("scan.pdf"))
        // Recognition is given an explicit limit of 60_000 instead of waitUntil's default.
        waitUntil(60_000) { visible(activity, R.id.layout_result_state) }
        assertEquals("SCANNED\n\nPAGES", text.trim())
    }

    @Test
    fun aFileThatIsNotAPdfOrASaveThatFailsIsReported() {
        DocsTestFiles.write("not.pdf", "plain text".toByteArray())
        answer(activity, R.id.btn_select_pdf, uri("not.pdf"))
        // Only the prefix is fixed; the rest of the toast carries the parser's message.
        waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Error parsing PDF: ") }
        assertTrue(visible(activity, R.id.layout_select_state))

        answer(activity, R.id.btn_select_pdf, DocsTestFiles.pdf("english.pdf", "A short PDF line"))
        waitUntil { visible(activity, R.id.layout_result_state) }
        activity.findViewById<EditText>(R.id.et_extracted_text).setText("edited")
        // The target lies under a directory that does not exist, so writing the file fails.
        answer(activity, R.id.btn_export_word, android.net.Uri.fromFile(file("missing/dir/x.doc")))
        waitForToast("Failed to save document.")
        // After the failed save, the result stays open and the user's edited text is kept.
        assertTrue(visible(activity, R.id.layout_result_state))
        assertEquals("edited", text)
    }
}
