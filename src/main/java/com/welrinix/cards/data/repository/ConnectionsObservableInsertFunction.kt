/*
 * Wraps a DAO_API_Connection as a function that inserts an array of connections with one
 * dao.insert call.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DAO_API_Connection

class ConnectionsObservableInsertFunction(private val dao: DAO_API_Connection):(Array<API_Connection>)->Unit {
    override fun invoke(connections: Array<API_Connection>) {
        dao.insert(connections)
    }
}
