/*
 * Function object that inserts a single event through the DAO given at construction and returns
 * nothing.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DAO_API_Event

class EventInsertOneReference(val dao: DAO_API_Event) : (API_Event) -> Unit {

    override fun invoke(p1: API_Event) {
        dao.insertOne(p1)
    }

}
