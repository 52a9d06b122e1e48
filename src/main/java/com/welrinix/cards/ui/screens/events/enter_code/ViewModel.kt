/*
 * Turns an entered code into a subscription request and exposes its result through
 * actionSubscribed for the screen to observe.
 */
package com.welrinix.cards.ui.screens.events.enter_code

import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics

class ViewModel : BaseViewModel() {

    val actionSubscribed = LiveRequest<API_Event>(obs)

    fun codeEntered(code: String) {
        // Logged before the request starts, so every attempt is counted whatever its outcome.
        Analytics.logEvent(Analytics.Category.Events, Analytics.Action.Subscription_attempt, "Plus button")
        actionSubscribed.run(DataRepository.subscribeToEventByCode(code) { })
    }
}
