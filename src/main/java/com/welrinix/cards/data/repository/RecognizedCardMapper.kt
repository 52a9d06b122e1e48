/*
 * Maps a server recognition result to a BusinessCard. It builds the card from the result's card
 * data and image rotation plus the image file given at construction.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_ServerBCRResult
import com.welrinix.cards.data.models.BusinessCard

import io.reactivex.functions.Function

import java.io.File

class RecognizedCardMapper<T, R>(private val file: File) : Function<API_ServerBCRResult, BusinessCard> {
    override fun apply(t: API_ServerBCRResult): BusinessCard {
        return BusinessCard.fromCard(t.card, t.imageRotation, file)
    }
}
