/*
 * Draws a progress ring with three layers: a pale full track, a gradient arc starting at twelve
 * o'clock whose length is progress divided by max, and a two-tone thumb dot at the arc's end.
 * setProgress and setMax only store values and invalidate. onSizeChanged recomputes the drawing
 * bounds and the gradient shader for the new size, and onDraw relies on both, so the arc has no
 * bounds or shader until onSizeChanged has run.
 */
package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

class PedometerProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress: Int = 0

    private var max: Int = 100

    /**
     * 12dp in pixels, e.g. 24px at density 2; it is shared by the track and progress strokes and
     * scales both thumb radii.
     */
    private var strokeWidthPx = 12f * context.resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#EDE9FE")
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3B82F6")
        style = Paint.Style.FILL
    }
    
    private val thumbInnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val rectF = RectF()

    init {
        trackPaint.strokeWidth = strokeWidthPx
        progressPaint.strokeWidth = strokeWidthPx
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    fun setMax(max: Int) {
        this.max = max
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The stroke is centred on the oval path, so insetting by half the stroke plus 4px keeps
        // it inside the view; a 24px stroke gives a 16px inset on each side.
        val padding = strokeWidthPx / 2 + 4f
        rectF.set(padding, padding, w - padding, h - padding)
        
        val colors = intArrayOf(
            Color.parseColor("#A855F7"), // Violet/Purple
            Color.parseColor("#3B82F6"), // Blue
            Color.parseColor("#10B981"), // Green
            Color.parseColor("#A855F7")
        )
        // The last stop repeats the first color so the gradient meets itself without a seam where
        // it wraps around.
        val positions = floatArrayOf(0f, 0.45f, 0.9f, 1f)
        
        val sweepGradient = SweepGradient(w / 2f, h / 2f, colors, positions)
        val matrix = Matrix()
        // SweepGradient starts at three o'clock; rotating 270° about the centre moves its start to
        // twelve o'clock, lining the colors up with the arc drawn from 270°.
        matrix.postRotate(270f, w / 2f, h / 2f)
        sweepGradient.setLocalMatrix(matrix)
        progressPaint.shader = sweepGradient
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // Draw track background
        canvas.drawOval(rectF, trackPaint)

        // Calculate sweep angle (progress percentage)
        val percentage = if (max > 0) progress.toFloat() / max else 0f
        // Example: progress 50 with max 200 gives 0.25, a 90° sweep; progress above max is clamped
        // to a full circle, and a max of 0 or less gives no arc.
        val sweepAngle = (percentage * 360f).coerceAtMost(360f)
        
        // Zero or negative progress draws only the track, with no arc and no thumb.
        if (sweepAngle > 0) {
            canvas.drawArc(rectF, 270f, sweepAngle, false, progressPaint)
            
            // Draw thumb circle at the end of the gradient arc
            val angleRad = Math.toRadians((270f + sweepAngle).toDouble())
            // The thumb sits on the oval at angle 270° plus the sweep, using separate x and y
            // radii so it stays on the stroke when the view is not square; a 90° sweep lands at
            // 360°, the middle of the right edge.
            val rx = rectF.width() / 2f
            val ry = rectF.height() / 2f
            val tx = rectF.centerX() + rx * Math.cos(angleRad).toFloat()
            val ty = rectF.centerY() + ry * Math.sin(angleRad).toFloat()
            
            // The outer dot is 1.5 stroke widths across and the white centre half a stroke width,
            // so the thumb is wider than the ring.
            val thumbRadius = strokeWidthPx * 0.75f
            canvas.drawCircle(tx, ty, thumbRadius, thumbPaint)
            canvas.drawCircle(tx, ty, strokeWidthPx * 0.25f, thumbInnerPaint)
        }
    }
}
