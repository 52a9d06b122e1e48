/*
 * Sets isMyCard on every incoming card, then clears the stored own cards through the cards DAO.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DB

object MyCardsClearMine : (Array<API_Card>) -> Unit {

    override fun invoke(array: Array<API_Card>) {

        for (x in array) {
            x.isMyCard = true
        }

        DB.cardsDAO().deleteAllMy()

    }

}
