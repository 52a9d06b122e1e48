/*
 * Function that receives a connections array and does nothing with it.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Connection

object ConnectionsObservableNoop:(Array<API_Connection>)->Unit {
    override fun invoke(connections: Array<API_Connection>) {}
}
