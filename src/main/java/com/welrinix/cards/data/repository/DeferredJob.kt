/*
 * Provides static entry points that wrap each data change in an offline task and post it to
 * OfflineQueue. The changes covered are creating a connection, editing a card or notes, uploading
 * or deleting a photo, attaching media, recognising a business card and connecting through a card.
 * The first three return what postTask returns and the rest return nothing. Calls with a null id,
 * path or file queue nothing; only connectTo logs that case.
 */
package com.welrinix.cards.data.repository

import androidx.lifecycle.LifecycleOwner

import com.welrinix.base.isValidPhone
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.offline.OfflineQueue
import com.welrinix.cards.data.offline.tasks.OfflineTaskAddPhoto
import com.welrinix.cards.data.offline.tasks.OfflineTaskAttachMedia
import com.welrinix.cards.data.offline.tasks.OfflineTaskBusinessCardRecognition
import com.welrinix.cards.data.offline.tasks.OfflineTaskConnectBy
import com.welrinix.cards.data.offline.tasks.OfflineTaskCreateManual
import com.welrinix.cards.data.offline.tasks.OfflineTaskDeletePhoto
import com.welrinix.cards.data.offline.tasks.OfflineTaskEdit
import com.welrinix.cards.data.offline.tasks.OfflineTaskEditNotes
import com.welrinix.cards.utils.parseName

import java.io.File

import timber.log.Timber

class DeferredJob {
    companion object {
        /**
         * The optional lifecycle owner is passed straight to postTask; in this class, only this
         * entry point supplies one.
         */
        fun createConnection(connection: API_Connection, lo: LifecycleOwner? = null): API_Connection? {
            return OfflineQueue.postTask(OfflineTaskCreateManual(connection), lo)
        }

        /**
         * The card is wrapped in a fresh connection, and OfflineTaskEdit later stamps it with this
         * id before saving it.
         */
        fun updateCard(id: Int, card: API_Card): API_Connection? {
            return OfflineQueue.postTask(OfflineTaskEdit(id, API_Connection(contact = card)))
        }

        fun updateNotes(connection: API_Connection): API_Connection? {
            return OfflineQueue.postTask(OfflineTaskEditNotes(connection))
        }
        /**
         * Both cardId and the path must be non-null, or nothing is queued; pushToBeginOfQueue is
         * forwarded unchanged to postTask.
         */
        fun uploadPhoto(cardId: Int?, imagePathOrUrlForUpdate: String?, pushToBeginOfQueue: Boolean = false) {
            if (cardId != null && imagePathOrUrlForUpdate != null) {
                Timber.d("Upload photo to card id: $cardId and path: $imagePathOrUrlForUpdate")
                OfflineQueue.postTask(OfflineTaskAddPhoto(cardId, imagePathOrUrlForUpdate), pushToBeginOfQueue = pushToBeginOfQueue)
            }
        }

        fun deletePhoto(cardId: Int?) {
            cardId ?: return
            Timber.d("Delete photo for card id: $cardId")
            OfflineQueue.postTask(OfflineTaskDeletePhoto(cardId))
        }



        fun attachMedia(connectionId: Int?, file: File?) {
            if (connectionId != null && file != null) {
                Timber.d("Attach media $connectionId and path ${file.absolutePath}")
                OfflineQueue.postTask(OfflineTaskAttachMedia(connectionId, file))
            }
        }

        fun recognizeBusinessCard(connectionId: Int?, file: File?) {
            if (connectionId != null && file != null) {
                Timber.d("BC Recognition of connection id: $connectionId and file path: ${file.absolutePath}")
                OfflineQueue.postTask(OfflineTaskBusinessCardRecognition(connectionId, file))
            }
        }

        fun connectTo(viaCardId: Int?, name: String, info: String) {
            // After this elvis check, viaCardId is smart-cast to a non-null Int for the task
            // below.
            viaCardId
                    ?: run {
                            Timber.e("NULL for id")
                        return
                    }
            // If info passes isValidPhone, it becomes one Work phone with no e-mail. Otherwise it
            // becomes the e-mail and the phones array is empty.
            var isNotPhone = !info.isValidPhone()
            Timber.d("connectTo: $name with $info")
            with(API_Connection()) {
                val cardName = parseName(name)
                contact = API_Card(
                        firstName = cardName.firstName,
                        lastName = cardName.lastName,
                        middleName = cardName.middleName,
                        salutation = cardName.salutation,
                        nameSuffix = cardName.nameSuffix,
                        phones = if (isNotPhone) emptyArray() else arrayOf(API_Phone(type = "Work", number = info)),
                        eMail = if (isNotPhone) info else null
                )
                // The raw info is posted alongside the built connection, so the task keeps the
                // text exactly as entered as well as its parsed form.
                OfflineQueue.postTask(OfflineTaskConnectBy(viaCardId, info, this))
            }
        }
    }
}
