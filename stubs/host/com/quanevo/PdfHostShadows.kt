/*
 * Stands in for Android's PDF classes with pdfbox-android: each written page is kept as a bitmap
 * and saved as one image, not the vector content Android writes, and rendering reads that PDF back
 * through pdfbox.
 */
package com.quanevo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.OutputStream

/*
 * The host's PDF engine. The phone writes and renders PDFs with native code (Skia and PDFium) that
 * Robolectric lacks, so android.graphics.pdf.PdfDocument and PdfRenderer do nothing there. These
 * shadows, registered in robolectric.properties for the tests and the start, do that work with
 * pdfbox-android: a written page is the picture drawn on its canvas (at twice the page's points),
 * and a rendered page is pdfbox's drawing of it.
 */

private const val PIXELS_PER_POINT = 2f

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap((info.pageWidth * PIXELS_PER_POINT).toInt(), (info.pageHeight * PIXELS_PER_POINT).toInt(), Bitmap.Config.ARGB_8888)
        current = bitmap
        val canvas = Canvas(bitmap).apply { scale(PIXELS_PER_POINT, PIXELS_PER_POINT) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages.add(page.info to current!!)
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for ((info, bitmap) in pages) {
                val width = info.pageWidth.toFloat()
                val height = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(width, height))
                doc.addPage(page)
                val image = LosslessFactory.createFromImage(doc, bitmap)
                PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, width, height) }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        pages.clear()
    }
}

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    lateinit var document: PDDocument
    @RealObject
    private lateinit var real: PdfRenderer

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    /**
     * Unlike Android's PdfRenderer, which throws when another page is still open or the index is
     * out of range, this opens any index without a check, so a bad index fails only once the page
     * is read.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    protected fun close() {
        document.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(outer: PdfRenderer, index: Int) {
        renderer = org.robolectric.shadow.api.Shadow.extract(outer)
        this.index = index
    }

    private val box get() = renderer.document.getPage(index).mediaBox

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    /** Draws the whole page over the whole bitmap (the only form the app calls: no clip, no matrix). */
    @Implementation
    protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The mode argument is ignored as well.
        val canvas = Canvas(destination)
        PDFRenderer(renderer.document).renderPageToGraphics(index, Paint(), canvas, destination.width / box.width, destination.height / box.height)
    }

    @Implementation
    protected fun close() {}
}
