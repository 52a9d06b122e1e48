/*
 * Passes the whole event array to a single insert call on the constructor's DAO.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DAO_API_Event

class MyEventsObservableInsertReference(val dao: DAO_API_Event) : (Array<API_Event>) -> Unit {

    override fun invoke(p1: Array<API_Event>) {
        dao.insert(p1)
    }

}
