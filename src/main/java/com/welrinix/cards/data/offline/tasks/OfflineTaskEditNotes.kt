/*
 * Queues a notes edit for a connection: offline work saves the connection to the local database
 * straight away, and online work later sends the stored connection to the server and waits for the
 * reply. A server id is recorded only for a positive connection id, and online work can complete
 * only while that id is positive.
 */
package com.welrinix.cards.data.offline.tasks

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository

class OfflineTaskEditNotes(taskId: Int, offlineOperation: OfflineOperation?, idLocal: Int, idServer: Int?) :
        OfflineTask(taskId, offlineOperation, idLocal, idServer) {

    constructor(connection: API_Connection) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.EDIT_NOTES, connection),
            connection.id,
            if (connection.id < 0) {
                null
            } else {
                connection.id
            })

    override fun doOfflineWork(): API_Connection? {
        val connection = offlineOperation?.connectionData
        if (connection != null) {
            DataRepository.updateConnectionInDBBlocking(connection)
        }
        return connection
    }

    override fun isNeededOnlineWork() = DataRepository.hasConnectionWithId(idLocal)

    override fun canCompleteOnlineWork() = (idServer ?: 0) > 0

    override fun doOnlineWork() {
        // Waits for the server's reply; a failure throws, so the task stays queued.
        DataRepository.updateContact(DataRepository.getConnectionById(idLocal), { }).blockingFirst()
    }
}
