package com.welrinix.cards.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/**
 * Encodes the given text in a QR code.
 *
 * @param text The text to encode
 * @param size_px The QR code will be square. This is the size of its side (in px)
 * @param color The color of the code; the background is white.
 * @return The bitmap with the QR encoded or `null` if the text could not be encoded.
 */
fun encodeQR(text: String, size_px: Int, color: Int = 0xFF000000.toInt()): Bitmap? {
	
	val bitMatrix = try {
		// Margin 0 leaves no quiet zone, so the code fills the whole bitmap. The caller must
		// provide any white border.
		MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size_px, size_px, mapOf(
			EncodeHintType.MARGIN to 0,
			EncodeHintType.CHARACTER_SET to "utf-8",
		))
	} catch (e: IllegalArgumentException) {
		// Bad input such as empty text or an invalid size yields null instead of throwing.
		return null
	}
	
	// Uses the matrix size, not size_px. ZXing can return a larger matrix when size_px is smaller
	// than the code needs.
	val bitMatrixWidth = bitMatrix.width
	val bitMatrixHeight = bitMatrix.height
	val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
	
	for (y in 0 until bitMatrixHeight) {
		val offset = y * bitMatrixWidth
		for (x in 0 until bitMatrixWidth) {
			// Row-major layout. Unset modules become opaque white, not transparent.
			pixels[offset + x] = if (bitMatrix.get(x, y)) color else 0xFFFFFFFF.toInt()
		}
	}
	
	return Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888).apply {
		setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
	}
}
