// Stand-in for AdCircleProgress (com.app.adprogressbarlib), not the real library.
// A circular progress View: a full ring in the unfinished color with, on top, an arc from 12
// o'clock covering progress/max in the finished color, and optionally the percentage as text in
// the middle.
package com.app.adprogressbarlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class AdCircleProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private var max = 100
    private var showText = true

    var finishedStrokeWidth: Float = 10f * resources.displayMetrics.density
        set(value) {
            field = value
            invalidate()
        }

    var unfinishedStrokeWidth: Float = 10f * resources.displayMetrics.density
        set(value) {
            field = value
            invalidate()
        }

    private val finishedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val unfinishedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(0x55, 0xFF, 0xFF, 0xFF)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }
    private val bounds = RectF()

    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, max.toFloat())
        invalidate()
    }

    fun setMax(max: Int) {
        if (max > 0) {
            this.max = max
            progress = progress.coerceAtMost(max.toFloat())
            invalidate()
        }
    }

    fun setShowText(showText: Boolean) {
        this.showText = showText
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = maxOf(finishedStrokeWidth, unfinishedStrokeWidth) / 2
        bounds.set(
            paddingLeft + inset, paddingTop + inset,
            width - paddingRight - inset, height - paddingBottom - inset
        )
        unfinishedPaint.strokeWidth = unfinishedStrokeWidth
        finishedPaint.strokeWidth = finishedStrokeWidth
        canvas.drawOval(bounds, unfinishedPaint)
        canvas.drawArc(bounds, -90f, 360f * progress / max, false, finishedPaint)
        if (showText) {
            val text = "${(100 * progress / max).toInt()}%"
            val baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(text, bounds.centerX(), baseline, textPaint)
        }
    }
}
