/*
 * Draws the outline of one tracked barcode, coloured by whether its raw value is in the bad set.
 * updateItem and setBadCodes store their new value and request a redraw; draw then reads the
 * newest barcode.
 */
package com.welrinix.cards.ui.screens.cards.scan.google

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.google.android.gms.vision.barcode.Barcode

/**
 * Outlines one detected code (or card) on the overlay: green normally, red when its value is one
 * of the bad codes (codes that could not be connected).
 */
class BarcodeGraphic(overlay: GraphicOverlay<*>, private var badCodes: HashSet<String>) : GraphicOverlay.Graphic(overlay) {

    var id = 0

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH
    }

    /**
     * Volatile because updateItem writes it and draw reads it, possibly on different threads.
     */
    @Volatile
    var barcode: Barcode? = null
        private set

    /** Takes the newest detection and redraws. */
    fun updateItem(barcode: Barcode) {
        this.barcode = barcode
        postInvalidate()
    }

    fun setBadCodes(badCodes: HashSet<String>) {
        this.badCodes = badCodes
        postInvalidate()
    }

    override fun draw(canvas: Canvas) {
        val barcode = barcode ?: return
        // A barcode without a raw value is always drawn in the good colour.
        paint.color = if (barcode.rawValue != null && badCodes.contains(barcode.rawValue)) COLOR_BAD else COLOR_GOOD

        val points = barcode.cornerPoints
        // With three or more corners the outline follows them as a closed polygon, keeping a
        // tilted code's shape; otherwise the axis-aligned bounding box is drawn.
        if (points != null && points.size >= 3) {
            val path = Path()
            points.forEachIndexed { i, p ->
                val x = translateX(p.x.toFloat())
                val y = translateY(p.y.toFloat())
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            canvas.drawPath(path, paint)
        } else {
            val box = barcode.boundingBox
            canvas.drawRect(
                translateX(box.left.toFloat()), translateY(box.top.toFloat()),
                translateX(box.right.toFloat()), translateY(box.bottom.toFloat()), paint
            )
        }
    }

    companion object {
        private const val STROKE_WIDTH = 4.0f
        private val COLOR_GOOD = Color.GREEN
        private val COLOR_BAD = Color.RED
    }
}
