/*
 * For each pair it receives, calls clearSubscribed on the events DAO for the constructor's id,
 * whatever the pair holds.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.room.DB

import io.reactivex.functions.Consumer

class UnfollowEventConsumer<T>(private val id: Int) : Consumer<Pair<Int, Boolean>> {
    override fun accept(t: Pair<Int, Boolean>) {
        DB.eventsDAO().clearSubscribed(id)
    }
}
