/*
 * Stores one card through a single insertOne call on the DAO given at construction.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DAO_API_Card

class OrganizerInsertOneReference(val dao: DAO_API_Card) : (API_Card) -> Unit {

    override fun invoke(p1: API_Card) {
        dao.insertOne(p1)
    }

}
