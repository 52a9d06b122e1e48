/*
 * Holds the user's own events together with whether they came from a forced reload, plus a
 * deletion request and an error trigger for the screen. update asks the repository for the events,
 * passes force through, and fires updateError on failure; invalidateMyEvents clears the list to an
 * empty array flagged as not forced.
 */
package com.welrinix.cards.ui.screens.events.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.repository.DataRepository
import timber.log.Timber

class ViewModel : BaseViewModel() {
    val eventsMy: LiveData<Pair<Array<API_Event>, Boolean>> = MutableLiveData()

    val eventDeletion = LiveRequest<Unit>(obs)

    val updateError = LiveTrigger()

    companion object {
        private var firstForce = true
    }

    fun viewReady() {
    }

    fun update(force: Boolean) {
        DataRepository.getMyEvents({
            gotEventsMy(it, force)
        }, force, {
            updateError.invoke()
        })
    }

    fun invalidateMyEvents() {
        Timber.d("events will be invalidated..")
        eventsMy.mutableSet(Pair(emptyArray(), false))
    }

    private fun gotEventsMy(event: Array<API_Event>, forceUpdated: Boolean) {
        // The force flag is passed on so observers can tell a forced result from a normal one.
        eventsMy.mutableSet(Pair(event, forceUpdated))
    }

    fun deleteMyEvent(id: Int) {
        eventDeletion.run(DataRepository.deleteMyEvent(id) {})
    }
}
