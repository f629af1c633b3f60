// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which the registry doesn't
// serve, with only the members the app calls: it shows the frames that the stand-in camera hands
// to its surface provider, filling the view as the real one does.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private var frame: Bitmap? = null

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { next ->
        post {
            frame = next
            image.setImageBitmap(next)
        }
    }

    /** The frame shown, or null before the first. */
    val bitmap: Bitmap?
        get() = frame?.copy(Bitmap.Config.ARGB_8888, false)

    val meteringPointFactory: MeteringPointFactory
        get() = MeteringPointFactory(width.coerceAtLeast(1).toFloat(), height.coerceAtLeast(1).toFloat())
}
