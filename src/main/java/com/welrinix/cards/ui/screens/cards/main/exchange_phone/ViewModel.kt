/*
 * Holds two request states for the exchange-by-phone screen: the user's cards, fetched when the
 * view model is created, and the result of the phone exchange. The fragment observes both.
 */
package com.welrinix.cards.ui.screens.cards.main.exchange_phone

import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob

class ViewModel : BaseViewModel() {

    val cards = LiveRequest<Array<API_Card>>(obs)
    val connectionExchange = LiveRequest<API_Connection>(obs)

    init {
        // Runs only in init, so each view model instance fetches the cards once.
        cards.run(DataRepository.getMyCards({}, false))
    }

    /**
     * The same card id, name and phone go to the direct request and to the deferred fallback. The
     * card id may be 0 when no card was picked.
     */
    fun exchangeByPhone(name: String, phone: String, cardId: Int) {
        // On failure the connection is queued as a deferred job
        connectionExchange.runDeferredPossible(
            DataRepository.connectByPhone(cardId, name, phone) {},
            {
                DeferredJob.connectTo(cardId, name, phone)
            })
    }
}
