/*
 * Draws a scrolling line chart of the latest values over a fixed grid. Callers push samples with
 * addPoint, which keeps at most 100 values by dropping the oldest and then asks for a redraw, and
 * clear empties them. onDraw paints the grid first and the waveform second, so the line sits on
 * top. Each frame rescales the line vertically to the current minimum and maximum of the stored
 * values.
 */
package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class PpgChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E2E8F0")
        strokeWidth = 1.5f
        style = Paint.Style.STROKE
    }

    private val ppgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#22C55E")
        strokeWidth = 4f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val ppgGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4422C55E")
        strokeWidth = 12f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Oldest value comes first, and the list index sets the x position, so the newest sample is at
     * the right edge once the buffer is full.
     */
    private val points = ArrayList<Float>()
    private val maxPointsCount = 100
    private val path = Path()

    fun addPoint(value: Float) {
        points.add(value)
        // Each call adds only one value, so removing one keeps the size at 100.
        if (points.size > maxPointsCount) {
            points.removeAt(0)
        }
        invalidate()
    }

    fun clear() {
        points.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawGrid(canvas)
        drawWaveform(canvas)
    }

    private fun drawGrid(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        
        // Vertical grids
        val gridSpacingX = w / 10f
        for (i in 1 until 10) {
            val x = i * gridSpacingX
            canvas.drawLine(x, 0f, x, h, gridPaint)
        }
        
        // Horizontal grids
        val gridSpacingY = h / 6f
        for (i in 1 until 6) {
            val y = i * gridSpacingY
            canvas.drawLine(0f, y, w, y, gridPaint)
        }
    }

    private fun drawWaveform(canvas: Canvas) {
        if (points.isEmpty()) return

        val w = width.toFloat()
        val h = height.toFloat()
        // The spacing assumes a full buffer, so point 99 lands at x = w. With fewer points the
        // line fills only the left part of the view.
        val stepX = w / (maxPointsCount - 1).toFloat()
        
        var min = points[0]
        var max = points[0]
        for (p in points) {
            if (p < min) min = p
            if (p > max) max = p
        }
        
        val range = max - min
        val padding = 15f // Keep points away from the top and bottom edges

        path.reset()
        for (i in points.indices) {
            val x = i * stepX
            val rawVal = points[i]
            // For example, with stored values from 0 to 10 and h = 200, a value of 10 maps to y =
            // 15 and a value of 0 maps to y = 185.
            val y = if (range > 0f) {
                // Map inverted Y (higher value = higher peak)
                h - padding - ((rawVal - min) / range) * (h - 2 * padding)
            } else {
                // A single point, or equal values, gives a range of 0, so the line is drawn flat
                // at mid-height instead of dividing by zero.
                h / 2f
            }

            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }

        // The wide translucent stroke goes first so that the thin solid line is drawn over it as a
        // glow.
        canvas.drawPath(path, ppgGlowPaint)
        canvas.drawPath(path, ppgPaint)
    }
}
