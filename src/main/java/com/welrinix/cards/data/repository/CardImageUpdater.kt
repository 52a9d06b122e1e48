/*
 * Loads the card with the given id on the calling thread, sets its image to each received URL and
 * writes it back. It then passes the URL to the callback, so the callback runs only after the
 * write.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DB

import io.reactivex.functions.Consumer

class CardImageUpdater<T>(val cardId: Int, val action: (String) -> Unit) : Consumer<String> {
    override fun accept(url: String) {
        val card: API_Card = DB.cardsDAO().get(cardId).blockingGet()
        card.image = url
        DB.cardsDAO().insertOne(card)
        action.invoke(url)
    }

}
