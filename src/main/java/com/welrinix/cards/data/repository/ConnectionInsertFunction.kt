/*
 * Wraps a DAO_API_Connection as a function that inserts one API_Connection per call.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DAO_API_Connection

class ConnectionInsertFunction(private val dao: DAO_API_Connection):(API_Connection)->Unit {
    override fun invoke(connection: API_Connection) {
        dao.insertOne(connection)
    }
}
