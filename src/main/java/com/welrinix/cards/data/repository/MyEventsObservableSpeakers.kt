/*
 * Runs DataRepository.putAllSpeakersOf on each event of the array, one after another in array
 * order.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event

object MyEventsObservableSpeakers : (Array<API_Event>) -> Unit {

    override fun invoke(events: Array<API_Event>) {

        // set speakers
        for (x in events) {
            DataRepository.putAllSpeakersOf(x)
        }

    }

}
