/*
 * Stores a connection's embedded contact card, if it has one, and points contact_id at that card's
 * id. Sync is notified afterwards in every case, even when there is no contact.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DB
import com.welrinix.cards.sync.Sync

object ConnectionContactSaver:(API_Connection)->Unit {
    override fun invoke(connection: API_Connection){
        connection.contact?.let {
            // Keeps contact_id consistent with the card being saved, so later lookups by
            // contact_id find it.
            connection.contact_id = it.id
            DB.cardsDAO().insertOne(it)
        }
        Sync.notifyConnectionUpdatedOrCreated(connection)
    }
}
