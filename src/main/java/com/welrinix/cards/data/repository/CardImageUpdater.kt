package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.getDB

import io.reactivex.functions.Consumer

class CardImageUpdater<T>(val cardId: Int, val action: (String) -> Unit) : Consumer<String> {
    override fun accept(url: String) {
        // Reloads the stored card, swaps in the new image url, saves it, then calls action.
        val card: API_Card = getDB().cardsDAO().get(cardId).blockingGet()
        card.image = url
        getDB().cardsDAO().insertOne(card)
        action.invoke(url)
    }

}
