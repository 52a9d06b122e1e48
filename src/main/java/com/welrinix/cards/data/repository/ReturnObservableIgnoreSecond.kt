/*
 * Ignores any value, null included, exactly as ReturnObservableIgnoreFirst does.
 */
package com.welrinix.cards.data.repository

object ReturnObservableIgnoreSecond : (Any?) -> Unit {

    override fun invoke(o: Any?) {
    }

}
