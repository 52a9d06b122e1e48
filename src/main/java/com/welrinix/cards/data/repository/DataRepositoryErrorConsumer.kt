/*
 * Sends every error to DataRepository.error first, then to errorAction as well.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

class DataRepositoryErrorConsumer(private val errorAction:(Throwable)->Unit):Consumer<Throwable> {
    override fun accept(t: Throwable) {
        DataRepository.error(t)
        // Skipped when errorAction is DataRepository.error itself, so that handler does not run
        // twice for one error.
        if(errorAction != DataRepository.error) errorAction(t)
    }
}
