/*
 * Records a photo deletion as a task whose offline and online work both do nothing, and
 * canCompleteOnlineWork returns false.
 */
package com.welrinix.cards.data.offline.tasks

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository

class OfflineTaskDeletePhoto(taskId: Int, offlineOperation: OfflineOperation?,
                             idLocal: Int, idServer: Int?) : OfflineTask(taskId, offlineOperation, idLocal, idServer) {


    /**
     * Any card id, positive or negative, goes into idLocal and idServer stays null, so
     * isNeededOnlineWork checks that id as given.
     */
    constructor(cardId: Int) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.DELETE_PHOTO),
            cardId,
            null
    )

    // possibly network operations

    override fun isNeededOnlineWork(): Boolean {
        return DataRepository.hasCardWithId(idLocal)
    }

    override fun canCompleteOnlineWork(): Boolean = false

    override fun doOfflineWork(): API_Connection? {
        return null
    }

    override fun doOnlineWork() {
        // do nothing
    }

}
