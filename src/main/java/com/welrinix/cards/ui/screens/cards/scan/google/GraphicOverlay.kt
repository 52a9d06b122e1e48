package com.welrinix.cards.ui.screens.cards.scan.google

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A view drawn over the camera preview. It holds graphics in preview coordinates and scales them
 * to the view size. It also keeps the listener that barcode trackers report new barcodes to.
 */
class GraphicOverlay<T : GraphicOverlay.Graphic>(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lock = Any()
    private var previewWidth = 0
    private var widthScaleFactor = 1.0f
    private var previewHeight = 0
    private var heightScaleFactor = 1.0f
    private var facing = CameraSource.CAMERA_FACING_BACK
    private val graphicsSet = HashSet<T>()
    private var barcodeUpdateListener: BarcodeGraphicTracker.BarcodeUpdateListener? = null

    /**
     * A graphic drawn on the overlay. Subclasses give draw(); the helpers turn preview
     * coordinates into view coordinates.
     */
    abstract class Graphic(private val overlay: GraphicOverlay<*>) {

        abstract fun draw(canvas: Canvas)

        fun scaleX(horizontal: Float): Float = horizontal * overlay.widthScaleFactor

        fun scaleY(vertical: Float): Float = vertical * overlay.heightScaleFactor

        fun translateX(x: Float): Float =
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) overlay.width - scaleX(x) else scaleX(x)

        fun translateY(y: Float): Float = scaleY(y)

        fun postInvalidate() {
            overlay.postInvalidate()
        }
    }

    /** Copy of the graphics now on the overlay. */
    val graphics: List<T>
        get() = synchronized(lock) { graphicsSet.toList() }

    val barcodeListener: BarcodeGraphicTracker.BarcodeUpdateListener?
        get() = barcodeUpdateListener

    fun setBarcodeUpdateListener(listener: BarcodeGraphicTracker.BarcodeUpdateListener) {
        barcodeUpdateListener = listener
    }

    fun clear() {
        synchronized(lock) { graphicsSet.clear() }
        postInvalidate()
    }

    fun add(graphic: T) {
        synchronized(lock) { graphicsSet.add(graphic) }
        postInvalidate()
    }

    fun remove(graphic: T) {
        synchronized(lock) { graphicsSet.remove(graphic) }
        postInvalidate()
    }

    /** Size and facing of the camera preview, which give the scale of the graphics. */
    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
            this.facing = facing
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = width.toFloat() / previewWidth
                heightScaleFactor = height.toFloat() / previewHeight
            }
            for (graphic in graphicsSet) {
                graphic.draw(canvas)
            }
        }
    }
}
