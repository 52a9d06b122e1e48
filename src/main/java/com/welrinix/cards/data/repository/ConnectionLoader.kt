/*
 * Fills one connection's display fields from the database: the contact is looked up by contact_id,
 * and siteTitle comes from the event whose id is siteId.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DB

object ConnectionLoader:(API_Connection)->Unit {
    override fun invoke(connection: API_Connection){
        connection.contact = DB.cardsDAO().get(connection.contact_id).blockingGet()
        // With no siteId, siteTitle is left as it was. With a siteId but no matching event, it
        // becomes null.
        connection.siteId?.let {
            val event = DB.eventsDAO().get(it).blockingGet()
            connection.siteTitle = event?.title
        }
    }
}
