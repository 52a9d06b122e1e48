package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.getDB_MainThread

import io.reactivex.functions.Consumer

/**
 * Stores every emitted events array through the database handle from getDB_MainThread.
 */
object UpcomingEventsInserter : Consumer<Array<API_Event>> {
    override fun accept(events: Array<API_Event>) {
        getDB_MainThread().eventsDAO().insert(events)
    }
}
