/*
 * For each pair it receives, sets the follow state for the constructor's id to false through
 * DataRepository, whatever the pair holds.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

class UnfollowOrganizerConsumer<T>(val id: Int) : Consumer<Pair<Int, Boolean>> {
    override fun accept(t: Pair<Int, Boolean>) {
        DataRepository.setFollowInDB(id, false)
    }
}
