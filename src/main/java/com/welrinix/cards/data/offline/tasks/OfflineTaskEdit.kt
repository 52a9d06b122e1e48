/*
 * Queues an edit of a card: offline work writes the edited card to the local database under the
 * card's local id, and online work later reads the stored card back and sends it with a blocking
 * update. The server therefore receives the card as it is stored when online work runs, not the
 * copy captured when the task was built.
 */
package com.welrinix.cards.data.offline.tasks

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository

class OfflineTaskEdit(taskId: Int, offlineOperation: OfflineOperation?, idLocal: Int, idServer: Int?) :
        OfflineTask(taskId, offlineOperation, idLocal, idServer) {
    constructor(cardId: Int, connection: API_Connection) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.EDIT, connection),
            cardId,
            null)


    override fun doOfflineWork(): API_Connection? {
        offlineOperation?.connectionData?.contact?.apply {
            id = idLocal
            DataRepository.updateCardInDBBlocking(this)
        }
        return offlineOperation?.connectionData
    }

    /**
     * Online work runs only if the card still exists locally and its id is positive; for example,
     * idLocal -3 gives false even when such a card exists.
     */
    override fun isNeededOnlineWork() = DataRepository.hasCardWithId(
            idLocal) && idLocal > 0

    override fun doOnlineWork() {
        val localCard = DataRepository.getCardById(idLocal)
        DataRepository.updateCardBlocking(idLocal, localCard)
    }
}
