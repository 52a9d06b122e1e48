/*
 * Writes each contact passed in through the connection DAO given at construction, using its
 * insertOne method.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DAO_API_Connection

class UpdateContact(private val dao: DAO_API_Connection) : (API_Connection) -> Unit {
    override fun invoke(contact: API_Connection) {
        dao.insertOne(contact)
    }

}
