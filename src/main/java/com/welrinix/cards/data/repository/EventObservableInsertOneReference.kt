/*
 * Stores one event through the DAO passed in, doing the same as EventInsertOneReference.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DAO_API_Event

class EventObservableInsertOneReference(val dao: DAO_API_Event) : (API_Event) -> Unit {

    override fun invoke(p1: API_Event) {
        dao.insertOne(p1)
    }

}
