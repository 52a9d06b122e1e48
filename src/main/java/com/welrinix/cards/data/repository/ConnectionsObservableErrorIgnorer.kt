/*
 * Discards any error it receives. Nothing is logged, rethrown or passed on.
 */
package com.welrinix.cards.data.repository

object ConnectionsObservableErrorIgnorer:(Throwable)->Unit {
    override fun invoke(error: Throwable) {

    }
}
