package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Compass dial: the card rotates by -azimuth so the heading sits under the fixed marker at the
 * top. A locked course is drawn as a marker on the rim at its bearing.
 */
class CompassView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var azimuth = 0f
    private var targetAzimuth: Float? = null

    private val density = context.resources.displayMetrics.density

    private val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CBD5E1")
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
    }

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#64748B")
        strokeWidth = 1.5f * density
    }

    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1E293B")
        textSize = 20f * density
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val northPaint = Paint(letterPaint).apply { color = Color.parseColor("#EF4444") }

    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2563EB")
        style = Paint.Style.FILL
    }

    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#22C55E")
        style = Paint.Style.FILL
    }

    fun setAzimuth(azimuth: Float) {
        this.azimuth = azimuth
        invalidate()
    }

    fun setTargetAzimuth(target: Float) {
        targetAzimuth = target
        invalidate()
    }

    fun clearTarget() {
        targetAzimuth = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy) - rimPaint.strokeWidth

        canvas.drawCircle(cx, cy, radius, dialPaint)
        canvas.drawCircle(cx, cy, radius, rimPaint)

        // The card turns against the heading, so the bearing faced is always at the top.
        canvas.save()
        canvas.rotate(-azimuth, cx, cy)
        for (deg in 0 until 360 step 15) {
            val len = if (deg % 90 == 0) 16f * density else 8f * density
            canvas.save()
            canvas.rotate(deg.toFloat(), cx, cy)
            canvas.drawLine(cx, cy - radius, cx, cy - radius + len, tickPaint)
            canvas.restore()
        }
        val letters = listOf("N", "E", "S", "W")
        for (i in letters.indices) {
            canvas.save()
            canvas.rotate(i * 90f, cx, cy)
            canvas.drawText(letters[i], cx, cy - radius + 40f * density, if (i == 0) northPaint else letterPaint)
            canvas.restore()
        }
        targetAzimuth?.let {
            canvas.save()
            canvas.rotate(it, cx, cy)
            canvas.drawCircle(cx, cy - radius + 4f * density, 6f * density, targetPaint)
            canvas.restore()
        }
        canvas.restore()

        // Fixed heading marker at the top.
        val marker = Path().apply {
            moveTo(cx, cy - radius - 2f * density)
            lineTo(cx - 10f * density, cy - radius + 18f * density)
            lineTo(cx + 10f * density, cy - radius + 18f * density)
            close()
        }
        canvas.drawPath(marker, markerPaint)
        canvas.drawCircle(cx, cy, 6f * density, markerPaint)
    }
}
