/*
 * Picks the first card of the array, and first() throws NoSuchElementException when the array is
 * empty.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card
import io.reactivex.functions.Function

object OrganizerFirst : Function<Array<API_Card>, API_Card> {

    override fun apply(it: Array<API_Card>): API_Card {
        return it.first()
    }

}
