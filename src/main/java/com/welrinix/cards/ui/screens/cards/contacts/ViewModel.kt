/*
 * Holds screen state as LiveData that the UI observes, and forwards user actions to
 * DataRepository. Ids from the incoming Bundle mark the target connections. The full connection
 * list from the repository is split into those targets and the other non-manual connections that
 * can be introduced. A tapped connection is loaded into a single-event holder. introduceThem then
 * passes its id, a note and the target ids to the repository, so it depends on selectOrExportReady
 * and connectionSelected having run first. Deletion records the list size so the success callback
 * can log it to analytics.
 */
package com.welrinix.cards.ui.screens.cards.contacts

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_IDS
import com.welrinix.base.BaseViewModel
import com.welrinix.base.SingleLiveEvent
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics
import io.reactivex.rxkotlin.plusAssign

class ViewModel : BaseViewModel() {
    /**
     * Set before each delete request and read by contactsDeleted, so the logged count matches the
     * latest request.
     */
    private var attemptToDeleteNContacts = 0

    val selectedConnection = SingleLiveEvent<API_Connection?>()
    /**
     * Exposed read-only and written internally through mutableSet.
     */
    val operationConnections: LiveData<Array<API_Connection>> = MutableLiveData<Array<API_Connection>>()
    val operationConnectionsForIntroduce: LiveData<Array<API_Connection>> = MutableLiveData<Array<API_Connection>>()
    val introduced = LiveRequest<Unit>(obs)
    val selectionMode: LiveData<Boolean> = MutableLiveData<Boolean>()
    val contactsDeletedAction = LiveRequest<Unit>(obs)
    /**
     * Replaced, not appended to, by selectOrExportReady, and empty until a non-empty Bundle
     * arrives.
     */
    private var connectionIdsForOperation = ArrayList<Int>()

     fun selectOrExportReady(arguments: Bundle?) {
        // A null or empty Bundle keeps the previous ids and skips loading, but a non-empty one
        // must contain ARG_IDS or the !! throws.
        if (arguments != null && arguments.size() > 0) {
            connectionIdsForOperation = arguments.getIntegerArrayList(ARG_IDS)!!
            DataRepository.getConnections(::gotOperationConnections)
        }
    }

    fun connectionSelected(id: Int) {
        obs += DataRepository.getConnection(id, ::gotConnectionSelected)
            .subscribe({}, DataRepository.error)
    }

    private fun gotConnectionSelected(connection: API_Connection) {
        selectedConnection.mutableSet(connection)
    }

    private fun gotOperationConnections(it: Array<API_Connection>) {
        operationConnections.mutableSet(it.filter {
            it.id in connectionIdsForOperation
        }.toTypedArray())
        // Example: target ids [1, 2] and connections 1, 2, 3 (manual) and 4 give targets 1 and 2,
        // and only 4 as a candidate.
        operationConnectionsForIntroduce.mutableSet(it.filter {
            it.connectionType != API_Connection.ConnectionType.MANUAL.id
        }.filter {
            it.id !in connectionIdsForOperation
        }.toTypedArray()
        )
    }

    fun introduceThem(note: String) {
        // Returns silently when nothing is selected, for example after clearSelection.
        val id = selectedConnection.value?.id ?: return
        introduced.run(
            DataRepository.introduce(
                id,
                note,
                connectionIdsForOperation,
                action = {
                })
        )
    }

    fun setSelectionMode(mode: Boolean) {
        selectionMode.mutableSet(mode)
    }

    fun deleteContacts(ids: List<Int>) {
        attemptToDeleteNContacts = ids.size
        contactsDeletedAction.run(
            DataRepository.deleteConnections(
                ids,
                action = ::contactsDeleted
            )
        )
    }

    /**
     * Runs only as the success action of deleteConnections.
     */
    private fun contactsDeleted() {
        Analytics.logEventFirebase(
            Analytics.FirebaseEventName.contact_deleted, bundleOf(
                "count" to attemptToDeleteNContacts.toLong()
            )
        )
    }

    fun clearSelection() {
        selectedConnection.mutableSet(null)
    }

    fun onResume() {
        selectionMode.mutableSet(false)
    }

    fun contactsUpdated() {
        DataRepository.resetBadgeCount {}
    }

}
