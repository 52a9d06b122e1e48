/*
 * Binds a fixed cardId so each emitted Int reaches the action as the pair (cardId, value).
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

class ConnectionCodeConsumer(private val action:(Int, Int)->Unit, private val cardId:Int):Consumer<Int> {
    override fun accept(t: Int) {
        action(cardId, t)
    }
}
