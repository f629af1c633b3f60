package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Half-circle BMI gauge from 15 to 40, in the four category bands, with a needle at the value
 * given to setBmi drawn in the given colour.
 */
class BmiGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var bmi: Float = 0f

    private var needleColor: Int = Color.parseColor("#1E293B")

    private val minBmi = 15f
    private val maxBmi = 40f

    /**
     * Upper bound and colour of each band, matching the categories of BmiCalculatorActivity.
     */
    private val bands = listOf(
        18.5f to Color.parseColor("#3B82F6"),
        25f to Color.parseColor("#10B981"),
        30f to Color.parseColor("#F59E0B"),
        40f to Color.parseColor("#EF4444")
    )

    private val strokeWidthPx = 16f * context.resources.displayMetrics.density

    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }

    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4f * context.resources.displayMetrics.density
    }

    private val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val rectF = RectF()

    fun setBmi(bmi: Float, colorHex: String) {
        this.bmi = bmi
        needleColor = Color.parseColor(colorHex)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The half circle sits on the bottom edge, as wide as the view allows.
        val radius = minOf(width / 2f, height.toFloat()) - strokeWidthPx / 2 - 4f
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = height - 4f - strokeWidthPx / 2
        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // Angles run from 180 (left, BMI 15) to 360 (right, BMI 40).
        var start = minBmi
        for ((end, color) in bands) {
            bandPaint.color = color
            canvas.drawArc(rectF, angleOf(start), angleOf(end) - angleOf(start), false, bandPaint)
            start = end
        }

        val angle = Math.toRadians(angleOf(bmi.coerceIn(minBmi, maxBmi)).toDouble())
        val needleLength = radius - strokeWidthPx
        needlePaint.color = needleColor
        hubPaint.color = needleColor
        canvas.drawLine(
            cx, cy,
            cx + (needleLength * cos(angle)).toFloat(), cy + (needleLength * sin(angle)).toFloat(),
            needlePaint
        )
        canvas.drawCircle(cx, cy, strokeWidthPx / 2, hubPaint)
    }

    private fun angleOf(value: Float): Float = 180f + (value - minBmi) / (maxBmi - minBmi) * 180f
}
