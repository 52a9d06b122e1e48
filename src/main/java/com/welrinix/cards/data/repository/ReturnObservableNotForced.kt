/*
 * RxJava Predicate that passes every item when force is false and none when it is true.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Predicate

class ReturnObservableNotForced(val force: Boolean) : Predicate<Any?> {

    override fun test(o: Any): Boolean {
        return !force
    }

}
