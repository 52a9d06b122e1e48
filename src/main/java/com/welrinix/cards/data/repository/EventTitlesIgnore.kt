/*
 * Function object that accepts an array of events and discards it.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event

object EventTitlesIgnore : (Array<API_Event>) -> Unit {

    override fun invoke(it: Array<API_Event>) {
    }

}
