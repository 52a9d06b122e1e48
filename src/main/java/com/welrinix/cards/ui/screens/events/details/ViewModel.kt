/*
 * Holds the state for an event details screen and its session details. viewReady loads an event by
 * id from the arguments, and the session methods then look up schedule items inside that loaded
 * event, so they find nothing until the event callback has fired. Check-in, check-out and rating
 * go through DataRepository and update the LiveData fields only in their callbacks. The selected
 * scheduleItem and the ratingInfo array are shared by the check-in and rating lookups.
 */
package com.welrinix.cards.ui.screens.events.details

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.ARG_SCHEDULE_ITEM_ID
import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_RatingInfo
import com.welrinix.cards.data.models.API_ScheduleItem
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.Analytics.Action
import com.welrinix.cards.utils.Analytics.Category

import io.reactivex.rxkotlin.plusAssign

import timber.log.Timber

class ViewModel : BaseViewModel() {
    /**
     * Set before the null check, so resetEventOnce acts at most once even if the event had not
     * loaded then.
     */
    private var wasResetEvent = false
    val event: LiveData<API_Event> = MutableLiveData()
    val organizer: LiveData<API_Card> = MutableLiveData()
    val scheduleItem: LiveData<API_ScheduleItem> = MutableLiveData()
    val checkedIn: LiveData<Boolean> = MutableLiveData()
    val ratingInfo: LiveData<Array<API_RatingInfo>> = MutableLiveData()
    private var currentItemLiked = false
    /**
     * Fired when the organizer request errors, in place of setting organizer.
     */
    val getOrganizerDebugError = LiveTrigger()
    val deleting = LiveRequest<Unit>(obs)

    fun viewReady(arguments: Bundle?) {
        // A null or empty bundle skips loading; a bundle lacking ARG_EVENT_ID still loads, with
        // getInt's default of 0.
        if (arguments != null && arguments.size() > 0) {
            val eventId = arguments.getInt(ARG_EVENT_ID)
            DataRepository.getEvent(eventId, ::gotEvent)
        }
    }

    fun getOrganizer(organizerId: Int?) {
        if (organizerId != null) {
            obs += DataRepository.getOrganizer(organizerId, ::gotOrganizer, false).subscribe({}, { getOrganizerDebugError() })
        } else {
            // A null id still publishes a value, API_Card.none(), so observers are not left
            // waiting.
            organizer.mutableSet(API_Card.none())
        }
    }

    private fun gotEvent(data: API_Event) {
        event.mutableSet(data)
    }

    private fun gotOrganizer(data: API_Card) {
        organizer.mutableSet(data)
    }

    fun sessionDetailsReady(arguments: Bundle?) {
        if (arguments != null && arguments.containsKey(ARG_SCHEDULE_ITEM_ID)) {
            val scheduleItemId = arguments.getInt(ARG_SCHEDULE_ITEM_ID)
            // Flattens every day's schedule and matches by id; a null event gives null here, which
            // ends in the error log.
            val item = event.value?.eventDays?.flatMap { it.schedule.asList() }?.find { it.id == scheduleItemId }
            if (item != null) {
                scheduleItem.mutableSet(item)
                // Comes from the rating info, so it stays false until updateRatingInfo has
                // delivered an entry for this item.
                checkedIn.mutableSet(getCurrentRatingItem()?.checkedIn ?: false)
            } else {
                Timber.e("Schedule item with id==$scheduleItemId not found! Event is null? (${event.value == null})")
            }
        }
    }

    fun checkIn() {
        val id = scheduleItem.value?.id
        assert(id != null)
        DataRepository.checkIn(id!!) { setChecked(true) }
    }

    fun checkOut() {
        val id = scheduleItem.value?.id
        assert(id != null)
        DataRepository.checkOut(id!!) { setChecked(false) }
    }

    private fun setChecked(checked: Boolean) {
        (if (checked) Action.Checked_in else Action.Checked_out).let { Analytics.logEvent(Category.Presentation, it) }

        // The flag is written to the LiveData, the selected item and the matching item in the
        // event's days; re-posting the same event object then tells observers about the in-place
        // change before it is stored.
        checkedIn.mutableSet(checked)
        scheduleItem.value?.checkedIn = checked
        event.value?.eventDays?.forEach { day ->
            day.schedule.forEach {
                if (it.id == scheduleItem.value?.id) it.checkedIn = checked
            }
        }
        event.mutableSet(event.value!!)
        DataRepository.storeEvent(event.value!!)
    }

    fun updateRatingInfo() {
        val eventDays = event.value
        // Days holding items 3, 4 and 7 give ["3", "4", "7"]; with no event the request gets an
        // empty list.
        val itemIds = (eventDays?.eventDays ?: arrayOf()).flatMap { it.schedule.map { it.id } }
        DataRepository.getRatingInfo(itemIds.map { it.toString() }, ::gotRatingInfo)
    }

    private fun gotRatingInfo(data: Array<API_RatingInfo>) {
        ratingInfo.mutableSet(data)
    }

    /**
     * Null when no item is selected or no rating entry has its id.
     */
    private fun getCurrentRatingItem() = ratingInfo.value?.find { it.itemId == scheduleItem.value?.id }

    /**
     * Unlike sessionDetailsReady, this only selects the item and leaves checkedIn as it was.
     */
    fun setScheduleItemForOperation(id: Int) {
        val scheduleItem = event.value?.eventDays?.flatMap { it.schedule.asList() }?.find { it.id == id }
        if (scheduleItem != null) {
            this.scheduleItem.mutableSet(scheduleItem)
        } else {
            Timber.e("Schedule item with id $id not found.")
        }
    }

    fun rate(rating: Float) {
        val rI = getCurrentRatingItem()
        // rI is taken before the request, so the callback edits that entry in place and re-posts
        // the same array to notify observers.
        DataRepository.rateScheduleItem(scheduleItem.value?.id!!, rating) {
            rI?.apply { lastRating = rating }
            ratingInfo.mutableSet(ratingInfo.value!!)
        }
    }

    /**
     * 0f when there is no rating entry for the selected item or it has no last rating.
     */
    fun getCurrentRating() = getCurrentRatingItem()?.lastRating ?: 0f

    fun resetEventOnce() {
        if (wasResetEvent) return
        wasResetEvent = true
        if (event.value != null) {
            event.mutableSet(event.value!!)
        }
    }

    fun deleteEvent() {
        deleting.run(DataRepository.deleteUserEvent(event.value?.id!!))
    }

    /**
     * Reads all own cards synchronously via blockingGet, then checks whether the event's organizer
     * id is among them.
     */
    fun isMyEvent(event: API_Event) = DB_MainThread.cardsDAO().getAllMy()
                                              .blockingGet()
                                              .map { it.id }
                                              .contains(event.organizerId)
}
