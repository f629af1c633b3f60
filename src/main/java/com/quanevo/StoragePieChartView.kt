/*
 * Draws a ring of stroked arcs, one per value, starting at 12 o'clock and running clockwise, with
 * the centre text drawn over it. setData stores the array and the text and invalidates. onDraw
 * recomputes the square bounds and every slice's sweep from the current sum on each pass.
 */
package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Donut chart of storage categories. setData takes each category's share (any unit, drawn in
 * proportion to the sum) in the order apps, videos, photos, audio, docs, others, and the text
 * shown in the middle.
 */
class StoragePieChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Colour i goes to value i; a seventh value wraps back to the first colour.
     */
    private val colors = intArrayOf(
        Color.parseColor("#3B82F6"), Color.parseColor("#EF4444"), Color.parseColor("#10B981"),
        Color.parseColor("#F59E0B"), Color.parseColor("#8B5CF6"), Color.parseColor("#94A3B8")
    )

    private val slicePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 18f * context.resources.displayMetrics.density
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#334155")
        textAlign = Paint.Align.CENTER
        textSize = 16f * context.resources.displayMetrics.scaledDensity
        isFakeBoldText = true
    }

    private val rectF = RectF()
    private var values = FloatArray(0)
    private var centerText = ""

    fun setData(values: FloatArray, centerText: String) {
        // The array is kept as passed, so changing it afterwards alters the next draw.
        this.values = values
        this.centerText = centerText
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        // Half the stroke plus 2 px keeps the thick stroke inside the view's square.
        val inset = slicePaint.strokeWidth / 2 + 2f
        val left = (width - size) / 2
        val top = (height - size) / 2
        rectF.set(left + inset, top + inset, left + size - inset, top + size - inset)

        val sum = values.sum()
        var start = 270f
        // With an empty array or all zeros the sum is 0, so no slice is drawn and nothing is
        // divided by zero, though the centre text still is. For example, values 1, 1 and 2 give
        // sweeps of 90, 90 and 180 degrees.
        if (sum > 0f) values.forEachIndexed { i, v ->
            val sweep = v / sum * 360f
            slicePaint.color = colors[i % colors.size]
            canvas.drawArc(rectF, start, sweep, false, slicePaint)
            start += sweep
        }
        // Moving the baseline by half of ascent plus descent centres the text vertically on the
        // view's middle.
        canvas.drawText(centerText, width / 2f, height / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
}
