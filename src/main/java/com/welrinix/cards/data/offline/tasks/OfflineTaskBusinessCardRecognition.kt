package com.welrinix.cards.data.offline.tasks

import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.offline.OfflineOperation
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob
import com.welrinix.cards.data.room.DB
import java.io.File
import timber.log.Timber

/**
 * Fills blank fields of a stored card from a recognized photo. Name and email are set only when
 * empty, and phones are only appended.
 */
class OfflineTaskBusinessCardRecognition(
    taskId: Int,
    offlineOperation: OfflineOperation?,
    idLocal: Int,
    idServer: Int?
) : OfflineTask(taskId, offlineOperation, idLocal, idServer) {

    constructor(connectionId: Int, file: File) : this(
            DataRepository.getNextNegativeId(),
            OfflineOperation(OfflineOperationType.BUSINESS_CARD_RECOGNITION, photoPath = file.absolutePath),
            if (connectionId < 0) connectionId else 0,
            if (connectionId > 0) connectionId else null
    )

    /**
     * There is no offline step. Recognition needs the network, so all work happens in
     * doOnlineWork.
     */
    override fun doOfflineWork(): API_Connection? {
        // todo: not implemented at all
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
     * canCompleteOnlineWork is inherited and always true, so this also runs with only a local id.
     */
    override fun doOnlineWork() {
        offlineOperation?.let { taskOperation ->
            val photoFile = File(taskOperation.photoPath)

            // to get recognition, need API
            val recognizedPersonData = DataRepository.recognizeBusinessCardBlocking(photoFile)

            // it must fill only blank fields in the card

            val recognizedCard = BusinessCard.fromResponse(recognizedPersonData, photoFile)

            (if (idLocal < 0) idLocal else idServer)?.let { connectionId ->
                var hasChanged = false

                // Unlike the other tasks, a negative idLocal is preferred over idServer here.
                val androidConnection = DB.connectionsDAO().get(connectionId).blockingGet()

                // If no connection is found, the card lookup falls back to contact id 0.
                val androidCard = DB.cardsDAO().get(androidConnection?.contact_id ?: 0).blockingGet()

                if (androidCard == null) {
                    Timber.e("null API_Card in recognition task (!), contact id: ${androidConnection?.contact_id}")
                } else {
                    // filling from the photo

                    // NAME

                    if (androidCard.name().isEmpty()) {
                        // The whole formatted name goes into firstName. Other name parts keep
                        // their values.
                        androidCard.firstName = recognizedCard.formattedName
                        Timber.w("SET RECOGNIZED - NAME: ${recognizedCard.formattedName}")
                        hasChanged = true

                    }

                    // EMAIL
                    // card has only one email

                    val recognizedEmail = recognizedCard.emails.firstOrNull()
                    // Only the first recognized email is used, because the card holds one email.
                    if (androidCard.eMail.isNullOrEmpty() && recognizedEmail != null) {

                        androidCard.eMail = recognizedEmail
                        Timber.w("SET RECOGNIZED - EMAIL: $recognizedEmail")
                        hasChanged = true

                    }

                    // PHONES
                    if (recognizedCard.phones.isNotEmpty()) {
                        // already some phones may be added
                        // recognizedPhone will be added

                        //  to exclude duplicates
                        val newPhones = ArrayList<API_Phone>()

                        // for each recognized phone
                        // got only NUMBER here

                        for (recognizedPhone in recognizedCard.phones) {
                            // exclude duplicated phones
                            // EXACT number (no formatting)
                            if (!androidCard
                                            .phones
                                            .map { numberPair -> numberPair.number }
                                            .contains(recognizedPhone)
                                    && newPhones.none { newPhone -> newPhone.number == recognizedPhone }
                            ) {
                                // Matching is an exact string compare against the card's existing
                                // numbers and those already added. A number recognized twice is
                                // added once, and differently formatted equal numbers both stay.
                                newPhones.add(
                                        API_Phone(
                                                "Work",
                                                recognizedPhone
                                        )
                                )
                                Timber.w("SET RECOGNIZED - PHONE: $recognizedPhone")
                                hasChanged = true


                            }
                        }

                        // combine distinct phones from
                        // recognized and card

                        val mixedPhones =
                                androidCard.phones.toMutableList().also { list -> list.addAll(newPhones) }
                                        .toTypedArray()
                        // Existing phones keep their order and new ones follow. The card is saved
                        // only if hasChanged is true.
                        androidCard.phones = mixedPhones
                    }


                    if (hasChanged) {
                        Timber.w("contact changed, saving...")
                        // Nothing is written when every field was already filled.
                        DeferredJob.updateCard(androidCard.id, androidCard)
                    }
                }

            }
                    ?: Timber.e("null ID for recognition operation ($idLocal, $idServer)")
        }

        // A null operation is only logged, so the task ends without an error.
        if(offlineOperation == null) {
            Timber.e("null offlineOperation (!)")
        }

    }
}
