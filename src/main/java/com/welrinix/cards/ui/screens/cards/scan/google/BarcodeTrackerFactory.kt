package com.welrinix.cards.ui.screens.cards.scan.google

import android.content.Context
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/**
 * Makes a tracker with its own graphic for every new barcode. Each graphic gets the bad codes
 * known at that moment.
 */
class BarcodeTrackerFactory(
    private val overlay: GraphicOverlay<BarcodeGraphic>,
    private val context: Context?
) : MultiProcessor.Factory<Barcode> {

    var getBadCodes: () -> HashSet<String> = { HashSet() }

    override fun create(barcode: Barcode): Tracker<Barcode> {
        val graphic = BarcodeGraphic(overlay, getBadCodes())
        return BarcodeGraphicTracker(overlay, graphic, context)
    }
}
