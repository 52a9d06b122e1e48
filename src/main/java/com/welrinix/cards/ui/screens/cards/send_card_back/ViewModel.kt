/*
 * Keeps the state of the send-card-back screen. viewReady loads the user's cards and copies the
 * contact name, connection id and phone/email list from the arguments. The fragment then records
 * the chosen card id and field text. send turns these into a contact-data request whose result is
 * published through connection. viewReady must run before send, or connectionId stays at 0.
 */
package com.welrinix.cards.ui.screens.cards.send_card_back

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_NAME
import com.welrinix.base.ARG_PHONES_OR_EMAILS
import com.welrinix.base.BaseViewModel
import com.welrinix.base.isValidEmail
import com.welrinix.base.isValidPhone
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import io.reactivex.Observable

class ViewModel : BaseViewModel() {

    private var contactName: String? = null
    /**
     * Stays 0 if the argument is absent and is sent unchanged.
     */
    private var connectionId: Int = 0
    private var selectedCardId: Int? = null
    private var selectedField: String? = null

    val cards = LiveRequest<Array<API_Card>>(this.obs)
    /**
     * Read-only to observers; written internally through mutableSet.
     */
    val fieldsData: LiveData<Array<String>> = MutableLiveData<Array<String>>()
    val connection: LiveRequest<API_Connection> = LiveRequest(this.obs)

    fun viewReady(arguments: Bundle?) {
        // Requested again on every viewReady call.
        this.cards.run(DataRepository.getMyCards({ }))
        if (arguments?.containsKey(ARG_NAME) == true) this.contactName =
            arguments.getString(ARG_NAME)
        if (arguments?.containsKey(ARG_CONNECTION_ID) == true) this.connectionId =
            arguments.getInt(ARG_CONNECTION_ID)
        // A missing array becomes an empty one, so no rows are shown.
        if (arguments?.containsKey(ARG_PHONES_OR_EMAILS) == true) this.fieldsData.mutableSet(
            arguments.getStringArray(ARG_PHONES_OR_EMAILS) ?: arrayOf()
        )
    }

    fun send() {
        // A null name or field is replaced with an empty string before routing.
        this.connection.run(
            this.connectTo(
                this.selectedCardId, this.contactName ?: "",
                this.selectedField ?: ""
            )
        )
    }

    /**
     * Routes the value by format. A valid phone fills the phone slot and leaves the email slot
     * empty, and a valid email does the opposite. The phone check runs first, so a value valid as
     * both is sent as a phone. With no card selected, or neither format matching, it returns
     * Observable.empty(), which emits no connection.
     */
    private fun connectTo(
        id: Int?,
        name: String,
        phoneOrEmail: String
    ): Observable<API_Connection> {
        if (id != null) {
            if (phoneOrEmail.isValidPhone()) {
                return DataRepository.sendContactData(id, this.connectionId, phoneOrEmail, "") { }
            }
            if (phoneOrEmail.isValidEmail()) {
                return DataRepository.sendContactData(id, this.connectionId, "", phoneOrEmail) { }
            }
        }
        return Observable.empty()
    }

    fun selected(phone_or_email: String) {
        this.selectedField = phone_or_email
    }

    fun cardSelected(card: API_Card) {
        // Only the id is kept, not the card itself.
        this.selectedCardId = card.id
    }
}
