// Stand-in for CameraX's camera (androidx.camera:camera-core): its control (zoom, torch,
// exposure, focus) and its info, with only the members the app calls. The zoom given here is
// applied to the frames the stand-in camera serves; the torch is kept and told through the
// info's torchState; exposure and focus are only kept.
package androidx.camera.core

import android.util.Range
import androidx.lifecycle.MutableLiveData

class Camera(val cameraControl: CameraControl, val cameraInfo: CameraInfo)

class CameraControl(private val info: CameraInfo) {
    /** 0 is no zoom, 1 the camera's largest (CameraInfo.MAX_ZOOM). */
    @Volatile
    internal var zoom = 0f
    @Volatile
    internal var torch = false
    internal var exposure = 0

    fun setLinearZoom(linearZoom: Float) {
        zoom = linearZoom.coerceIn(0f, 1f)
    }

    fun enableTorch(torch: Boolean) {
        this.torch = torch
        info.torchState.value = if (torch) TorchState.ON else TorchState.OFF
    }

    fun setExposureCompensationIndex(value: Int) {
        exposure = value
    }

    /** The stand-in's frames are always sharp: there is nothing to focus. */
    fun startFocusAndMetering(action: FocusMeteringAction) {}
}

class CameraInfo {
    val exposureState = ExposureState(Range(-12, 12))
    val torchState = MutableLiveData(TorchState.OFF)

    fun hasFlashUnit() = true

    companion object {
        const val MAX_ZOOM = 10f
    }
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

class ExposureState(val exposureCompensationRange: Range<Int>)

/** A point in the preview, in 0..1 of its width and height. */
class MeteringPoint(val x: Float, val y: Float)

class MeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}
