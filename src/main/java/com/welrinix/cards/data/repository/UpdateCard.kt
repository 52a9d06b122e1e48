/*
 * Writes each card passed in through the DAO given at construction, using its insertOne method.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DAO_API_Card

class UpdateCard(private val dao: DAO_API_Card) : (API_Card) -> Unit {
    override fun invoke(card: API_Card) {
        dao.insertOne(card)
    }

}
