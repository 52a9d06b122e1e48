/*
 * Holds the two requests the email exchange screen observes: the user's card list, loaded once
 * when the view model is created, and the connection exchange started by exchangeByEmail.
 */
package com.welrinix.cards.ui.screens.cards.main.exchange_email

import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob

class ViewModel: BaseViewModel() {

    val cards = LiveRequest<Array<API_Card>>(obs)
    val connectionExchange = LiveRequest<API_Connection>(obs)



    init {
        cards.run(
            DataRepository.getMyCards(
                action = {},
                false
            )
        )
    }


    fun exchangeByEmail(name: String, email: String, cardId: Int) {
        // Runs connectByEmail through runDeferredPossible, also passing a lambda that calls
        // DeferredJob.connectTo with the same card id, name and email.
        connectionExchange.runDeferredPossible(
            DataRepository.connectByEmail(
                cardId, name, email,
                action = {}
            ),
            actionDefer = { DeferredJob.connectTo(cardId, name, email) }

        )
    }
}
