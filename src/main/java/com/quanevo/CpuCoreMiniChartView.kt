package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Small accent strip of a core card: a rounded bar along the bottom in the core group's colour.
 */
class CpuCoreMiniChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7C3AED")
        strokeWidth = 4f * context.resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    fun setChartColor(colorHex: String) {
        paint.color = Color.parseColor(colorHex)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height - paint.strokeWidth
        canvas.drawLine(paint.strokeWidth, y, width - paint.strokeWidth, y, paint)
    }
}
