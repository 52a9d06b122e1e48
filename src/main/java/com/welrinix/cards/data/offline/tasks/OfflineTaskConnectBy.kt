/*
 * Queues a request to connect by phone or email. The constructor draws two fresh negative ids, one
 * for taskId and one for idLocal, and keeps the card the action started from as idServer.
 * doOfflineWork saves the connection locally under idLocal. isNeededOnlineWork allows online work
 * only while that local row exists, and doOnlineWork then calls the server and deletes the row.
 */
package com.welrinix.cards.data.offline.tasks

import com.welrinix.base.isValidEmail
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository

// first ID is temporary
class OfflineTaskConnectBy(
        taskId: Int,
        offlineOperation: OfflineOperation?,
        idLocal: Int,
        // ID of the card WHERE
        // the functionality was launched
        idServer: Int?
) : OfflineTask(taskId, offlineOperation, idLocal, idServer) {


    constructor(viaCardId: Int,
                connectBy: String,
                connection: API_Connection
    ) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.CONNECT_BY_PHONE_OR_EMAIL, connection, connectBy),
            DataRepository.getNextNegativeId(),
        viaCardId
    )

    override fun doOfflineWork(): API_Connection? {

        val connection = offlineOperation?.connectionData
        if (connection != null) {
            // The contact gets its own negative id, written to both contact_id and the nested
            // contact; with no nested contact only contact_id is set.
            val negativeContactId = DataRepository.getNextNegativeId()

            connection.id = idLocal
            connection.contact_id = negativeContactId
            connection.contact?.id = negativeContactId

            DataRepository.createConnectionInDBBlocking(connection)
        }

        return connection
    }

    override fun isNeededOnlineWork(): Boolean {
        // check last connection id - need it to work with server
        // information

        return DataRepository.hasConnectionWithId(idLocal)
    }

    override fun doOnlineWork() {
        val lastConnectionId: Int? =
                idServer

        val name: String? = offlineOperation?.connectionData?.contact?.name()
        val info: String? = offlineOperation?.connectBy

        val isEmail: Boolean = info != null && info.isValidEmail()

        // If idServer, the contact name or connectBy is null, nothing is sent and the local row
        // stays.
        if(lastConnectionId != null && name != null && info != null) {

            // Text that passes isValidEmail goes by email; anything else, such as a phone number,
            // goes by phone.
            val connectionResponse = if (isEmail) {
                DataRepository.connectByEmailBlocking(
                        lastConnectionId,
                        name,
                        info
                )
            } else {
                DataRepository.connectByPhoneBlocking(
                        lastConnectionId,
                        name,
                        info
                )
            }

            // delete local after complete
            // if success
            if(connectionResponse != null) {
                // The local row is removed only after a non-null response; a null response throws
                // instead.
                DataRepository.removeConnectionFromDBBlocking(idLocal)
            } else {
                throw Exception("null id or name or info $lastConnectionId $name $info")
            }

        }

    }
}
