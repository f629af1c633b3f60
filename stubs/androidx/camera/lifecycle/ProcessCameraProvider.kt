// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which the
// registry doesn't serve, with only the members the app calls. Its one camera serves frames from
// the image files in the folder that the system property camera.frames names (in name order,
// over and over), or a plain grey frame when none is set. A bound camera runs while its owner is
// started: about 30 times a second it shows the next frame, cut to the zoom it was given, on the
// Preview's PreviewView and hands it to the ImageAnalysis's analyzer, the next frame only once
// the last one is closed: one frame per analysis call.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor(private val app: Context) {

    private val sessions = mutableListOf<Session>()

    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val info = CameraInfo()
        val camera = Camera(CameraControl(info), info)
        val session = Session(owner, camera, useCases.toList())
        synchronized(sessions) { sessions += session }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            // The camera closes when its owner stops, and its torch goes off.
            if (event == Lifecycle.Event.ON_STOP) camera.cameraControl.enableTorch(false)
            if (event == Lifecycle.Event.ON_DESTROY) session.end()
        })
        session.start()
        return camera
    }

    /** Ends every bound camera; on return none of them hands on another frame. */
    fun unbindAll() {
        val ended = synchronized(sessions) { sessions.toList().also { sessions.clear() } }
        ended.forEach { it.end() }
        ended.filter { it !== Thread.currentThread() }.forEach { it.join(END_WAIT_MS) }
    }

    private class Session(val owner: LifecycleOwner, val camera: Camera, val useCases: List<UseCase>) : Thread("camera") {
        private val running = AtomicBoolean(true)
        private val analyzing = AtomicBoolean(false)

        init {
            isDaemon = true
        }

        fun end() = running.set(false)

        override fun run() {
            val frames = loadFrames()
            var next = 0
            // Frames are due at a steady rate, as a camera's are, however long each took.
            var due = System.currentTimeMillis()
            while (running.get()) {
                due += FRAME_MS
                val wait = due - System.currentTimeMillis()
                if (wait > 0) sleep(wait) else due = System.currentTimeMillis()
                if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) continue
                val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull { it.analyzer != null }
                if (analysis != null && analyzing.get()) continue
                val frame = zoomed(frames[next++ % frames.size], camera.cameraControl.zoom)
                useCases.filterIsInstance<Preview>().forEach { it.provider?.onFrame(frame) }
                if (analysis != null) {
                    analyzing.set(true)
                    val image = ImageProxy.fromBitmap(frame) { analyzing.set(false) }
                    try {
                        analysis.executor!!.execute { analysis.analyzer!!.analyze(image) }
                    } catch (e: RejectedExecutionException) {
                        return
                    }
                }
            }
            // The frame still with the analyzer is its last one.
            val until = System.currentTimeMillis() + END_WAIT_MS
            while (analyzing.get() && System.currentTimeMillis() < until) sleep(1)
        }

        /** The middle 1/ratio of the frame, scaled back to its size. */
        private fun zoomed(frame: Bitmap, zoom: Float): Bitmap {
            if (zoom <= 0f) return frame
            val ratio = 1f + zoom * (CameraInfo.MAX_ZOOM - 1f)
            val w = (frame.width / ratio).toInt().coerceAtLeast(1)
            val h = (frame.height / ratio).toInt().coerceAtLeast(1)
            val middle = Bitmap.createBitmap(frame, (frame.width - w) / 2, (frame.height - h) / 2, w, h)
            return Bitmap.createScaledBitmap(middle, frame.width, frame.height, true)
        }

        private fun loadFrames(): List<Bitmap> {
            val files = System.getProperty(FRAMES_PROPERTY)?.let { File(it).listFiles() }.orEmpty().sortedBy { it.name }
            val frames = files.mapNotNull { file -> file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.map { bitmap ->
                // YUV frames have even sides.
                val even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width and 1.inv(), bitmap.height and 1.inv())
                even.copy(Bitmap.Config.ARGB_8888, false)
            }
            return frames.ifEmpty {
                listOf(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
            }
        }
    }

    companion object {
        const val FRAMES_PROPERTY = "camera.frames"
        private const val FRAME_MS = 33L
        private const val END_WAIT_MS = 1000L
        private var instance: ProcessCameraProvider? = null

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val app = context.applicationContext
            synchronized(this) {
                // A new application is a new process: the last one's cameras end with it.
                if (instance?.app !== app) {
                    instance?.unbindAll()
                    instance = ProcessCameraProvider(app)
                }
                return ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
            }
        }
    }
}
