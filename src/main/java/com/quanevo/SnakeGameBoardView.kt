package com.quanevo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Draws the 15 x 20 snake grid with the snake and the food it is given, and a word over the board
 * while the game waits, is paused or is over. With swipes on, a drag reports its main direction.
 */
class SnakeGameBoardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val columns = 15
    private val rows = 20

    private var snakePoints: List<Point> = emptyList()
    private val foodPoint = Point(-1, -1)
    private var travelDirection = SnakeGameActivity.Direction.RIGHT
    private var isGameStarted = false
    private var isPaused = false
    private var isGameOver = false
    private var activeThemeId = 1
    private var swipeEnabled = false
    private var onSwipe: ((SnakeGameActivity.Direction) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    fun setOnSwipeListener(listener: (SnakeGameActivity.Direction) -> Unit) {
        onSwipe = listener
    }

    fun setSnakePoints(points: List<Point>) {
        snakePoints = points.map { Point(it) }
        invalidate()
    }

    fun setFoodPoint(point: Point) {
        foodPoint.set(point.x, point.y)
        invalidate()
    }

    fun setTravelDirection(direction: SnakeGameActivity.Direction) {
        travelDirection = direction
        invalidate()
    }

    fun setGameStarted(started: Boolean) {
        isGameStarted = started
        invalidate()
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
        invalidate()
    }

    fun setGameOver(gameOver: Boolean) {
        isGameOver = gameOver
        invalidate()
    }

    fun setActiveThemeId(themeId: Int) {
        activeThemeId = themeId
        invalidate()
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!swipeEnabled) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // A drag shorter than a cell is a tap, not a swipe.
                if (maxOf(abs(dx), abs(dy)) >= width / columns.toFloat()) {
                    onSwipe?.invoke(
                        if (abs(dx) > abs(dy)) {
                            if (dx > 0) SnakeGameActivity.Direction.RIGHT else SnakeGameActivity.Direction.LEFT
                        } else {
                            if (dy > 0) SnakeGameActivity.Direction.DOWN else SnakeGameActivity.Direction.UP
                        }
                    )
                }
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = min(width / columns.toFloat(), height / rows.toFloat())
        val left = (width - cell * columns) / 2f
        val top = (height - cell * rows) / 2f
        val accent = when (activeThemeId) {
            2 -> Color.parseColor("#4CAF50")
            3 -> Color.parseColor("#64748B")
            else -> Color.parseColor("#2196F3")
        }

        paint.color = Color.parseColor("#0F172A")
        canvas.drawRoundRect(RectF(left, top, left + cell * columns, top + cell * rows), cell / 2, cell / 2, paint)
        paint.color = Color.parseColor("#1E293B")
        for (x in 0 until columns) {
            for (y in 0 until rows) {
                if ((x + y) % 2 == 0) canvas.drawRect(left + x * cell, top + y * cell, left + (x + 1) * cell, top + (y + 1) * cell, paint)
            }
        }

        if (foodPoint.x >= 0) {
            paint.color = Color.parseColor("#EF4444")
            canvas.drawCircle(left + (foodPoint.x + 0.5f) * cell, top + (foodPoint.y + 0.5f) * cell, cell * 0.4f, paint)
        }

        snakePoints.forEachIndexed { index, p ->
            // The head is drawn full strength and the body a little lighter.
            paint.color = accent
            paint.alpha = if (index == 0) 255 else 190
            val r = RectF(left + p.x * cell + 1, top + p.y * cell + 1, left + (p.x + 1) * cell - 1, top + (p.y + 1) * cell - 1)
            canvas.drawRoundRect(r, cell / 4, cell / 4, paint)
        }
        paint.alpha = 255
        snakePoints.firstOrNull()?.let { head ->
            // An eye on the head looks the way the snake travels.
            val (ex, ey) = when (travelDirection) {
                SnakeGameActivity.Direction.UP -> 0f to -0.25f
                SnakeGameActivity.Direction.DOWN -> 0f to 0.25f
                SnakeGameActivity.Direction.LEFT -> -0.25f to 0f
                SnakeGameActivity.Direction.RIGHT -> 0.25f to 0f
            }
            paint.color = Color.WHITE
            canvas.drawCircle(left + (head.x + 0.5f + ex) * cell, top + (head.y + 0.5f + ey) * cell, cell * 0.15f, paint)
        }

        val message = when {
            isGameOver -> "Game Over"
            isPaused -> "Paused"
            !isGameStarted -> "Press Start"
            else -> null
        }
        if (message != null) {
            paint.color = Color.parseColor("#99000000")
            canvas.drawRect(left, top, left + cell * columns, top + cell * rows, paint)
            textPaint.textSize = cell * 1.4f
            canvas.drawText(message, width / 2f, height / 2f, textPaint)
        }
    }
}
