/*
 * Block for Anko's async context that, when invoked, inserts the event given at construction
 * through the events DAO.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DB

import org.jetbrains.anko.AnkoAsyncContext

internal class StoreEventTask(val event: API_Event) : (AnkoAsyncContext<DataRepository>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<DataRepository>) {
        DB.eventsDAO().insertOne(event)
    }

}
