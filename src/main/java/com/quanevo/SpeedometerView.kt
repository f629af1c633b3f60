package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Speed dial of InternetSpeedActivity: a 270° track from 0 to 100 Mbps with the part up to the
 * speed given to setSpeed filled in. Speeds above 100 fill the whole track.
 */
class SpeedometerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var speed: Float = 0f

    private val maxSpeed = 100f

    private val strokeWidthPx = 14f * context.resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = strokeWidthPx
        color = Color.parseColor("#E2E8F0")
    }

    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = strokeWidthPx
        color = Color.parseColor("#2563EB")
    }

    private val rectF = RectF()

    fun setSpeed(speed: Float) {
        this.speed = speed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = minOf(width, height) / 2f - strokeWidthPx
        if (radius <= 0f) return
        rectF.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        // The track opens at the bottom: from 135° (down left) clockwise to 45° (down right).
        canvas.drawArc(rectF, 135f, 270f, false, trackPaint)
        canvas.drawArc(rectF, 135f, 270f * (speed.coerceIn(0f, maxSpeed) / maxSpeed), false, speedPaint)
    }
}
