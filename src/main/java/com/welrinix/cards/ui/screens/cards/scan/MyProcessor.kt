/*
 * Draws each batch of detected point quadrilaterals on the overlay. On every callback the overlay
 * is cleared, and each detected point array is rebuilt as a Barcode with empty values and drawn as
 * a BarcodeGraphic.
 */
package com.welrinix.cards.ui.screens.cards.scan

import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.welrinix.cards.ui.screens.cards.scan.google.BarcodeGraphic
import com.welrinix.cards.ui.screens.cards.scan.google.GraphicOverlay

import org.opencv.core.Point

class MyProcessor(val graphic: GraphicOverlay<BarcodeGraphic>) :
    Detector.Processor<Array<Point>> {

    override fun receiveDetections(rects: Detector.Detections<Array<Point>>?) {
        // A null batch skips the clear below, so the previous drawings stay on screen.
        if (rects == null) {
            return
        }


        graphic.clear()

        var detectedItems: SparseArray<Array<Point>> = rects.detectedItems
        var size: Int = detectedItems.size()
        for (i in 0 until size) {
            val key = detectedItems.keyAt(i)
            // get the detected points at this index.
            var rect: Array<Point> = detectedItems.valueAt(i)
            val set= HashSet<String>()
            val qrcode = BarcodeGraphic(graphic,set)
            qrcode.updateItem(Barcode(0,"","",0,rect.map {
                // OpenCV's double coordinates are truncated by toInt, so (12.9, 4.2) becomes (12,
                // 4).
                android.graphics.Point(it.x.toInt(),it.y.toInt()) }.toTypedArray(),null,null,null,null,null,null,null,null,null,null))


            graphic.add(qrcode)
        }

    }

    override fun release() {

    }

}
