/*
 * Holds the contact screen state: the loaded connection, its introducer, an organizer contact
 * opened from an event, the title resource, and the delete and note update requests. viewReady
 * must be called with the fragment arguments first, because updateData and getConnectionId find
 * nothing before that. updateData loads either a connection or an organizer. A loaded connection
 * passes through gotConnection, which fetches its introducer and saves it marked as opened.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_ACTION_SHOW_EVENT_CONTACT
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_TITLE
import com.welrinix.base.BaseViewModel
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob
import com.welrinix.cards.utils.Analytics
import io.reactivex.rxkotlin.plusAssign

class ViewModel : BaseViewModel() {

    /** Assign during [ViewModel.viewReady] */
    private var arguments: Bundle? = null

    /**
     * delete and updateNote read this value's data and return without doing anything while it is
     * null.
     */
    val connection: LiveRequest<API_Connection> = LiveRequest(obs)

    val introducedBy: LiveData<API_Connection?> = MutableLiveData()

    val contactDeletedAction: LiveRequest<Unit> = LiveRequest(obs)

    // from event
    val contactFromEvent: LiveRequest<API_Card> = LiveRequest(obs)

    val title: LiveData<Int> = MutableLiveData()

    val notesUpdate: LiveRequest<API_Connection> = LiveRequest(obs)

    init {
        // null means no introducer, so observers get a value before any load.
        introducedBy.mutableSet(null)
    }

    fun viewReady(arguments: Bundle?) {
        this.arguments = arguments
    }

    private fun gotConnection(connection: API_Connection) {
        if (connection.introducedById != null) {
            // Only a connection with introducedById triggers a second lookup. Otherwise
            // introducedBy is reset, so no stale introducer remains from an earlier connection.
            obs += DataRepository.getConnection(connection.introducedById!!, { introducedBy.mutableSet(it) })
                .subscribe({}, DataRepository.error)
        } else {
            introducedBy.mutableSet(null)
        }

        // The flag is written back to the database right away, so it persists.
        connection.myWasOnceOpened = true
        DataRepository.updateConnectionInDBBlocking(connection)
    }

    fun delete() {
        val id = connection.value?.data?.id ?: return

        contactDeletedAction.run(
            DataRepository.deleteConnections(listOf(id)) {
                // The count is 1 because exactly one id is passed.
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_deleted, bundleOf("count" to 1L))
            }
        )
    }

    fun updateNote(note: String) {

        val existing = connection.value?.data ?: return
        // This changes the loaded object in place, so connection's current value already carries
        // the new note before the update finishes.
        existing.description = note

        notesUpdate.runDeferredPossible(
            DataRepository.updateContact(existing) {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_note_updated)
            }
        ) {
            DeferredJob.updateNotes(existing)
        }
    }
    
    fun getConnectionId(): Int? {
        arguments?.run {
            // The containsKey check matters because getInt returns 0 for a missing key, which
            // would look like a real id.
            if (containsKey(ARG_CONNECTION_ID)) {
                return getInt(ARG_CONNECTION_ID)
            }
        }
        return null
    }

    /** Loads the connection or the organizer contact named by the arguments. */
    fun updateData() {
        // Before viewReady this returns without loading anything.
        val arguments = arguments ?: return
        when {
            // The connection id is checked first, so it wins when both keys are present.
            arguments.containsKey(ARG_CONNECTION_ID) -> {
                val id = arguments.getInt(ARG_CONNECTION_ID)
                // This fragment displays both connections and organizer contacts.
                // Update title here.
                title.mutableSet(R.string.auto_contactDetailsTitle)
                connection.run(DataRepository.getConnection(id, {
                    gotConnection(it)
                }))
            }
            arguments.containsKey(ARG_CARD_ID) -> {
                assert(arguments.containsKey(ARG_ACTION_SHOW_EVENT_CONTACT))

                val id = arguments.getInt(ARG_CARD_ID)

                // This fragment displays both connections and organizer contacts.
                // Update title here.
                val titleRes = arguments.getInt(ARG_TITLE)
                title.mutableSet(titleRes)

                // The organizer goes into contactFromEvent, not connection, so gotConnection and
                // the introducer lookup do not run.
                contactFromEvent.run(
                    DataRepository.getOrganizer(id, {})
                )
            }
        }
    }
    
}
