/*
 * Backs an add/edit event screen. viewReady loads the user's cards and, when the arguments carry
 * an event id, that event; gotEvent then fills in its organizer and logo state. updateImagePath
 * and deleteImage track the logo path or URL and whether it changed. save sets the organizer, logo
 * and published flag, creates or updates depending on eventId, then chains uploadLogo. Results
 * reach the screen through the LiveRequest fields.
 */
package com.welrinix.cards.ui.screens.events.addedit

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.welrinix.base.ARG_ACTION_CLONE
import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseViewModel
import com.welrinix.base.isValidUrl
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_SimpleEvent
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.images.Images

import io.reactivex.Observable

import java.io.File

class ViewModel : BaseViewModel() {

    val saving = LiveRequest<API_Event>(obs)
    val deleting = LiveRequest<Unit>(obs)
    val event = LiveRequest<API_Event>(obs)
    val cards = LiveRequest<Array<API_Card>>(obs)
    var eventLogoPresented: LiveData<Boolean> = MutableLiveData()
    val organizerId: LiveData<Int?> = MutableLiveData()

    private var selectedOrganizerId: Int? = null
    private var imagePathOrUrlForUpdate: String? = null
    private var wasImageChanged = false
    var eventId: Int? = null

    fun save(data: API_SimpleEvent) {
        // Throws if cardSelected has not been called first.
        data.organizerId = selectedOrganizerId!!
        data.logo = imagePathOrUrlForUpdate
        data.published = true

        if (eventId != null) {
            data.id = eventId!!
            // flatMap starts the logo upload only after the server returns the saved event, so
            // uploadLogo has its id.
            saving.run(DataRepository.updateUserEvent(data).flatMap { uploadLogo(it) })

        } else {
            saving.run(DataRepository.createUserEvent(data).flatMap { uploadLogo(it) })
        }
    }

    private fun uploadLogo(event: API_Event): Observable<API_Event> {

        //if the image was not changed
        if (!wasImageChanged) {
            return Observable.just(event)
        }

        //if image is a shared link
        if (imagePathOrUrlForUpdate != null && imagePathOrUrlForUpdate!!.isValidUrl()) {
            // A URL is first downloaded to a file and then uploaded. map emits the saved event in
            // place of the upload's own result.
            return Images.saveUrlToFile(imagePathOrUrlForUpdate!!)
                .flatMap { file -> DataRepository.updateEventLogo(event.id, file) {} }
                .map { event }

        }
        //otherwise it is a local file path
        return DataRepository.updateEventLogo(event.id, File(imagePathOrUrlForUpdate)) {}.map { event }

    }

    //loads the cards and, if the arguments hold an event id, the event
    fun viewReady(arguments: Bundle?): Boolean {

        cards.run(DataRepository.getMyCards({}))

        //check see if arguments is valid

        if (arguments == null || !arguments.containsKey(ARG_EVENT_ID)) {
            return false
        }

        eventId = arguments.getInt(ARG_EVENT_ID)

        // The id is read before the clone check clears eventId, so a clone still loads the source
        // event to prefill the screen.
        event.run(DataRepository.getEventObservable(eventId!!, ::gotEvent, true))

        //check if is clone
        if (arguments.containsKey(ARG_ACTION_CLONE)) {
            // With eventId null, save creates a new event instead of updating this one.
            eventId = null
        }

        return true
    }

    fun imageSelected(): Boolean {
        return imagePathOrUrlForUpdate != null
    }

    private fun gotEvent(event: API_Event) {
        organizerId.mutableSet(event.organizerId)
        // An existing logo is the server's path: wasImageChanged is cleared, so saving alone does
        // not upload it again.
        imagePathOrUrlForUpdate = event.logo
        wasImageChanged = false
        eventLogoPresented.mutableSet(event.logo != null)
    }

    fun cardSelected(card: API_Card) {
        selectedOrganizerId = card.id
    }

    fun deleteImage() {
        imagePathOrUrlForUpdate = null
        // Clearing the flag makes uploadLogo skip the upload; save still sends the null logo in
        // the event data.
        wasImageChanged = false
        eventLogoPresented.mutableSet(false)
    }

    fun updateImagePath(path: String) {
        imagePathOrUrlForUpdate = path
        wasImageChanged = true
        eventLogoPresented.mutableSet(true)
    }

    fun deleteEvent() {
        // Uses the loaded event's id rather than eventId, and throws if no event has been loaded.
        deleting.run(DataRepository.deleteUserEvent(event.value?.data?.id!!))

    }

}
