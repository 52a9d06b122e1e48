/*
 * Writes each received URL as the logo of the stored event with the given id, then passes the URL
 * to the callback.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DB

import io.reactivex.functions.Consumer

class EventLogoUpdater<T>(val id: Int, val action: (String) -> Unit) : Consumer<String> {
    override fun accept(url: String) {
        val event: API_Event? = DB.eventsDAO().get(id).blockingGet()
        // If no event has this id, nothing is written or created, but the callback below still
        // gets the URL.
        if (event != null) {
            event.logo = url
            DB.eventsDAO().insertOne(event)
        }
        action.invoke(url)
    }

}
