/*
 * Function object that accepts one event and does nothing with it.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event

object EventObservableIgnore : (API_Event) -> Unit {

    override fun invoke(it: API_Event) {
    }

}
