/*
 * Maps Rx stream errors onto three ranked exceptions. error1 turns any failure into E1. error2
 * keeps an E1 and turns anything else into E2. error3 keeps E1 or E2 and turns the rest into E3.
 * When the transformers are stacked, the innermost stage that failed decides the message that is
 * reported.
 */
package com.welrinix.cards.data.repository

import io.reactivex.ObservableTransformer
import io.reactivex.exceptions.CompositeException

object DeferredException {
    class Timeout : Exception("Timeout")
    class E1(msg: String, id: Int? = null) : Exception(msg)
    class E2(msg: String, id: Int? = null) : Exception(msg)
    class E3(msg: String, id: Int? = null) : Exception(msg)

    fun <T> error1(errorMessage: String) : ObservableTransformer<T, T> = ObservableTransformer {
        it.onErrorReturn { e ->
            throw E1(errorMessage)
        }
    }
    fun <T> error2(errorMessage: String) : ObservableTransformer<T, T> = ObservableTransformer {
        it.onErrorReturn { exception ->
            val originalException = last(exception)
            throw if (originalException is E1) originalException else (E2(errorMessage))
        }
    }
    fun <T> error3(errorMessage: String) : ObservableTransformer<T, T> = ObservableTransformer {
        it.onErrorReturn { exception ->
            val originalException = last(exception)
            throw if (originalException is E1 || originalException is E2) originalException else (E3(errorMessage))
        }
    }

    /**
     * Throwing inside onErrorReturn makes RxJava emit a CompositeException of the original error
     * and the thrown one. Taking the last inner exception recovers the mapped one; for example,
     * [IOException, E2] yields E2, which error3 passes through.
     */
    fun last(originalException: Throwable) = if (originalException is CompositeException)
        originalException.exceptions.last() else originalException
}
