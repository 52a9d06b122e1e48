/*
 * Loads the organizer cards and the set of organizer ids the user follows, and sends follow and
 * unfollow requests through one shared request holder. viewReady starts both loads; the followers
 * set starts empty and is replaced once the connections arrive, and only then does the ready flag
 * turn true, so callers can check isFollowersReady before trusting the set.
 */
package com.welrinix.cards.ui.screens.events.followers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.BaseViewModel
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository

class ViewModel : BaseViewModel() {
    val organizers = LiveRequest<Array<API_Card>>(obs)
    val followers: LiveData<Set<Int>> = MutableLiveData()
    val followProcess = LiveRequest<Pair<Int, Boolean>>(obs)
    private var isFollowersReady: Boolean = false

    init {
        followers.mutableSet(setOf())
    }

    private fun setFollowersReady(followersReady: Boolean) {
        isFollowersReady = followersReady
    }

    fun isFollowersReady(): Boolean {
        return isFollowersReady
    }

    fun viewReady() {
        organizers.run(DataRepository.getOrganizers({}))

        DataRepository.getConnections({ connections: Array<API_Connection> ->
            // ids of the organizers the user follows
            val followers = connections
                .filter { it.follow }
                .map { it.contact?.id!! }
                .toSet()

            this.followers.mutableSet(followers)
            isFollowersReady = true

        }, true)
    }

    fun follow(id: Int) {
        // follow and unfollow share followProcess, each tagging its request with the organizer id
        // and a Boolean, false here and true in unfollow.
        followProcess.runWithProgress(
            DataRepository.followOrganizer(id),
            id to false
        )
    }

    fun unfollow(id: Int) {
        followProcess.runWithProgress(
            DataRepository.unfollowOrganizer(id),
            id to true
        )
    }
}
