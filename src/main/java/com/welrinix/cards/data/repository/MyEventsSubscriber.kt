/*
 * Calls resetAllSubscribed, then writes a subscription row for each event id, then hands each
 * event to DataRepository.putAllSpeakersOf.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.Table_SubscribedEvents
import com.welrinix.cards.data.room.DB

object MyEventsSubscriber : (Array<API_Event>) -> Unit {

    override fun invoke(events: Array<API_Event>) {

        // reset and subscribe
        DB.eventsDAO().resetAllSubscribed()
        // An empty array still triggers the reset but writes no rows.
        for (x in events) {
            DB.eventsDAO().setSubscribed(Table_SubscribedEvents(x.id))
        }

        // set speakers
        for (x in events) {
            DataRepository.putAllSpeakersOf(x)
        }

    }

}
