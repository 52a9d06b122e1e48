package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.getDB

import io.reactivex.functions.Consumer

class EventLogoUpdater<T>(val id: Int, val action: (String) -> Unit) : Consumer<String> {
    override fun accept(url: String) {
        val event: API_Event? = getDB().eventsDAO().get(id).blockingGet()
        // A missing event is skipped, not created.
        if (event != null) {
            event.logo = url
            getDB().eventsDAO().insertOne(event)
        }
        // action receives the url even when no event was stored.
        action.invoke(url)
    }

}
