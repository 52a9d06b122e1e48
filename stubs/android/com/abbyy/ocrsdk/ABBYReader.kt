// Stand-in for the ABBYY on-device OCR SDK (com.abbyy.ocrsdk), not the real SDK. A plain stand-in:
// there is no OCR engine here, so recognition always fails with an IOException. Its caller runs
// it inside an Rx Observable, which turns the exception into the stream's error.
package com.abbyy.ocrsdk

import java.io.IOException

object ABBYReader {

    @JvmStatic
    fun performBusinessCardRecognition(path: String): String =
        throw IOException("On-device ABBYY business card recognition is not available ($path)")
}
