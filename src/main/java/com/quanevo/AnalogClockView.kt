/*
 * Renders an animated analog clock for a selectable time zone and repaints itself about every 16
 * ms. onDraw fits a square clock into the smaller side of the view, reads the current time once
 * per frame, and paints layers back to front: bezel ring, dial fill, numerals or dots plus ticks,
 * an optional date box, hands with a center pin, and a glass highlight. initThemeColors turns the
 * themeType number into a set of color fields. Every draw helper copies those fields into shared
 * Paint objects and reconfigures them on each call. Public setters store the value and request a
 * redraw.
 */
package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import java.util.TimeZone

class AnalogClockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Passed to TimeZone.getTimeZone on every frame, where an ID that Java does not recognize
     * falls back to GMT instead of failing. The setter only stores the value and invalidates, so
     * the new zone shows on the next frame.
     */
    var timeZoneId: String = TimeZone.getDefault().id
        set(value) {
            field = value
            postInvalidate()
        }

    //  テーマごとの役割色を保持するプロパティ群
    private var colorBezelStart = 0
    /**
     * All color fields start at 0 until initThemeColors fills them from the init block. The bezel
     * end color is the middle stop of the bezel's sweep gradient, and the start color supplies
     * both ends.
     */
    private var colorBezelEnd = 0
    private var colorDialBackground = 0
    private var colorTicks = 0          // 時刻インデックス（メモリ・線）の色
    private var colorNumbers = 0        // 数字（1, 2, 3 または Ⅰ, Ⅱ, Ⅲ）の色
    private var colorHourHand = 0
    private var colorMinuteHand = 0
    private var colorSecondHand = 0
    private var colorCenterPin = 0
    private var colorDateBoxBg = 0
    private var colorDateBoxBorder = 0
    private var colorDateText = 0

    /**
     * When true, the second hand advances with milliseconds. When false, it jumps 6 degrees per
     * second. The hour and minute hands are unaffected either way.
     */
    var isSmoothSweep: Boolean = true
        set(value) {
            field = value
            postInvalidate()
        }
        
    /**
     * Hides the second hand and switches the small center dot from the second-hand color to the
     * hour-hand color.
     */
    var isShowSeconds: Boolean = true
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * Selects the palette and also some layout choices in the draw helpers: the date box, the
     * numeral style, the hour dots and the glows. Values 1 to 6 have palettes, and any other value
     * keeps the previous colors. The setter recomputes the colors before invalidating, so the next
     * frame uses them.
     */
    var themeType: Int = 1
        set(value) {
            field = value
            initThemeColors()
            postInvalidate()
        }

    /**
     * Paints are created once and reused every frame. Each helper sets color, style, shader or
     * shadow just before drawing, and anything a helper changes stays on the paint until it is set
     * again.
     */
    private val paintBezel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintDial = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintTicks = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintNumbers = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintHourHand = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintMinuteHand = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintSecondHand = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintCenterPin = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintDateBox = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintDateText = Paint(Paint.ANTI_ALIAS_FLAG)
    
    /**
     * The date box bounds are written into this one rect each frame instead of allocating a new
     * one.
     */
    private val dateRect = RectF()

    /**
     * Runs after the property initializers above, so themeType is already 1 here and the first
     * palette is loaded. An initializer value does not go through the setter, which is why colors
     * are loaded explicitly.
     */
    init {
        initThemeColors()

        // Only fixed stroke settings are made here. Widths, colors and alpha are set on every
        // frame because they scale with the view size.
        paintTicks.style = Paint.Style.STROKE
        paintTicks.strokeCap = Paint.Cap.ROUND

        paintHourHand.style = Paint.Style.STROKE
        paintHourHand.strokeCap = Paint.Cap.ROUND
        paintMinuteHand.style = Paint.Style.STROKE
        paintMinuteHand.strokeCap = Paint.Cap.ROUND
        paintSecondHand.style = Paint.Style.STROKE
        paintSecondHand.strokeCap = Paint.Cap.ROUND

        paintNumbers.textAlign = Paint.Align.CENTER
        paintNumbers.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

        paintDateText.textAlign = Paint.Align.CENTER
        paintDateText.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    private fun initThemeColors() {
        // There is no else branch, so an unknown theme number keeps whatever colors were last
        // assigned.
        when (themeType) {
            1 -> {
                colorBezelStart = Color.parseColor("#DFBA6B"); colorBezelEnd = Color.parseColor("#8C6212")
                colorDialBackground = Color.parseColor("#0F172A")
                colorTicks = Color.parseColor("#DFBA6B")
                colorNumbers = Color.parseColor("#F1F5F9") // 数字は明るいアイボリー
                colorHourHand = Color.parseColor("#DFBA6B"); colorMinuteHand = Color.parseColor("#DFBA6B"); colorSecondHand = Color.parseColor("#EF4444")
                colorCenterPin = Color.parseColor("#DFBA6B")
                colorDateBoxBg = Color.parseColor("#1E293B"); colorDateBoxBorder = Color.parseColor("#DFBA6B")
                colorDateText = Color.parseColor("#DFBA6B")
            }
            2 -> {
                colorBezelStart = Color.parseColor("#E2E8F0"); colorBezelEnd = Color.parseColor("#CBD5E1")
                colorDialBackground = Color.parseColor("#FFFFFF")
                colorTicks = Color.parseColor("#94A3B8")
                colorNumbers = Color.parseColor("#1E293B") // 数字は濃いネイビー
                colorHourHand = Color.parseColor("#1E293B"); colorMinuteHand = Color.parseColor("#1E293B"); colorSecondHand = Color.parseColor("#94A3B8")
                colorCenterPin = Color.parseColor("#1E293B")
                colorDateBoxBg = Color.parseColor("#F1F5F9"); colorDateBoxBorder = Color.parseColor("#E2E8F0")
                colorDateText = Color.parseColor("#1E293B")
            }
            3 -> {
                colorBezelStart = Color.parseColor("#D97706"); colorBezelEnd = Color.parseColor("#78350F")
                colorDialBackground = Color.parseColor("#090A0F")
                colorTicks = Color.parseColor("#B45309")
                colorNumbers = Color.parseColor("#D97706") // 数字はゴールドローマ数字
                colorHourHand = Color.parseColor("#D97706"); colorMinuteHand = Color.parseColor("#D97706"); colorSecondHand = Color.parseColor("#D97706")
                colorCenterPin = Color.parseColor("#D97706")
                colorDateBoxBg = Color.parseColor("#15171C"); colorDateBoxBorder = Color.parseColor("#D97706")
                colorDateText = Color.parseColor("#D97706")
            }
            4 -> {
                colorBezelStart = Color.parseColor("#475569"); colorBezelEnd = Color.parseColor("#1E293B")
                colorDialBackground = Color.parseColor("#0A101D")
                colorTicks = Color.parseColor("#06B6D4")
                colorNumbers = Color.parseColor("#06B6D4")
                colorHourHand = Color.parseColor("#06B6D4"); colorMinuteHand = Color.parseColor("#06B6D4"); colorSecondHand = Color.parseColor("#3B82F6")
                colorCenterPin = Color.parseColor("#06B6D4")
                colorDateBoxBg = Color.parseColor("#1E293B"); colorDateBoxBorder = Color.parseColor("#06B6D4")
                colorDateText = Color.parseColor("#06B6D4")
            }
            5 -> {
                colorBezelStart = Color.parseColor("#B45309"); colorBezelEnd = Color.parseColor("#78350F")
                colorDialBackground = Color.parseColor("#F5EFEB") 
                colorTicks = Color.parseColor("#78350F")
                colorNumbers = Color.parseColor("#1E293B") // 数字は濃紺のアラビア数字
                colorHourHand = Color.parseColor("#1E293B"); colorMinuteHand = Color.parseColor("#1E293B"); colorSecondHand = Color.parseColor("#B91C1C")
                colorCenterPin = Color.parseColor("#1E293B")
                colorDateBoxBg = Color.parseColor("#EAE4E0"); colorDateBoxBorder = Color.parseColor("#78350F")
                colorDateText = Color.parseColor("#1E293B")
            }
            6 -> {
                colorBezelStart = Color.parseColor("#00F2FE"); colorBezelEnd = Color.parseColor("#4FACFE")
                colorDialBackground = Color.parseColor("#090D16")
                colorTicks = Color.parseColor("#00F2FE")
                colorNumbers = Color.parseColor("#00F2FE") // 数字はエレクトリックシアン
                colorHourHand = Color.parseColor("#00F2FE"); colorMinuteHand = Color.parseColor("#00F2FE"); colorSecondHand = Color.parseColor("#F355FF")
                colorCenterPin = Color.parseColor("#F355FF")
                colorDateBoxBg = Color.parseColor("#151D2A"); colorDateBoxBorder = Color.parseColor("#00F2FE")
                colorDateText = Color.parseColor("#F355FF")
            }
        }
    }

    /**
     * Each frame creates a fresh Calendar in the chosen zone so that every layer shares one
     * timestamp. The date box is drawn before the hands, so the hands pass over it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // The clock is sized by the smaller side but anchored at the view's top-left corner. For a
        // 400 x 600 view, size 400 gives a center of (200, 200) and a radius of 180, leaving the
        // lower 200 pixels empty.
        val size = Math.min(width, height)
        val centerX = size / 2f
        val centerY = size / 2f
        // The bezel stroke reaches radius * 1.04, which is 187.2 of the 200 pixels available in
        // the example above.
        val radius = (size / 2f) * 0.90f 

        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        
        drawBezel(canvas, centerX, centerY, radius)
        drawDialPlate(canvas, centerX, centerY, radius)
        drawTicksAndNumbers(canvas, centerX, centerY, radius)
        
        // Only themes 1 and 3 show the date box.
        if (themeType == 1 || themeType == 3) {
            drawDateWindow(canvas, calendar, centerX, centerY, radius)
        }
        
        drawHands(canvas, calendar, centerX, centerY, radius)
        drawGlassShine(canvas, centerX, centerY, radius)
        
        // Schedules the next frame about 16 ms later. Because every onDraw schedules the next one,
        // the clock keeps animating for as long as the view keeps being drawn.
        postInvalidateDelayed(16)
    }

    private fun drawBezel(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        // The gradient returns to the start color at position 1, so no seam shows where the sweep
        // wraps around at the 3 o'clock direction.
        paintBezel.shader = SweepGradient(
            cx, cy, intArrayOf(colorBezelStart, colorBezelEnd, colorBezelStart),
            floatArrayOf(0f, 0.5f, 1f)
        )
        paintBezel.style = Paint.Style.STROKE
        // A stroke is centered on its circle, so this ring covers radius * 0.96 to radius * 1.04.
        // The dial radius of radius * 0.96 therefore meets the inner edge of the ring exactly.
        paintBezel.strokeWidth = radius * 0.08f
        
        // Theme 6 uses a centered glow in the bezel color, while the other themes use an offset
        // drop shadow.
        if (themeType == 6) {
            paintBezel.setShadowLayer(15f, 0f, 0f, colorBezelStart)
        } else {
            paintBezel.setShadowLayer(8f, 0f, 4f, Color.parseColor("#40000000"))
        }
        canvas.drawCircle(cx, cy, radius, paintBezel)
        // Clearing the shadow after each draw keeps it from carrying into any later use of this
        // paint.
        paintBezel.clearShadowLayer() 
    }

    private fun drawDialPlate(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        // The shader is cleared explicitly so the dial is a flat fill.
        paintDial.shader = null
        paintDial.color = colorDialBackground
        paintDial.style = Paint.Style.FILL
        val dialRadius = radius - (radius * 0.04f)
        canvas.drawCircle(cx, cy, dialRadius, paintDial)
    }

    private fun drawTicksAndNumbers(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        val dialRadius = radius - (radius * 0.04f)
        
        // Draw numbers
        paintNumbers.color = colorNumbers
        paintNumbers.textSize = radius * 0.16f
        
        // Themes 2 and 4 skip the numerals. Theme 4 draws dots at the hour positions instead, and
        // theme 2 shows only ticks.
        val useArabicOnly = themeType == 2 || themeType == 4
        
        if (!useArabicOnly) {
            for (i in 1..12) {
                // Angles run clockwise from 12 o'clock, so x uses sin and y subtracts cos because
                // screen y grows downward. For i = 3, 90 degrees puts the numeral at (cx + r, cy),
                // where r is 0.76 of the dial radius, and i = 12 gives 360 degrees, straight up.
                val angleRad = Math.toRadians((i * 30).toDouble())
                val x = (cx + (dialRadius * 0.76f) * Math.sin(angleRad)).toFloat()
                val y = (cy - (dialRadius * 0.76f) * Math.cos(angleRad)).toFloat()
                
                val displayStr = if (themeType == 3) {
                    when (i) {
                        1 -> "I"
                        2 -> "II"
                        3 -> "III"
                        4 -> "IV"
                        5 -> "V"
                        6 -> "VI"
                        7 -> "VII"
                        8 -> "VIII"
                        9 -> "IX"
                        10 -> "X"
                        11 -> "XI"
                        12 -> "XII"
                        else -> i.toString()
                    }
                } else {
                    i.toString()
                }
                
                // ベースラインを考慮して中央揃えに正確に配置
                val textY = y - (paintNumbers.descent() + paintNumbers.ascent()) / 2f
                // Ascent is negative, so the baseline moves below the computed point. With an
                // ascent of -30 and a descent of 8, it moves down 11 pixels, and CENTER alignment
                // handles x.
                canvas.drawText(displayStr, x, textY, paintNumbers)
            }
        } else if (themeType == 4) {
            // Draw dots at the 12 hour positions instead of numbers
            paintNumbers.color = colorTicks
            // The dots reuse paintNumbers, whose color was just switched to the tick color. Its
            // default fill style gives solid dots of radius dialRadius * 0.025 at the numeral
            // positions.
            for (i in 1..12) {
                val angleRad = Math.toRadians((i * 30).toDouble())
                val x = (cx + (dialRadius * 0.76f) * Math.sin(angleRad)).toFloat()
                val y = (cy - (dialRadius * 0.76f) * Math.cos(angleRad)).toFloat()
                canvas.drawCircle(x, y, dialRadius * 0.025f, paintNumbers)
            }
        }

        // Draw ticks
        for (i in 0 until 60) {
            // Every fifth tick (0, 5, ..., 55) falls on an hour position and is drawn longer and
            // thicker.
            val isMajorTick = (i % 5 == 0)
            val tickLength = if (isMajorTick) (dialRadius * 0.09f) else (dialRadius * 0.04f)
            
            // Ticks end 2% inside the dial edge and extend inward by their length. With a
            // dialRadius of 172.8, a major tick runs from radius 153.8 to 169.3 and a minor tick
            // from 162.4 to 169.3.
            val startRadius = dialRadius - tickLength - (dialRadius * 0.02f)
            val endRadius = dialRadius - (dialRadius * 0.02f)
            
            val angleRad = Math.toRadians((i * 6).toDouble())
            val sx = (cx + startRadius * Math.sin(angleRad)).toFloat()
            val sy = (cy - startRadius * Math.cos(angleRad)).toFloat()
            val ex = (cx + endRadius * Math.sin(angleRad)).toFloat()
            val ey = (cy - endRadius * Math.cos(angleRad)).toFloat()

            paintTicks.color = colorTicks
            paintTicks.strokeWidth = if (isMajorTick) dialRadius * 0.02f else dialRadius * 0.008f
            
            // Alpha is assigned after color on each pass because setting the color also resets
            // alpha. Theme 6 dims minor ticks to 100 of 255, and every other tick is restored to
            // fully opaque.
            if (themeType == 6 && !isMajorTick) {
                paintTicks.alpha = 100
            } else {
                paintTicks.alpha = 255
            }
            
            canvas.drawLine(sx, sy, ex, ey, paintTicks)
        }
    }

    private fun drawDateWindow(canvas: Canvas, calendar: Calendar, cx: Float, cy: Float, radius: Float) {
        val dateDay = calendar.get(Calendar.DAY_OF_MONTH)
        // The box scales with the radius. Its center sits 0.4 radius right of center on the 3
        // o'clock line, inside the ring of numerals at about 0.73 radius.
        val boxW = radius * 0.22f
        val boxH = radius * 0.13f
        
        val posX = cx + radius * 0.4f
        val posY = cy 
        
        dateRect.set(posX - boxW / 2f, posY - boxH / 2f, posX + boxW / 2f, posY + boxH / 2f)
        
        // One paint draws the fill and then the outline, so style and color must be switched
        // between the two calls. The corner radius of 6 and border width of 2 are fixed pixels and
        // do not scale with the clock.
        paintDateBox.style = Paint.Style.FILL
        paintDateBox.color = colorDateBoxBg
        canvas.drawRoundRect(dateRect, 6f, 6f, paintDateBox)
        
        paintDateBox.style = Paint.Style.STROKE
        paintDateBox.color = colorDateBoxBorder
        paintDateBox.strokeWidth = 2f
        canvas.drawRoundRect(dateRect, 6f, 6f, paintDateBox)
        
        paintDateText.color = colorDateText
        // Text height is 70% of the box height, and the same baseline offset used for the numerals
        // centers the day number vertically.
        paintDateText.textSize = boxH * 0.7f
        
        // ベースラインを考慮して中央揃えに正確に配置
        val textY = posY - (paintDateText.descent() + paintDateText.ascent()) / 2f
        canvas.drawText(dateDay.toString(), posX, textY, paintDateText)
    }

    private fun drawHands(canvas: Canvas, calendar: Calendar, cx: Float, cy: Float, radius: Float) {
        // HOUR ranges from 0 to 11, so noon and midnight both give 0 degrees.
        val hour = calendar.get(Calendar.HOUR)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        val milli = if (isSmoothSweep) calendar.get(Calendar.MILLISECOND) else 0

        // The hour hand moves 30 degrees per hour, 0.5 per minute and 1/120 per second, so 3:30:00
        // gives 90 + 15 = 105. The minute hand moves 6 degrees per minute plus 0.1 per second, so
        // 30:30 gives 183. Smooth sweep adds 0.006 degrees per millisecond, so 15.500 seconds
        // gives 93.
        val hourDeg = (hour * 30f) + (minute * 0.5f) + (second * 0.008333334f)
        val minuteDeg = (minute * 6f) + (second * 0.1f)
        val secondDeg = if (isSmoothSweep) (second * 6f) + (milli * 0.006f) else second * 6f

        val dialRadius = radius - (radius * 0.04f)

        // Hour hand
        canvas.save()
        // Each hand is a vertical line toward 12 drawn in a canvas rotated about the center, and
        // positive degrees turn clockwise. Save and restore keep each rotation from affecting the
        // next hand.
        canvas.rotate(hourDeg, cx, cy)
        paintHourHand.color = colorHourHand
        paintHourHand.strokeWidth = dialRadius * 0.045f
        // The line starts 0.10 of the dial radius below the center, so a short tail shows opposite
        // the tip.
        canvas.drawLine(cx, cy + dialRadius * 0.10f, cx, cy - dialRadius * 0.50f, paintHourHand)
        canvas.restore()

        // Minute hand
        canvas.save()
        canvas.rotate(minuteDeg, cx, cy)
        paintMinuteHand.color = colorMinuteHand
        paintMinuteHand.strokeWidth = dialRadius * 0.025f
        canvas.drawLine(cx, cy + dialRadius * 0.10f, cx, cy - dialRadius * 0.72f, paintMinuteHand)
        canvas.restore()

        // Second hand
        if (isShowSeconds) {
            canvas.save()
            canvas.rotate(secondDeg, cx, cy)
            paintSecondHand.color = colorSecondHand
            paintSecondHand.strokeWidth = dialRadius * 0.012f
            // The glow is set only for theme 6 and is cleared at the end of this method, so it
            // does not carry over after the theme changes.
            if (themeType == 6) {
                paintSecondHand.setShadowLayer(8f, 0f, 0f, colorSecondHand)
            }
            canvas.drawLine(cx, cy + dialRadius * 0.22f, cx, cy - dialRadius * 0.82f, paintSecondHand)
            canvas.restore()
        }

        // Pin center
        paintCenterPin.color = colorCenterPin
        paintCenterPin.style = Paint.Style.FILL
        // The pin is drawn after the hands so that it caps their pivot.
        canvas.drawCircle(cx, cy, dialRadius * 0.045f, paintCenterPin)
        
        // The inner dot takes the second-hand color only when that hand is shown.
        paintCenterPin.color = if (isShowSeconds) colorSecondHand else colorHourHand
        canvas.drawCircle(cx, cy, dialRadius * 0.02f, paintCenterPin)
        
        paintSecondHand.clearShadowLayer() 
    }

    private fun drawGlassShine(canvas: Canvas, cx: Float, cy: Float, radius: Float) {
        val dialRadius = radius - (radius * 0.04f)
        // A new Paint and gradient are built each frame, and nothing here is shared with the other
        // helpers.
        val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shinePaint.style = Paint.Style.FILL
        
        // The gradient runs diagonally across the dial's bounding square from top-left to
        // bottom-right. The first two stops are translucent and the last two have zero alpha.
        // Because the stops jump between 0.45 and 0.46, the highlight covers the upper-left part
        // of the dial with a sharp diagonal edge.
        shinePaint.shader = LinearGradient(
            cx - dialRadius, cy - dialRadius, cx + dialRadius, cy + dialRadius,
            intArrayOf(
                Color.parseColor("#25FFFFFF"),
                Color.parseColor("#0DFFFFFF"),
                Color.parseColor("#00FFFFFF"),
                Color.parseColor("#00FFFFFF")
            ),
            floatArrayOf(0f, 0.45f, 0.46f, 1f),
            Shader.TileMode.CLAMP
        )
        
        canvas.save()
        val dialPath = Path()
        dialPath.addCircle(cx, cy, dialRadius, Path.Direction.CW)
        // Clipping to the dial circle keeps the shine inside the bezel. The restore removes the
        // clip for anything drawn afterward.
        canvas.clipPath(dialPath)
        canvas.drawCircle(cx, cy, dialRadius, shinePaint)
        canvas.restore()
    }
}
