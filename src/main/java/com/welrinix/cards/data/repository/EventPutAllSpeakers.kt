/*
 * Hands one event to DataRepository.putAllSpeakersOf, the same as EventObservablePutAllSpeakers.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event

object EventPutAllSpeakers : (API_Event) -> Unit {

    override fun invoke(event: API_Event) {
        DataRepository.putAllSpeakersOf(event)
    }

}
