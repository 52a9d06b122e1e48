/*
 * Queues a card image change and applies it in two phases: doOfflineWork writes a local file path
 * into the stored card at once, and doOnlineWork later uploads that file under idServer. The short
 * constructor puts a negative card id into idLocal and a positive one into idServer.
 * isNeededOnlineWork checks that the card still exists, and canCompleteOnlineWork holds the upload
 * back until idServer is positive.
 */
package com.welrinix.cards.data.offline.tasks

import com.welrinix.base.isSmthLikeLocalFilePath
import com.welrinix.base.isValidUrl
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository
import java.io.File
import java.io.FileNotFoundException
import timber.log.Timber

// id from server == CONTACT_ID
// NOT CONNECTION ID
class OfflineTaskAddPhoto(
    taskId: Int,
    offlineOperation: OfflineOperation?,
    idLocal: Int,
    idServer: Int?
) : OfflineTask(taskId, offlineOperation, idLocal, idServer) {

    // can put here Contact ID only
    constructor(cardId: Int, imagePathOrUrlForUpdate: String) : this(
        DataRepository.getNextNegativeId(),
        OfflineOperation(OfflineOperationType.ADD_PHOTO, photoPath = imagePathOrUrlForUpdate),
        if (cardId < 0) cardId else 0,
        if (cardId > 0) cardId else null
    )

    override fun doOfflineWork(): API_Connection? {

        // A null operation or path skips everything; a URL path throws, and a path that looks like
        // neither changes nothing.
        offlineOperation?.photoPath?.let { imgUrl ->

            if (imgUrl.isValidUrl()) {
                // todo must download file
                throw Exception("Not implemented [OfflineTaskAddPhoto from url]")
            } else if (imgUrl.isSmthLikeLocalFilePath()) {
                // just update image

                val id = idServer ?: idLocal
                // idServer wins over idLocal, so cardId 12 reads card 12 and cardId -7 reads card
                // -7; a missing card is left alone.
                val card = DataRepository.getCardByIdBlocking(id)
                if (card != null) {
                    card.image = imgUrl
                    DataRepository.updateCardInDBBlocking(card)
                }

            }

        }

        return null
    }

    // possibly network operations
    override fun isNeededOnlineWork(): Boolean {
        // contact ID
        return DataRepository.hasCardWithId(if (idLocal < 0) idLocal else idServer)

    }

    override fun canCompleteOnlineWork(): Boolean = (idServer ?: 0) > 0

    @Throws(FileNotFoundException::class)
    override fun doOnlineWork() {
        Timber.d("do online (add photo)")
        // это именно CONTACT ID!
        idServer?.let {
            DataRepository.updateCardImageBlocking(
                    it,
                    File(offlineOperation?.photoPath)
            )
        }
    }
}
