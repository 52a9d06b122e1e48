package com.welrinix.cards.ui.screens.cards.scan.google

import android.content.Context
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/**
 * Follows one barcode over the frames: shows its graphic while it is seen and reports it once,
 * when it first appears, to the overlay's barcode listener.
 */
class BarcodeGraphicTracker(
    private val overlay: GraphicOverlay<BarcodeGraphic>,
    private val graphic: BarcodeGraphic,
    private val context: Context?
) : Tracker<Barcode>() {

    /** Told about each new barcode. Called from the detector's thread. */
    interface BarcodeUpdateListener {
        fun onBarcodeDetected(barcode: Barcode)
    }

    override fun onNewItem(id: Int, item: Barcode) {
        graphic.id = id
        overlay.barcodeListener?.onBarcodeDetected(item)
    }

    override fun onUpdate(detectionResults: Detector.Detections<Barcode>, item: Barcode) {
        overlay.add(graphic)
        graphic.updateItem(item)
    }

    override fun onMissing(detectionResults: Detector.Detections<Barcode>) {
        overlay.remove(graphic)
    }

    override fun onDone() {
        overlay.remove(graphic)
    }
}
