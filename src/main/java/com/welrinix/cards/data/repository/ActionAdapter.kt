/*
 * Wraps a Kotlin lambda as an RxJava Action that calls it each time it is run.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Action

class ActionAdapter(private val function: () -> Unit) : Action {
    override fun run() {
        function.invoke()
    }
}
