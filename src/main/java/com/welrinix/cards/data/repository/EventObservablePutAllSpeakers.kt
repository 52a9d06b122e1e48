/*
 * Function object that passes one event to DataRepository.putAllSpeakersOf and returns nothing.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event

object EventObservablePutAllSpeakers : (API_Event) -> Unit {

    override fun invoke(event: API_Event) {
        DataRepository.putAllSpeakersOf(event)
    }

}
