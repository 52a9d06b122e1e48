package com.welrinix.cards.data.offline.tasks

import com.welrinix.base.isSmthLikeLocalFilePath
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Media
import com.welrinix.cards.data.models.API_MediaItem
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository
import java.io.File
import java.io.FileNotFoundException
import timber.log.Timber

// id from server == COMMENT (DIV) ID
class OfflineTaskAttachMedia(
        taskId: Int,
        offlineOperation: OfflineOperation?,
        idLocal: Int,
        idServer: Int?
) : OfflineTask(taskId, offlineOperation, idLocal, idServer) {


    /**
     * A negative connectionId goes to idLocal with idServer null. A positive one goes to idServer
     * with idLocal 0. Zero gives idLocal 0 and idServer null.
     */
    constructor(connectionId: Int, file: File) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.ATTACH_MEDIA, photoPath = file.absolutePath),
            if (connectionId < 0) connectionId else 0,
            if (connectionId > 0) connectionId else null
    )

    override fun doOfflineWork(): API_Connection? {
        val imgPath = offlineOperation?.photoPath
        if(imgPath != null) {
            if(imgPath.isSmthLikeLocalFilePath()) {

                // try to get by server if any
                // or by local ID
                val connectionId = idServer ?: idLocal
                // Reads by server id when known, else by local id. For example, idServer null and
                // idLocal -7 reads connection -7.
                val connection = DataRepository.getConnectionByIdBlocking(connectionId)
                // The whole media array is replaced by this one item, so earlier media on the
                // stored copy is dropped.
                if(connection != null) {
                    // just update my media
                    connection.media = arrayOf(API_MediaItem(media = API_Media(imgPath)))
                    // set on local
                    DataRepository.updateConnectionInDBBlocking(connection)
                }
            }

        }
        return null
    }

    // possibly network operations
    override fun isNeededOnlineWork(): Boolean {
        // if sending this to the server
        // the server should have this comment, so
        // this is the mutable thing to check
        return DataRepository.hasConnectionWithId(
                if (idLocal < 0) idLocal else idServer
        )
    }

    /**
     * Upload waits for a positive server id and is skipped while the comment exists only locally.
     */
    override fun canCompleteOnlineWork(): Boolean = (idServer ?: 0) > 0

    @Throws(FileNotFoundException::class)
    override fun doOnlineWork() {
        Timber.d("do online (attach media) ${idServer}")
        idServer?.let {
            DataRepository.attachMediaToContactBlocking(
                    it,
                    File(offlineOperation?.photoPath)
            )
        }
    }
}
