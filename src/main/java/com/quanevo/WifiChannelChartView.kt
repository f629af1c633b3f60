/*
 * Maps each network's channel to an x position and its dBm level to a height, then draws a
 * half-ellipse whose top is at that height and whose base sits on the axis. setNetworkList stores
 * the list and the band and invalidates. onDraw redraws the axis, the tick labels and every hump
 * from scratch, reusing one Path, one RectF and two shape paints.
 */
package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Channel spectrum: each network is a hump centred on its channel, as high as its signal (-100 dBm
 * at the bottom, -30 dBm at the top) and as wide as a 20 MHz channel, with its name above it. The
 * 2.4 GHz band shows channels 1 to 14, the 5 GHz band 36 to 165.
 */
class WifiChannelChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * colorHex must be a string Color.parseColor accepts, such as "#RRGGBB", or onDraw throws.
     */
    data class WifiSignalModel(
        val ssid: String,
        val channel: Int,
        val levelDbm: Int,
        val isConnected: Boolean,
        val colorHex: String
    )

    private val density = context.resources.displayMetrics.density

    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CBD5E1")
        strokeWidth = density
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#64748B")
        textSize = 10f * context.resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private val oval = RectF()

    private var networks: List<WifiSignalModel> = emptyList()
    private var is5Ghz = false

    fun setNetworkList(networks: List<WifiSignalModel>, is5Ghz: Boolean) {
        this.networks = networks
        this.is5Ghz = is5Ghz
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Strips 1.6 text heights tall are kept free below the axis for the channel numbers and
        // above the chart for the tallest hump's name.
        val bottom = height - labelPaint.textSize * 1.6f
        val top = labelPaint.textSize * 1.6f
        // A 20 MHz channel spans two channel numbers either side on both 2.4 GHz and 5 GHz.
        val (first, last, halfWidth) = if (is5Ghz) Triple(32f, 169f, 2f) else Triple(-1f, 16f, 2f)
        // Linear map from channel to pixel across the full width; on 2.4 GHz, with first -1 and
        // last 16, channel 6 lands at 7/17 of the width.
        fun x(channel: Float) = (channel - first) / (last - first) * width

        canvas.drawLine(0f, bottom, width.toFloat(), bottom, axisPaint)
        val ticks = if (is5Ghz) listOf(36, 52, 100, 124, 149, 165) else (1..14).toList()
        // Labels sit just above the bottom edge, in the strip left below the axis.
        for (c in ticks) canvas.drawText("$c", x(c.toFloat()), height - labelPaint.textSize * 0.3f, labelPaint)

        for (net in networks) {
            // The level is shifted by 100 and clamped to 0..70: -65 dBm gives 35/70 = 0.5, a hump
            // half the chart high, while -100 or lower stays flat and -30 or higher reaches the
            // top.
            val strength = ((net.levelDbm + 100).coerceIn(0, 70)) / 70f
            val peak = bottom - strength * (bottom - top)
            val color = Color.parseColor(net.colorHex)
            // The oval reaches as far below the axis as the peak sits above it, so its upper half,
            // from 180° to 360°, rises from the axis exactly to the peak.
            oval.set(x(net.channel - halfWidth), peak, x(net.channel + halfWidth), bottom + (bottom - peak))
            path.reset()
            path.addArc(oval, 180f, 180f)
            // The fill uses the same colour at alpha 50 out of 255, so overlapping humps stay
            // visible.
            fillPaint.color = Color.argb(50, Color.red(color), Color.green(color), Color.blue(color))
            strokePaint.color = color
            // The connected network gets an outline twice as thick.
            strokePaint.strokeWidth = (if (net.isConnected) 3f else 1.5f) * density
            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, strokePaint)
            canvas.drawText(net.ssid, x(net.channel.toFloat()), peak - labelPaint.textSize * 0.4f, labelPaint)
        }
    }
}
