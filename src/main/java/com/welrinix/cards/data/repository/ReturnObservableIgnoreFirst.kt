/*
 * Function object that takes any value, null included, and does nothing.
 */
package com.welrinix.cards.data.repository

object ReturnObservableIgnoreFirst : (Any?) -> Unit {

    override fun invoke(o: Any?) {
    }

}
