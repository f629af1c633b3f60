// Stand-in for QRGen's Android QRCode (net.glxn.qrgen:android), which the registry doesn't serve,
// with only the members the app calls: ZXing core encodes the text, and the code is drawn into a
// bitmap of the size and colours asked for.
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class QRCode private constructor(private val text: String) {

    private var width = 256
    private var height = 256
    private var onColor = Color.BLACK
    private var offColor = Color.WHITE
    private val hints = mutableMapOf<EncodeHintType, Any>(EncodeHintType.CHARACTER_SET to "UTF-8")

    fun withSize(width: Int, height: Int) = apply {
        this.width = width
        this.height = height
    }

    fun withErrorCorrection(level: ErrorCorrectionLevel) = apply { hints[EncodeHintType.ERROR_CORRECTION] = level }

    fun withColor(onColor: Int, offColor: Int) = apply {
        this.onColor = onColor
        this.offColor = offColor
    }

    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val w = matrix.width
        val pixels = IntArray(w * matrix.height) { if (matrix[it % w, it / w]) onColor else offColor }
        return Bitmap.createBitmap(pixels, w, matrix.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        @JvmStatic
        fun from(text: String) = QRCode(text)
    }
}
