package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The ring around the stopwatch time: a grey track and an arc from 12 o'clock, clockwise, for the
 * fraction of the current minute that has passed.
 */
class StopwatchProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * 0 to 1. For example 0.25 draws a quarter circle, 90°.
     */
    private var progress: Float = 0f

    private val strokeWidthPx = 10f * context.resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E2E8F0")
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2563EB")
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = strokeWidthPx
    }

    private val rectF = RectF()

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring is centred in the shorter side, inset by half the stroke so it stays inside.
        val size = Math.min(width, height).toFloat()
        val left = (width - size) / 2f + strokeWidthPx / 2f
        val top = (height - size) / 2f + strokeWidthPx / 2f
        rectF.set(left, top, left + size - strokeWidthPx, top + size - strokeWidthPx)
        canvas.drawOval(rectF, trackPaint)
        if (progress > 0f) {
            canvas.drawArc(rectF, 270f, progress * 360f, false, progressPaint)
        }
    }
}
