package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DB_MainThread

import io.reactivex.functions.Consumer

/**
 * Stores every emitted events array through the DB_MainThread database handle.
 */
object UpcomingEventsInserter : Consumer<Array<API_Event>> {
    override fun accept(events: Array<API_Event>) {
        DB_MainThread.eventsDAO().insert(events)
    }
}
