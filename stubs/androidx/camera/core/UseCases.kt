// Stand-in for CameraX (androidx.camera:camera-core), which the registry doesn't serve: the use
// cases, camera selector and image frames the app calls, with only the members it calls. The
// frames come from ProcessCameraProvider's stand-in camera.
package androidx.camera.core

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

/** Hands each camera frame to its surface provider (a PreviewView). */
class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    @Volatile
    internal var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

/** Hands camera frames to an analyzer on its executor, the next one once the last is closed. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    internal var analyzer: Analyzer? = null
    @Volatile
    internal var executor: Executor? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** One frame in YUV_420_888: planes Y, U and V (the chroma planes at half size each way). */
class ImageProxy(
    val width: Int,
    val height: Int,
    val planes: Array<PlaneProxy>,
    private val onClose: () -> Unit
) : AutoCloseable {

    class PlaneProxy(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

    override fun close() = onClose()

    companion object {
        /** The frame's pixels in YUV (BT.601, full range); width and height are even. */
        internal fun fromBitmap(frame: Bitmap, onClose: () -> Unit): ImageProxy {
            val w = frame.width
            val h = frame.height
            val argb = IntArray(w * h)
            frame.getPixels(argb, 0, w, 0, 0, w, h)
            val y = ByteArray(w * h)
            val u = ByteArray(w / 2 * (h / 2))
            val v = ByteArray(w / 2 * (h / 2))
            for (i in argb.indices) {
                val r = argb[i] shr 16 and 0xFF
                val g = argb[i] shr 8 and 0xFF
                val b = argb[i] and 0xFF
                y[i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                val row = i / w
                val col = i % w
                if (row % 2 == 0 && col % 2 == 0) {
                    val c = row / 2 * (w / 2) + col / 2
                    u[c] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                    v[c] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
                }
            }
            return ImageProxy(w, h, arrayOf(
                PlaneProxy(ByteBuffer.wrap(y), w, 1),
                PlaneProxy(ByteBuffer.wrap(u), w / 2, 1),
                PlaneProxy(ByteBuffer.wrap(v), w / 2, 1)
            ), onClose)
        }
    }
}
