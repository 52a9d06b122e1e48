package com.welrinix.cards.data.offline.tasks

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import java.io.FileNotFoundException

/**
 * Base for queued offline tasks. Negative ids are local only; a positive idServer means the row is
 * known to the server.
 */
open class OfflineTask(val taskId: Int = 0,
                       val offlineOperation: OfflineOperation? = null,
                       var idLocal: Int = 0,
                       var idServer: Int? = null) {


    /**
     * By default there is no online step. Subclasses return true while their target row still
     * exists.
     */
    open fun isNeededOnlineWork(): Boolean = false

    /**
     * True by default, so tasks without an id precondition are never held back.
     */
    open fun canCompleteOnlineWork(): Boolean = true

    // returns created item for further update of lists
    open fun doOfflineWork(): API_Connection? = null

    // needs IDs defined
    @Throws(FileNotFoundException::class)
    open fun doOnlineWork() {
        // nothing to do here
    }


    //for CREATE_MANUAL online
    open fun changeLocalToServerId(): List<Pair<Int, Int>>? {
        return null
    }

}
