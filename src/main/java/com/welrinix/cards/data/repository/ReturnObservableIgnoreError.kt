/*
 * Function object that accepts any Throwable and drops it silently.
 */
package com.welrinix.cards.data.repository

object ReturnObservableIgnoreError : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
    }

}
