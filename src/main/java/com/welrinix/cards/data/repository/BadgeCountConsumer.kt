/*
 * Records each emitted contacts badge count in DataRepository.contactsBadgeCount, then passes the
 * same count to the wrapped action.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

class BadgeCountConsumer(private val action:(Int)->Unit):Consumer<Int> {
    override fun accept(t: Int) {
        DataRepository.contactsBadgeCount = t
        action(t)
    }
}
