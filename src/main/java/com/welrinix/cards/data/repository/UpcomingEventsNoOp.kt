/*
 * Callback for an events array that does nothing with the array it receives.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Event

object UpcomingEventsNoOp : (Array<API_Event>) -> Unit {
    override fun invoke(p1: Array<API_Event>) {
    }
}
