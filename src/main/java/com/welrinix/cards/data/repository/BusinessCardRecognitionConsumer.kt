/*
 * Passes each recognition result it receives, together with the image file fixed at construction,
 * to the given callback.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_BusinessCardRecognitionResult

import io.reactivex.functions.Consumer

import java.io.File

class BusinessCardRecognitionConsumer<T>(private val action: (API_BusinessCardRecognitionResult, File) -> Unit, private val file: File) : Consumer<API_BusinessCardRecognitionResult> {
    override fun accept(result: API_BusinessCardRecognitionResult) {
        action.invoke(result, file)
    }
}
