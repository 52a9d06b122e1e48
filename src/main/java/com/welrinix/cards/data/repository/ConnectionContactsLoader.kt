/*
 * Fills in each connection's contact by looking up its contact_id in the cards table. Each lookup
 * blocks until it returns, and any contact the connection already held is replaced.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DB

object ConnectionContactsLoader:(Array<API_Connection>)->Unit {
    override fun invoke(connections: Array<API_Connection>){
        connections.forEach {connection->
            connection.contact = DB.cardsDAO().get(connection.contact_id).blockingGet()
        }
    }
}
