/*
 * Wraps a DAO_API_Card as a plain function that inserts one API_Card per call.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DAO_API_Card

class CardInsertFunction(private val dao: DAO_API_Card):(API_Card)->Unit {
    override fun invoke(card: API_Card) {
        dao.insertOne(card)
    }
}
