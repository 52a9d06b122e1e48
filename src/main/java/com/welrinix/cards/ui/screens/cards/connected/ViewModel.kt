/*
 * Loads one connection by the id in the fragment arguments and logs an analytics event when it
 * arrives. viewReady keeps the arguments and runs the repository request through the connection
 * LiveRequest, which the fragment observes. gotConnection is the repository callback that maps the
 * type to a label for the event. getConnectionId reads the kept arguments, so it returns null
 * until viewReady has run.
 */
package com.welrinix.cards.ui.screens.cards.connected

import android.os.Bundle
import androidx.core.os.bundleOf
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.BaseViewModel
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics

class ViewModel : BaseViewModel() {
    private var arguments: Bundle? = null
    val connection = LiveRequest<API_Connection>(obs)

    fun viewReady(arguments: Bundle?) {
        this.arguments = arguments

        // With null arguments no request is started, and connection never reaches DONE.
        if (arguments == null) return
        // Kotlin's assert only checks when JVM assertions are enabled.
        assert(!arguments.containsKey(ARG_CARD_ID))
        // A missing key makes getConnection receive -1.
        val connectionId = if (arguments.containsKey(ARG_CONNECTION_ID)) {
            arguments.getInt(ARG_CONNECTION_ID)
        } else {
            -1
        }

        connection.run(DataRepository.getConnection(connectionId, ::gotConnection, false))
    }

    private fun gotConnection(connection: API_Connection) {
        // Any type id that matches none of the three known ids is logged as "Introduce(null?)".
        val connectionType = when (connection.connectionType) {
            API_Connection.ConnectionType.MANUAL.id -> "Manual"
            API_Connection.ConnectionType.NUMBER.id -> "Number"
            API_Connection.ConnectionType.QR_CODE.id -> "QrCode"
            else -> "Introduce(null?)"
        }
        Analytics.logEventFirebase(Analytics.FirebaseEventName.connected, bundleOf("connection_type" to connectionType))
    }

    fun getConnectionId(): Int? {
        // This returns null when arguments are missing or have no connection id.
        return if (arguments != null && arguments!!.containsKey(ARG_CONNECTION_ID)) {
            return arguments!!.getInt(ARG_CONNECTION_ID)
        } else {
            null
        }
    }
}
