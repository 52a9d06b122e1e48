/*
 * Decorates an action on connections: the wrapped action runs first, then the same array is passed
 * to Sync.updateContactsSyncStatus.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.sync.Sync

class ConnectionsObservableSyncAction(private val action:(Array<API_Connection>)->Unit):(Array<API_Connection>)->Unit {
    override fun invoke(connections: Array<API_Connection>) {
        action.invoke(connections)
        Sync.updateContactsSyncStatus(connections)
    }
}
