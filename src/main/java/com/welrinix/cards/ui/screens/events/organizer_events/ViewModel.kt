/*
 * Requests one organizer's events into the LiveRequest that the fragment observes, and only when
 * viewReady's arguments contain the organizer id.
 */
package com.welrinix.cards.ui.screens.events.organizer_events

import android.os.Bundle
import com.welrinix.base.ARG_ORGANIZER_ID
import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.repository.DataRepository

class ViewModel: BaseViewModel() {
    val events = LiveRequest<Array<API_Event>>(obs)

    fun viewReady(arguments: Bundle?) {
        arguments?.let {
            // Checking the key first stops getInt's default of 0 from being used as an id.
            if(it.containsKey(ARG_ORGANIZER_ID)) {
                val organizerId = it.getInt(ARG_ORGANIZER_ID)
                events.run(DataRepository.getEventsForOrganizer(organizerId) {

                })
            }

        }
    }
}
