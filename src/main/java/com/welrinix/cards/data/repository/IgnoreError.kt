/*
 * Error consumer that takes any Throwable and does nothing with it.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

object IgnoreError : Consumer<Throwable> {
    override fun accept(p1: Throwable) {
    }

}
