/*
 * Loads the stored referrer's connection and connects the user's first card back to that referrer.
 * Each result is exposed as a LiveRequest built on the shared obs container for the fragment to
 * observe.
 */
package com.welrinix.cards.ui.screens.cards.connect_referrer

import androidx.core.os.bundleOf

import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics

import timber.log.Timber

class ViewModel : BaseViewModel() {

    val connection = LiveRequest<API_Connection>(obs)
    val referrerConnection = LiveRequest<API_Connection>(obs)

    fun viewReady() {
        connection.run(
            DataRepository.getConnection(
                DataRepository.persistentReferrerId,
                ::gotConnection,
                false
            )
        )
    }

    fun connectBackToReferrer() {
        val cardId = DataRepository.firstCardId()
        val url = DataRepository.persistentReferrerUrl
        // Both values must be present, or no request runs, referrerConnection is left unchanged
        // and the nulls are logged.
        if (cardId != null && url != null) {
            referrerConnection.run(
                DataRepository.connectByUrl(
                    cardId,
                    url
                ) {}
            )
            return
        }
        Timber.e(
            "nulls: $cardId, $url"
        )
    }

    /**
     * This is passed as getConnection's callback and logs a connected event labelled by the data's
     * type id. For example, an id that matches none of the three known types is labelled
     * Introduce(null?).
     */
    private fun gotConnection(data: API_Connection) {
        Analytics.logEventFirebase(
            Analytics.FirebaseEventName.connected,
            bundleOf(
                "connection_type" to
                    when (data.connectionType) {
                        API_Connection.ConnectionType.MANUAL.id -> "Manual"
                        API_Connection.ConnectionType.NUMBER.id -> "Number"
                        API_Connection.ConnectionType.QR_CODE.id -> "QrCode"

                        else -> "Introduce(null?)"
                    }
            )
        )
    }
}
