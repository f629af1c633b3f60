package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Ring gauge used by RAM Info, Storage Info and Storage Cleanup. It is a determinate ProgressBar
 * (0..max, 100 by default), so it takes both setProgress(Int) and the progress property, and
 * draws the share as an arc from 12 o'clock over a light track.
 */
class RamProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleHorizontal
) : ProgressBar(context, attrs, defStyleAttr) {

    private val strokeWidthPx = 12f * context.resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E2E8F0")
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3B82F6")
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = strokeWidthPx
    }

    private val rectF = RectF()

    override fun onDraw(canvas: Canvas) {
        // The ring replaces the bar drawable of the base class.
        val inset = strokeWidthPx / 2 + 2f
        rectF.set(inset, inset, width - inset, height - inset)
        canvas.drawOval(rectF, trackPaint)
        val sweep = if (max > 0) 360f * progress / max else 0f
        if (sweep > 0f) canvas.drawArc(rectF, 270f, sweep, false, progressPaint)
    }
}
