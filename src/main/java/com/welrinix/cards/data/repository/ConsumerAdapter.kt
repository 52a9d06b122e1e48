/*
 * Wraps a Kotlin lambda as an RxJava Consumer that forwards each item to it.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

class ConsumerAdapter(private val function: (Any) -> Unit):Consumer<Any>{
    override fun accept(t: Any) {
        function.invoke(t)
    }

}
