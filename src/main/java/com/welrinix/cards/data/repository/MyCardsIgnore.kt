/*
 * Function object that accepts an array of cards and does nothing.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card

object MyCardsIgnore : (Array<API_Card>) -> Unit {

    override fun invoke(it: Array<API_Card>) {
    }

}
