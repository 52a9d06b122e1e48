/*
 * Prepares freshly fetched connections before they are stored. For each one it copies the
 * myWasOnceOpened value from the cached connection with the same id and saves its embedded contact
 * card. The cached list is read once, then each connection is matched against it by id. Until the
 * preference flag is set, connections with no cached copy are marked as opened, and the flag is
 * set once at least one such connection is seen.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DB
import com.welrinix.cards.data.room.DB_MainThread

object ConnectionsFirstOpenSaver:(Array<API_Connection>)->Unit {
    override fun invoke(connections: Array<API_Connection>) {
        val wasSet = App.prefs.getBoolean(DataRepository.PREF_KEY_WAS_SET_OPENED_FIRST_TIME,false)
        // The cache is read before any connection is changed, so the matching below compares
        // against the stored state as it was before this call.
        val cachedConnections = DB_MainThread.connectionsDAO().getAll().blockingGet()
        var onceOpenedFlag = false
        connections.forEach { connection->
            val contact = connection.contact
            val cachedConnection = cachedConnections.firstOrNull { it.id == connection.id }

            // Until the flag is stored, connections not yet cached count as already opened
            if(!wasSet && cachedConnection == null){
                connection.myWasOnceOpened = true
                onceOpenedFlag = true
            } else connection.myWasOnceOpened = cachedConnection?.myWasOnceOpened ?: false

            // Own cards are never overwritten by a connection's contact
            contact?.let {
                connection.contact_id = it.id
                val card = DB_MainThread.cardsDAO().get(it.id).blockingGet()
                if(card?.isMyCard != true) DB.cardsDAO().insertOne(it)
            }
        }
        // Example: on a first run with an empty cache, every connection becomes opened and the
        // flag is saved. Later calls then take the else branch. commit() writes synchronously,
        // before the method returns.
        if(!wasSet && onceOpenedFlag) App.prefs.edit().putBoolean(DataRepository.PREF_KEY_WAS_SET_OPENED_FIRST_TIME,true).commit()
    }
}
