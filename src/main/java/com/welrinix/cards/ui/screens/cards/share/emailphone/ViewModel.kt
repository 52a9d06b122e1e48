/*
 * Starts a card exchange by email or phone through DataRepository and stores the connection that
 * comes back. The later rename and delete calls then act on that stored connection. All three
 * requests are tracked as LiveRequest values built on the shared obs.
 */
package com.welrinix.cards.ui.screens.cards.share.emailphone

import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.anonymous

class ViewModel : BaseViewModel(){

    /**
     * This stays null until the repository calls gotConnection, so rename and delete do nothing
     * before then.
     */
    var createdConnection: API_Connection? = null

    val newConnection = LiveRequest<API_Connection>(obs)
    val savedContact = LiveRequest<API_Card>(obs)
    val deletedConnection = LiveRequest<Unit>(obs)

    fun exchangeEmail(id:Int, email: String, note: String?){
        newConnection.run(
                DataRepository.connectByEmail(id, anonymous().toString(), email, ::gotConnection)
        )
    }

    fun exchangePhone(id:Int, phone: String, note: String?){
        newConnection.run(
                DataRepository.connectByPhone(id, anonymous().toString(), phone, ::gotConnection)
        )
    }

    private fun gotConnection(c:API_Connection) {
        createdConnection = c
    }

    fun updateConnectionName(name: String) {
        // If there is no connection or it has no contact, the call does nothing and savedContact
        // never runs.
        createdConnection?.contact?.let {
            // The name is changed on the stored contact object itself, and that same object is
            // then sent to updateCard.
            it.firstName = name
            savedContact.run(
                    DataRepository.updateCard(it.id, it, {}, false)
            )
        }
    }
    fun deleteConnection() {
        createdConnection?.let {
            // The single connection's id is wrapped in a one-item list for the bulk delete call.
            deletedConnection.run(
                    DataRepository.deleteConnections(listOf(it.id), {})
            )
        }
    }

}
