/*
 * When run, sets the contacts badge count to zero and then calls the callback.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Action

class ResetBadgeCountAction(private val action: () -> Unit) : Action {
    override fun run() {
        DataRepository.contactsBadgeCount = 0
        action.invoke()
    }

}
