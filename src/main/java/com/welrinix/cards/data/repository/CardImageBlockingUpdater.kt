/*
 * Stores each received image URL on the card with the given id. It loads the card on the calling
 * thread, sets its image and writes it back.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DB

import io.reactivex.functions.Consumer

class CardImageBlockingUpdater<T>(val cardId: Int) : Consumer<String> {
    override fun accept(url: String) {
        val card: API_Card = DB.cardsDAO().get(cardId).blockingGet()
        card.image = url
        DB.cardsDAO().insertOne(card)
    }
}
