/*
 * RxJava Consumer that fills each connection's contact with the card the cards DAO stores under
 * its contact_id.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.room.DB_MainThread
import io.reactivex.functions.Consumer

object ConnectionsOfflineObservableBlockingConsumer : Consumer<Array<API_Connection>> {

    override fun accept(connections: Array<API_Connection>) {

        for (connection in connections) {
            // blockingGet holds the calling thread for each lookup, one connection at a time.
            connection.contact = DB_MainThread.cardsDAO().get(connection.contact_id).blockingGet()
        }

    }

}
