/*
 * Draws a row or two of four-slot tubes holding coloured liquid layers, reports which tube was
 * tapped, and plays a pour animation from one tube into another. Tube contents come in through the
 * tubes setter. onDraw lays the tubes out, records their touch rectangles and paints each layer.
 * onTouchEvent hit-tests taps against those rectangles, so taps only work after a static frame has
 * been drawn. animatePour drives animProgress through a ValueAnimator, and onDraw reads it to move
 * and tilt the source tube, shrink and grow layers and draw the stream. The poured amount is
 * worked out from tubes, so tubes is read as the pre-pour state while the animation runs.
 */
package com.quanevo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class WaterSortView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Receives the index of the tube whose padded bounds contain an ACTION_DOWN. Bounds are added
     * in tube order, so the index matches the position in tubes.
     */
    var onTubeClickedListener: ((Int) -> Unit)? = null

    // State
    var tubes: List<IntArray> = emptyList()
        set(value) {
            // Each array is copied, so later changes to the caller's arrays do not alter what is
            // drawn. onDraw reads slots 0..3 of every tube. 0 means an empty slot, and positive
            // values index liquidColors.
            field = value.map { it.copyOf() }
            invalidate()
        }

    /**
     * -1 means nothing is selected. The glow is only drawn when this equals a tube index and no
     * pour is running.
     */
    var selectedTubeIndex: Int = -1
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Picks the palette used by liquidColors. Values 1 to 3 choose a palette, and any other value
     * falls back to the default set.
     */
    var themeId: Int = 1
        set(value) {
            field = value
            invalidate()
        }

    val liquidColors: Array<String>
        get() {
            // A new array is built on every access. Index 0 is fully transparent for empty slots,
            // and indices 1..7 are liquid colours, so a layer value above 7 has no entry.
            return when (themeId) {
                1 -> arrayOf(
                    "#00000000", // Empty
                    "#EF4444", // Red
                    "#3B82F6", // Blue
                    "#10B981", // Green
                    "#FBBF24", // Yellow
                    "#8B5CF6", // Purple
                    "#F97316", // Orange
                    "#06B6D4"  // Cyan
                )
                2 -> arrayOf(
                    "#00000000",
                    "#FCA5A5", // Soft Salmon
                    "#93C5FD", // Soft Sky Blue
                    "#86EFAC", // Soft Mint
                    "#FDE047", // Soft Yellow
                    "#C084FC", // Soft Lavender
                    "#FED7AA", // Soft Peach
                    "#67E8F9"  // Soft Aqua
                )
                3 -> arrayOf(
                    "#00000000",
                    "#991B1B", // Dark Ruby
                    "#1E40AF", // Dark Royal Blue
                    "#065F46", // Dark Emerald
                    "#92400E", // Dark Amber
                    "#5B21B6", // Dark Violet
                    "#C2410C", // Dark Burnt
                    "#0E7490"  // Dark Teal
                )
                else -> arrayOf(
                    "#00000000",
                    "#EF4444", "#3B82F6", "#10B981", "#F59E0B",
                    "#8B5CF6", "#F97316", "#06B6D4"
                )
            }
        }

    // Animation properties
    var isAnimating: Boolean = false
        /**
         * Readable from outside so callers can tell a pour is running. It becomes true in
         * animatePour and false when the animator ends, or in onDraw if the stored indices no
         * longer fit tubes.
         */
        private set
    /**
     * The source and destination tube indices for the running pour. onDraw checks them against
     * tubes.size before use.
     */
    private var animSourceIndex: Int = -1
    private var animDestIndex: Int = -1
    private var animPourColor: Int = -1
    private var animPourAmount: Int = 0
    /**
     * The animator's eased value, from 0 to 1. The phase limits 0.25 and 0.75 in onDraw apply to
     * this value.
     */
    private var animProgress: Float = 0f

    // Bounds
    private val tubeBoundsList = mutableListOf<RectF>()

    // Paints
    private val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = Color.parseColor("#94A3B8")
    }

    /**
     * Its colour is set just before each glow is drawn.
     */
    private val selectionGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
    }

    private val liquidPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * Makes the view clickable and focusable, so touches reach onTouchEvent and unhandled ones
     * fall through to the default click handling.
     */
    init {
        isClickable = true
        isFocusable = true
    }

    /**
     * Stores the pour parameters, then runs a 750 ms animator whose update listener writes
     * animProgress and calls invalidate, so every frame redraws at the new progress.
     */
    fun animatePour(sourceIndex: Int, destIndex: Int, color: Int, amount: Int, onEnd: () -> Unit) {
        isAnimating = true
        animSourceIndex = sourceIndex
        animDestIndex = destIndex
        animPourColor = color
        animPourAmount = amount
        animProgress = 0f

        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 750L
            // The phase limits 0.25 and 0.75 are applied to the eased value, so each phase lasts a
            // different share of the 750 ms than its share of progress.
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                animProgress = animation.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // isAnimating is cleared before onEnd runs, so a redraw or tap handled inside
                    // onEnd already sees the static state.
                    isAnimating = false
                    onEnd()
                }
            })
        }
        anim.start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are ignored for the whole pour. The bounds list is also empty then, because
        // onDraw only fills it for static frames.
        if (isAnimating) return false

        if (event.action == MotionEvent.ACTION_DOWN) {
            val touchX = event.x
            val touchY = event.y

            // Padded rectangles of neighbouring tubes can overlap, and the lower index wins
            // because the scan stops at the first hit. A touch outside every tube falls through to
            // super.
            for (i in tubeBoundsList.indices) {
                val bounds = tubeBoundsList[i]
                if (bounds.contains(touchX, touchY)) {
                    onTubeClickedListener?.invoke(i)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    // Helper functions
    private fun getTubeCenter(index: Int, viewWidth: Float, viewHeight: Float): Pair<Float, Float> {
        // Returns the centre of tube index, using the same row split as onDraw. An empty list or
        // an out-of-range index gives (0,0). Example: 7 tubes give 2 rows, with 4 on top and 3
        // below. Index 5 is row 1, column 1, with section w/3, so centerX = 1.5·w/3 = w/2 and cy =
        // 3h/4.
        val total = tubes.size
        if (total == 0 || index < 0 || index >= total) return Pair(0f, 0f)

        val rows = if (total <= 5) 1 else 2
        // (total + 1) / 2 puts the extra tube of an odd count on the top row: 7 gives 4 on top and
        // 3 below.
        val topRowCount = if (rows == 1) total else (total + 1) / 2
        val bottomRowCount = total - topRowCount

        val row = if (rows == 1 || index < topRowCount) 0 else 1
        val colIndex = if (row == 0) index else index - topRowCount
        val itemsInRow = if (row == 0) topRowCount else bottomRowCount

        // Each row spreads its own tubes across the full width, so a shorter bottom row uses wider
        // sections.
        val section = viewWidth / itemsInRow
        val centerX = (colIndex * section) + (section / 2f)
        
        val cy: Float
        if (rows == 1) {
            cy = viewHeight / 2f
        } else {
            val rowHeight = viewHeight / 2f
            cy = (row * rowHeight) + (rowHeight / 2f)
        }

        return Pair(centerX, cy)
    }

    /**
     * Returns the highest non-zero slot among 0..3, or -1 for an empty tube. Example: [2,2,0,0]
     * gives 1.
     */
    private fun getTopColorIndex(tube: IntArray): Int {
        for (i in 3 downTo 0) {
            if (i < tube.size && tube[i] > 0) {
                return i
            }
        }
        return -1
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bounds are rebuilt on every frame, so taps never hit an outdated layout. With no tubes
        // the list stays empty and nothing can be tapped.
        tubeBoundsList.clear()

        if (tubes.isEmpty()) return

        // Defensive state recovery: stop animating if the indices are out of bounds
        if (isAnimating) {
            val numTubes = tubes.size
            // Guards every later tubes[animSourceIndex] and tubes[animDestIndex] read against a
            // tubes list replaced with fewer entries mid-pour.
            if (animSourceIndex !in 0 until numTubes || animDestIndex !in 0 until numTubes) {
                isAnimating = false
            }
        }

        val w = width.toFloat()
        val h = height.toFloat()
        val density = resources.displayMetrics.density

        // Layout: List split into rows
        val total = tubes.size
        val rows = if (total <= 5) 1 else 2
        val topRowCount = if (rows == 1) total else (total + 1) / 2
        val bottomRowCount = total - topRowCount

        // Layout specs
        val tubeWidth = min(w / (topRowCount + 1.0f), 45f * density)
        val tubeHeight = min(h / (rows + 0.6f), 130f * density)
        // Four layers take 88% of the tube height and the bottom padding takes 8%, so a full tube
        // leaves 4% of headroom.
        val liquidLayerHeight = tubeHeight * 0.22f
        val liquidBottomPadding = tubeHeight * 0.08f

        // Pour progression for smoother slide/rotate/return animation:
        // 0.0 - 0.25: Slide up and rotate tilt
        // 0.25 - 0.75: Fill color height gradually while in liquid-dispensing tilt posture
        // 0.75 - 1.0: Slide back down and rotate back upright perfectly
        val pourProgress = if (isAnimating) {
            when {
                animProgress < 0.25f -> 0f
                animProgress <= 0.75f -> (animProgress - 0.25f) / 0.5f
                else -> 1f
            }
        } else 0f

        for (i in 0 until total) {
            val center = getTubeCenter(i, w, h)
            val cx = center.first
            val cy = center.second

            var offsetXShift = 0f
            var offsetYShift = 0f
            var rotationAngle = 0f

            // The source tube's offset targets a point above the destination: same x, and raised
            // by tubeHeight + 20dp from the destination's centre.
            if (isAnimating && i == animSourceIndex) {
                val destCenter = getTubeCenter(animDestIndex, w, h)
                // Target: Directly above the destination tube
                val targetTx = destCenter.first - cx
                val targetTy = destCenter.second - cy - tubeHeight - (20f * density)

                if (animProgress < 0.25f) {
                    // 0.0 to 0.25 phase: Slide up and tilt towards destination
                    val f = animProgress / 0.25f
                    offsetXShift = f * targetTx
                    offsetYShift = f * targetTy
                    rotationAngle = f * 75f
                } else if (animProgress <= 0.75f) {
                    // 0.25 to 0.75 phase: Stay firmly up, tilted at 75 degrees to display liquid pouring!
                    offsetXShift = targetTx
                    offsetYShift = targetTy
                    rotationAngle = 75f
                } else {
                    // 0.75 to 1.0 phase: Slide back down towards source tube center and tube upright!
                    val f = (1f - animProgress) / 0.25f
                    offsetXShift = f * targetTx
                    offsetYShift = f * targetTy
                    rotationAngle = f * 75f
                }

                // Direction of tilt
                if (destCenter.first < cx) {
                    rotationAngle = -rotationAngle
                }
            }

            // Each tube is drawn between save and restore, so only the source tube's translate and
            // rotate affect its own drawing.
            canvas.save()

            if (isAnimating && i == animSourceIndex) {
                canvas.translate(offsetXShift, offsetYShift)
                // The pivot (cx,cy) is given in the already translated frame, so the tube turns
                // about its moved centre.
                canvas.rotate(rotationAngle, cx, cy)
            }

            // Tube frame drawing box
            val left = cx - (tubeWidth / 2f)
            val top = cy - (tubeHeight / 2f)
            val right = cx + (tubeWidth / 2f)
            val bottom = cy + (tubeHeight / 2f)
            val rect = RectF(left, top, right, bottom)

            // 1. Register bounds (if static)
            if (!isAnimating) {
                val paddingTouch = 12f * density
                val boundsTouch = RectF(left - paddingTouch, top - paddingTouch, right + paddingTouch, bottom + paddingTouch)
                tubeBoundsList.add(boundsTouch)
            }

            // 2. Draw selected tube neon aura glow
            if (i == selectedTubeIndex && !isAnimating) {
                selectionGlowPaint.color = Color.parseColor("#3B82F6")
                val glowRect = RectF(left - 6f, top - 6f, right + 6f, bottom + 6f)
                canvas.drawRoundRect(glowRect, tubeWidth / 2f, tubeWidth / 2f, selectionGlowPaint)
            }

            // 3. Draw layers (Liquid)
            val layers = tubes[i]
            var drawLayersValue = layers
            // A height multiplier for each slot, where 1 is a full layer. Layers pouring out or in
            // get fractions of it.
            var customFillHeights = FloatArray(4) { 1f } // scale multiplier for heights

            // On the source, the run of same-coloured slots from the top is counted, capped by the
            // destination's free slots (3 − destTopIdx), and those slots shrink with pourProgress.
            // Example: source [1,2,2,0] and destination [3,0,0,0] give amount 2, so slots 2 and 1
            // are drawn at 1 − pourProgress.
            if (isAnimating && i == animSourceIndex) {
                val topIdx = getTopColorIndex(layers)
                if (topIdx != -1) {
                    val color = layers[topIdx]
                    val dest = tubes[animDestIndex]
                    val destTopIdx = getTopColorIndex(dest)
                    val space = 3 - destTopIdx
                    
                    var amountToPour = 0
                    for (k in topIdx downTo 0) {
                        if (layers[k] == color && amountToPour < space) {
                            amountToPour++
                        } else break
                    }

                    for (k in 0 until amountToPour) {
                        customFillHeights[topIdx - k] = 1f - pourProgress // Reduced gradually
                    }
                }
            } else if (isAnimating && i == animDestIndex) {
                val sourceLayers = tubes[animSourceIndex]
                val topIdxSrc = getTopColorIndex(sourceLayers)
                if (topIdxSrc != -1) {
                    val color = sourceLayers[topIdxSrc]
                    val destTopIdx = getTopColorIndex(layers)
                    val space = 3 - destTopIdx
                    
                    var amountToPour = 0
                    for (k in topIdxSrc downTo 0) {
                        if (sourceLayers[k] == color && amountToPour < space) {
                            amountToPour++
                        } else break
                    }

                    drawLayersValue = layers.copyOf()
                    for (k in 0 until amountToPour) {
                        val targetIdx = destTopIdx + 1 + k
                        drawLayersValue[targetIdx] = color
                        customFillHeights[targetIdx] = pourProgress // Increases progressively
                    }
                }
            }

            // Draw each stored layer beautifully
            var currentLayerBottomY = bottom - liquidBottomPadding
            for (lIdx in 0 until 4) {
                val colorValue = drawLayersValue[lIdx]
                val heightMultiplier = customFillHeights[lIdx]
                val renderLayerHeight = liquidLayerHeight * heightMultiplier

                // Empty slots and layers that have fully shrunk or not yet grown are skipped.
                if (colorValue > 0 && renderLayerHeight > 0f) {
                    liquidPaint.color = Color.parseColor(liquidColors[colorValue])
                    
                    val layerTopY = currentLayerBottomY - renderLayerHeight

                    // Determine whether this actual liquid layer is the top surface layer
                    val nextLayerValidValue = lIdx != 3 && (drawLayersValue[lIdx + 1] != 0 && customFillHeights[lIdx + 1] != 0f)
                    val isTopmostActualLayer = !nextLayerValidValue

                    // The bottom layer is a rounded rect reaching toward the tube's rounded base.
                    // The flat rect below squares off its upper sides, which the rounding would
                    // otherwise cut in.
                    if (lIdx == 0) {
                        // Bottom layer of the tube
                        val liquidRect = RectF(left + 3f, layerTopY, right - 3f, bottom - 4f)
                        canvas.drawRoundRect(liquidRect, tubeWidth / 2.2f, tubeWidth / 2.2f, liquidPaint)
                        
                        // Draw liquid meniscus (surface curve) if the bottom layer is also the top layer
                        val dip = 3f * density
                        val flatHeight = renderLayerHeight * 0.6f
                        val flatRect = RectF(left + 3f, layerTopY + dip, right - 3f, layerTopY + flatHeight)
                        canvas.drawRect(flatRect, liquidPaint)
                        
                        if (isTopmostActualLayer) {
                            // A concave surface: the left and right edges reach layerTopY, and the
                            // quadratic curve's midpoint sits dip/2 below it, because the control
                            // point is dip below.
                            val meniscusPath = Path().apply {
                                moveTo(left + 3f, layerTopY + dip)
                                lineTo(left + 3f, layerTopY)
                                quadTo(cx, layerTopY + dip, right - 3f, layerTopY)
                                lineTo(right - 3f, layerTopY + dip)
                                close()
                            }
                            canvas.drawPath(meniscusPath, liquidPaint)
                        } else {
                            // When another layer sits on top, this squares off the rounded corners
                            // in the band just under layerTopY.
                            val fillRect = RectF(left + 3f, layerTopY, right - 3f, layerTopY + dip)
                            canvas.drawRect(fillRect, liquidPaint)
                        }
                    } else {
                        // Liquid layer
                        if (isTopmostActualLayer) {
                            // Draw liquid meniscus for the topmost liquid surface!
                            val meniscusPath = Path()
                            val dip = 4f * density
                            meniscusPath.moveTo(left + 3f, currentLayerBottomY)
                            meniscusPath.lineTo(left + 3f, layerTopY)
                            meniscusPath.quadTo(cx, layerTopY + dip, right - 3f, layerTopY)
                            meniscusPath.lineTo(right - 3f, currentLayerBottomY)
                            meniscusPath.close()
                            canvas.drawPath(meniscusPath, liquidPaint)
                        } else {
                            val liquidRect = RectF(left + 3f, layerTopY, right - 3f, currentLayerBottomY)
                            canvas.drawRect(liquidRect, liquidPaint)
                        }
                    }

                    // Draw specular shimming shine highlights on liquid body
                    val liquidFacetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#26FFFFFF")
                        style = Paint.Style.FILL
                    }
                    // A faint vertical highlight strip between 15% and 23% of the tube width,
                    // spanning the layer's drawn height.
                    val facetRect = RectF(
                        left + tubeWidth * 0.15f, 
                        layerTopY, 
                        left + tubeWidth * 0.23f, 
                        currentLayerBottomY
                    )
                    canvas.drawRect(facetRect, liquidFacetPaint)

                    // Draw tiny oxygen tiny bubbles on layer texture
                    val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor("#45FFFFFF")
                        style = Paint.Style.FILL
                    }
                    // The seed depends only on tube and slot, so static bubbles keep the same
                    // place on every frame. Example: i=1, lIdx=2 gives seed 12. With tubeWidth
                    // 135, safeXRangeW is 125, so b1x = left + 5 + (204 % 125) = left + 84.
                    val seedValue = (i * 10 + lIdx)
                    // seedValue % 2 adds 0 or 1 pixel to the radius.
                    val b1r = (1.2f * density) + (seedValue % 2)
                    val b2r = (0.8f * density) + (seedValue % 2)
                    
                    val safeXRangeW = (tubeWidth.toInt() - 10).coerceAtLeast(1)
                    // coerceAtLeast(1) keeps the modulo divisor non-zero for thin or barely grown
                    // layers.
                    val safeYRangeH = (renderLayerHeight.toInt() - 8).coerceAtLeast(1)
                    
                    val b1x = left + 5f + (seedValue * 17 % safeXRangeW)
                    var b1y = layerTopY + 4f + (seedValue * 31 % safeYRangeH)
                    
                    val b2x = left + 5f + (seedValue * 73 % safeXRangeW)
                    var b2y = layerTopY + 4f + (seedValue * 19 % safeYRangeH)

                    // In the destination, bubbles rise on a loop. Each prog wraps from 0 to 1 at
                    // its own speed and offset, measured upward from the layer's bottom.
                    if (isAnimating && i == animDestIndex) {
                        val prog1 = ((animProgress * 1.6f) + ((seedValue * 17) % 10 / 10f)) % 1f
                        val prog2 = ((animProgress * 2.0f) + ((seedValue * 73) % 10 / 10f)) % 1f
                        b1y = currentLayerBottomY - (renderLayerHeight * prog1)
                        b2y = currentLayerBottomY - (renderLayerHeight * prog2)
                    }

                    // A bubble is drawn only inside the layer, inset by 5 px horizontally and 1 px
                    // vertically, so none spill out of shrunk layers or narrow tubes.
                    if (b1x in (left + 5f)..(right - 5f) && b1y in (layerTopY + 1f)..(currentLayerBottomY - 1f)) {
                        canvas.drawCircle(b1x, b1y, b1r, bubblePaint)
                    }
                    if (b2x in (left + 5f)..(right - 5f) && b2y in (layerTopY + 1f)..(currentLayerBottomY - 1f)) {
                        canvas.drawCircle(b2x, b2y, b2r, bubblePaint)
                    }
                }
                // Moves the stacking base up by this slot's drawn height, whether or not it was
                // painted.
                currentLayerBottomY -= renderLayerHeight
            }

            // 4. Draw Glass / Shine / Translucent reflection
            val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#22FFFFFF") // Extremely light semi-transparent white
                style = Paint.Style.FILL
            }
            // Reflecting thin glass shine on the left
            val shineRect = RectF(
                left + tubeWidth * 0.15f, 
                top + tubeWidth * 0.3f, 
                left + tubeWidth * 0.25f, 
                bottom - tubeWidth * 0.3f
            )
            canvas.drawRoundRect(shineRect, tubeWidth * 0.05f, tubeWidth * 0.05f, shinePaint)

            // Inner background border darker shadow for depth
            val innerShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#15000000")
                style = Paint.Style.FILL
            }
            // Subtle inward shaded stroke to show curve glass walls
            val leftEdgeRect = RectF(left + 2f, top + 2f, left + tubeWidth * 0.12f, bottom - 4f)
            canvas.drawRect(leftEdgeRect, innerShadowPaint)
            val rightEdgeRect = RectF(right - tubeWidth * 0.12f, top + 2f, right - 2f, bottom - 4f)
            canvas.drawRect(rightEdgeRect, innerShadowPaint)

            // Outer border stroke layer
            canvas.drawRoundRect(rect, tubeWidth / 2f, tubeWidth / 2f, glassPaint)

            // Draw Glass Rim Caps (at top)
            val capRect = RectF(left - 4f, top - 3f * density, right + 4f, top + 3f * density)
            canvas.drawRoundRect(capRect, 3f * density, 3f * density, glassPaint)

            // 5. Draw "Add" cross sign if the tube is entirely empty and not animating
            val isTubeEmpty = drawLayersValue.all { it == 0 }
            if (isTubeEmpty && !isAnimating) {
                val plusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#94A3B8")
                    style = Paint.Style.STROKE
                    strokeWidth = 3f * density
                    strokeCap = Paint.Cap.ROUND
                }
                val cSize = 8f * density
                canvas.drawLine(cx - cSize, cy, cx + cSize, cy, plusPaint) // horizontal
                canvas.drawLine(cx, cy - cSize, cx, cy + cSize, plusPaint) // vertical
            }

            // Undoes the source tube's translate and rotate before the next tube is drawn.
            canvas.restore() // reset rotation/translation
        }

        // Draw Waterfall Stream during the pouring stage of the tilt animation
        if (isAnimating && animProgress >= 0.25f && animProgress <= 0.75f) {
            val srcCenter = getTubeCenter(animSourceIndex, w, h)
            val destCenter = getTubeCenter(animDestIndex, w, h)

            val tx = destCenter.first - srcCenter.first
            val ty = destCenter.second - srcCenter.second - tubeHeight - (20f * density)

            // Tilt angle
            var angle = 75f
            if (destCenter.first < srcCenter.first) {
                angle = -angle
            }
            val angleRad = Math.toRadians(angle.toDouble())

            // Position of source tube's spout (pivot rotated by the angle)
            val pivotOffsetX = sin(angleRad).toFloat() * (tubeHeight / 2f)
            val pivotOffsetY = -cos(angleRad).toFloat() * (tubeHeight / 2f)

            val flowStartX = srcCenter.first + tx + pivotOffsetX
            val flowStartY = srcCenter.second + ty + pivotOffsetY

            // Target liquid surface height of the destination
            val destLayers = tubes[animDestIndex]
            val destTopIdx = getTopColorIndex(destLayers)
            var destSurfaceOffsetY = liquidBottomPadding
            for (k in 0..destTopIdx) {
                destSurfaceOffsetY += liquidLayerHeight
            }

            // Calculate scaled landing height
            val srcLayers = tubes[animSourceIndex]
            val srcTopIdx = getTopColorIndex(srcLayers)
            val sourceColor = srcLayers[srcTopIdx]
            
            var countToPour = 0
            val space = 3 - destTopIdx
            for (k in srcTopIdx downTo 0) {
                if (srcLayers[k] == sourceColor && countToPour < space) {
                    countToPour++
                } else break
            }

            // The landing point rises as the new layers grow. Example: destTopIdx 0, count 2,
            // pourProgress 0.5 gives padding + 1 layer + 2·0.5 layers.
            val currentTargetDestSurfaceY = destSurfaceOffsetY + (countToPour * pourProgress * liquidLayerHeight)
            val destTubeBottom = destCenter.second + (tubeHeight / 2f)
            val targetY = destTubeBottom - currentTargetDestSurfaceY
            val targetX = destCenter.first

            // 1. Draw core waterfall stream
            val streamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(liquidColors[sourceColor])
                style = Paint.Style.STROKE
                strokeWidth = 9f * density
                strokeCap = Paint.Cap.ROUND
            }
            canvas.drawLine(flowStartX, flowStartY, targetX, targetY, streamPaint)

            // 2. Draw surface ripple ring at impact point
            val rippleTimeMs = System.currentTimeMillis() % 350L
            val rippleRadius = (rippleTimeMs / 350f) * 12f * density
            val rippleAlpha = ((1f - (System.currentTimeMillis() % 350L / 350f)) * 200).toInt().coerceIn(0, 255)
            val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(liquidColors[sourceColor])
                style = Paint.Style.STROKE
                strokeWidth = 1.5f * density
                alpha = rippleAlpha
            }
            canvas.drawCircle(targetX, targetY, rippleRadius, ripplePaint)

            // 3. Draw waterfall dynamic side splashes beautifully
            val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(liquidColors[sourceColor])
                style = Paint.Style.FILL
            }
            // Each splash drop follows a small parabola every 450 ms, rising and then falling as
            // phase grows. It is hidden for the last 15% of each cycle.
            val phase = (System.currentTimeMillis() % 450L) / 450f // from 0.0 to 1.0
            
            val sp1x = targetX - (14f * density * phase)
            val sp1y = targetY - (18f * density * phase) + (16f * density * phase * phase)
            
            val sp2x = targetX + (16f * density * phase)
            val sp2y = targetY - (22f * density * phase) + (16f * density * phase * phase)
            
            if (phase < 0.85f) {
                canvas.drawCircle(sp1x, sp1y, 1.5f * density, splashPaint)
                canvas.drawCircle(sp2x, sp2y, 1.1f * density, splashPaint)
            }

            // Asks for another frame from inside onDraw, so the clock-driven ripple and splashes
            // keep moving between animator updates during the pour phase.
            invalidate()
        }
    }
}
