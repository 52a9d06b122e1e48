/*
 * Callback for any value, including null, that does nothing.
 */
package com.welrinix.cards.data.repository

object SetReturnObservableNoOp : (Any?) -> Unit {
    override fun invoke(p1: Any?) {

    }

}
