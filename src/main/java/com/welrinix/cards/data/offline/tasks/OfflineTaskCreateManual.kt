package com.welrinix.cards.data.offline.tasks

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository

// first ID is temporary
class OfflineTaskCreateManual(taskId: Int, offlineOperation: OfflineOperation?,
                              idLocal: Int, idServer: Int?) : OfflineTask(taskId, offlineOperation, idLocal, idServer) {

    /**
     * Holds (local, server) id pairs for the connection and its contact. It is filled only after a
     * successful upload.
     */
    private val idChanges = ArrayList<Pair<Int, Int>>()

    /**
     * Task id and connection id both come from the negative counter. There is no server id until
     * upload.
     */
    constructor(connection: API_Connection) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.CREATE_MANUAL, connection),
            DataRepository.getNextNegativeId(),
        null
    )

    override fun doOfflineWork(): API_Connection? {

        val connection = offlineOperation?.connectionData
        if (connection != null) {
            // The contact gets a negative id separate from the connection's idLocal.
            val negativeContactId = DataRepository.getNextNegativeId()

            connection.id = idLocal
            connection.contact_id = negativeContactId
            connection.contact?.id = negativeContactId

            DataRepository.createConnectionInDBBlocking(connection)
        }

        return connection
    }

    private var changedId: Int? = null

    override fun isNeededOnlineWork(): Boolean {
        // check last connection id - need it to work with server
        // information

        return DataRepository.hasConnectionWithId(idLocal)
    }

    override fun doOnlineWork() {
        // get it from Room
        val localConnection: API_Connection =
                DataRepository.getConnectionById(idLocal)

        val connection =
                DataRepository.createContactBlocking(localConnection)

        // delete local after upload

        if(connection != null) {
            // good response id
            // delete local here

            // REMOVE only connection
            // its contact will be used in contacts
            // YES here local ID only!!!!
            DataRepository.removeConnectionFromDBBlocking(idLocal)
            DataRepository.createConnectionInDBBlocking(connection)
            // set server ID
            this.idServer = connection.id
            // For example, local connection -12 uploaded as 340 gives (-12, 340).
            idChanges.add(Pair(idLocal, connection.id))
            idChanges.add(Pair(localConnection.contact_id, connection.contact_id))

        }
    }

    /**
     * Empty until doOnlineWork succeeds. The live list is returned.
     */
    override fun changeLocalToServerId(): ArrayList<Pair<Int, Int>> = idChanges
}
