/*
 * Inserts a whole card array with one call to the DAO given at construction.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DAO_API_Card

class MyCardsInsertReference(val dao: DAO_API_Card) : (Array<API_Card>) -> Unit {

    override fun invoke(p1: Array<API_Card>) {
        dao.insert(p1)
    }

}
