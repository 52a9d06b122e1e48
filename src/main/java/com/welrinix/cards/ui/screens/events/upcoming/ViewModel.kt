/*
 * Loads upcoming events and follows or unfollows one, each through a LiveRequest built on the
 * inherited obs.
 */
package com.welrinix.cards.ui.screens.events.upcoming

import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.repository.DataRepository

class ViewModel : BaseViewModel() {

	val events = LiveRequest<Array<API_Event>>(obs)
	val followProcess = LiveRequest<Pair<
			Int, //id of the event
			Boolean //our current likes state
			>>(obs)

	fun update() {
		events.run(DataRepository.getUpcomingEvents())
	}

	fun follow(id: Int) { followProcess.runWithProgress(DataRepository.followEvent(id), id to false) }
	fun unfollow(id: Int) { followProcess.runWithProgress(DataRepository.unfollowEvent(id), id to true) }

	fun hasMyEvents(): Boolean {
		val result = DataRepository.hasMyEvents()
		// result is read before this call, so the method still returns false while getMyEvents
		// starts with an empty callback and the flag true.
		if (!result) DataRepository.getMyEvents({}, true)
		return result
	}
}
