/*
 * Runs a screen that sends one card to a recipient by email or by phone. viewReady must run first,
 * because it reads the card id and the delivery mode from the arguments, and without a mode
 * clickSend returns false. clickSend checks the contact text, then the name; each check writes a
 * string resource id to error, with 0 meaning no error. It then starts a request on connection and
 * passes a DeferredJob action as actionDefer.
 */
package com.welrinix.cards.ui.screens.cards.send_one_card

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.BaseViewModel
import com.welrinix.base.OPTION_EMAIL
import com.welrinix.base.OPTION_PHONE
import com.welrinix.base.isValidEmail
import com.welrinix.base.isValidPhone
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob
import io.reactivex.Observable

class ViewModel : BaseViewModel() {

    enum class UIMode {
        VIA_EMAIL,
        VIA_PHONE
    }

    /**
     * Exposed as read-only LiveData but backed by MutableLiveData, so mutableSet can update it.
     */
    val uiMode: LiveData<UIMode> = MutableLiveData<UIMode>()
    val error: LiveData<Int> = MutableLiveData<Int>()
    val connection = LiveRequest<API_Connection>(obs)
    private var cardId: Int? = null

    init {
        error.mutableSet(0)
    }

    fun viewReady(arguments: Bundle?) {
        if (arguments != null && arguments.containsKey(ARG_CARD_ID))
            cardId = arguments.getInt(ARG_CARD_ID)
        if (arguments != null && arguments.containsKey(ARG_1)) {
            val strArg = arguments.getString(ARG_1)
            // Any other ARG_1 value leaves uiMode unset.
            if (strArg == OPTION_EMAIL) uiMode.mutableSet(UIMode.VIA_EMAIL)
            else if (strArg == OPTION_PHONE) uiMode.mutableSet(UIMode.VIA_PHONE)
        }
    }

    fun getCard(): API_Card? {
        // Looks up the card on the calling thread.
        if (cardId != null) return DataRepository.getCardByIdBlocking(cardId!!)
        else return null
    }

    fun clickSend(name: String, phoneOrEmail: String): Boolean {
        // The contact check runs before the name check, so a bad contact returns before the name
        // check can change error.
        if (!testPhoneEmail(phoneOrEmail)) return false
        if (!testName(name)) return false
        when (uiMode.value) {
            null -> return false
            UIMode.VIA_EMAIL -> {
                // With a null cardId, connectToEmail returns an empty Observable, while the
                // deferred action still receives the null id.
                connection.runDeferredPossible(
                    connectToEmail(cardId, name, phoneOrEmail),
                    actionDefer = { DeferredJob.connectTo(cardId, name, phoneOrEmail) })
                return true
            }
            UIMode.VIA_PHONE -> {
                val cnx = API_Connection()
                cnx.contact = API_Card(firstName = name)
                // The two checks are independent, so a value that passes both fills both the email
                // and the phone fields.
                if (phoneOrEmail.isValidEmail()) cnx.contact?.eMail = phoneOrEmail
                if (phoneOrEmail.isValidPhone()) cnx.contact?.phones =
                    arrayOf(API_Phone("Work", phoneOrEmail))
                connection.runDeferredPossible(
                    DataRepository.createContact(cnx, {}),
                    actionDefer = { DeferredJob.createConnection(cnx) })
                return true
            }
        }
        return false
    }

    private fun connectToEmail(
        id: Int?,
        name: String,
        email: String
    ): Observable<API_Connection> {
        if (id != null)
            // Empty Observable completes without emitting.
            return DataRepository.connectByEmail(id, name, email, {})
        else
            return Observable.empty()
    }

    fun testName(name: String): Boolean {
        if (name.isEmpty()) {
            error.mutableSet(R.string.auto_sendCardEnterNameErrorText)
            return false
        } else {
            error.mutableSet(0)
            return true
        }
    }

    fun testPhoneEmail(value: String): Boolean {
        // With no mode set, this falls through, clears error and returns true, and clickSend then
        // returns false at its null branch.
        when (uiMode.value) {
            UIMode.VIA_EMAIL -> if (!value.isValidEmail()) {
                error.mutableSet(R.string.auto_enterValidEmailError)
                return false
            }
            UIMode.VIA_PHONE -> if (!value.isValidPhone()) {
                error.mutableSet(R.string.auto_enterValidPhoneError)
                return false
            }
            else -> {}
        }
        error.mutableSet(0)
        return true
    }
}
