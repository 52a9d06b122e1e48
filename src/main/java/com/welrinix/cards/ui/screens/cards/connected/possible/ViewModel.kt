/*
 * Turns fragment arguments into one connection request that the fragment observes. A connection
 * passed as JSON is put into the request directly. Otherwise the scanned text and card id go to
 * processBarcode, which picks a repository call or a fixed error by the shape of the text.
 * Repository calls report the connection type to analytics through gotConnection.
 */
package com.welrinix.cards.ui.screens.cards.connected.possible

import android.os.Bundle
import androidx.core.os.bundleOf
import com.welrinix.base.ARG_BARCODE
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_DATA
import com.welrinix.base.BaseViewModel
import com.welrinix.base.isLikeVCard
import com.welrinix.base.isValidUrl
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics

class ViewModel : BaseViewModel() {

    /**
     * This one request is shared with the fragment. Every path through viewReady ends in set, run
     * or errorCustom on it, apart from null arguments and the exception thrown for missing barcode
     * data or card id.
     */
    val connection = LiveRequest<API_Connection>(obs)

    private var arguments: Bundle? = null

    fun viewReady(arguments: Bundle?) {
        this.arguments = arguments

        if (arguments == null) {
            return
        }

        // This path skips processBarcode, so it makes no repository call and logs no analytics
        // event.
        if (arguments.containsKey(ARG_CONNECTION_DATA)) {
            connection.set(
                App.gson.fromJson(
                    arguments.getString(ARG_CONNECTION_DATA),
                    API_Connection::class.java
                )!!
            )
        } else {
            // Absent keys become null, which processBarcode rejects by throwing.
            processBarcode(
                barcodeData = if (arguments.containsKey(ARG_BARCODE)) {
                    arguments.getString(ARG_BARCODE)
                } else null,
                cardId = if (arguments.containsKey(ARG_CARD_ID)) {
                    arguments.getInt(ARG_CARD_ID)
                } else null
            )
        }
    }

    private fun gotConnection(data: API_Connection) {
        // Ids outside the three known types are logged with the fallback label.
        val connectionType = when (data.connectionType) {
            API_Connection.ConnectionType.MANUAL.id -> "Manual"
            API_Connection.ConnectionType.NUMBER.id -> "Number"
            API_Connection.ConnectionType.QR_CODE.id -> "QrCode"
            else -> "Introduce(null?)"
        }
        Analytics.logEventFirebase(
            Analytics.FirebaseEventName.connected, bundleOf(
                "connection_type" to connectionType
            )
        )
    }

    private fun processBarcode(barcodeData: String?, cardId: Int?) {
        if (barcodeData == null || cardId == null) {
            throw NullPointerException("(barcodeData == null || cardId == null)")
        }

        // A text that is a valid URL is never tried as a vCard, because the URL check comes first.
        if (barcodeData.isValidUrl()) {
            connection.run(
                DataRepository.connectByUrl(
                    cardId,
                    barcodeData
                ) { gotConnection(it) }
            )
        } else if (barcodeData.isLikeVCard()) {
            // This local name shadows the field, which is why the request is reached below as
            // this.connection.
            val connection = API_Connection.fromVCard(barcodeData)
            if (connection != null) {
                // A vCard that carries a connection URL is joined like a scanned URL. One without
                // it is saved as a new contact from the parsed connection.
                val connectionUrl = connection.contact?.connectionUrl
                if (connectionUrl != null) {
                    this.connection.run(
                        DataRepository.connectByUrl(
                            cardId,
                            connectionUrl
                        ) { gotConnection(it) }
                    )
                } else {
                    this.connection.run(
                        DataRepository.createContact(
                            connection
                        ) { gotConnection(it) }
                    )
                }
            } else {
                // A null from fromVCard means the text looked like a vCard but did not parse.
                this.connection.errorCustom(
                    App.context.resources.getString(R.string.deprecated_toast_invalid_vcard)
                )
            }
        } else {
            // Text that is neither a URL nor a vCard gets the same cannot-connect message the
            // fragment shows for a 404.
            this.connection.errorCustom(
                App.context.resources.getString(R.string.auto_cantConnectToQRAppError)
            )
        }
    }
}
