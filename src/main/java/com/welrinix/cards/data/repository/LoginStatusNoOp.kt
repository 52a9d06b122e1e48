/*
 * Boolean callback that does nothing, for callers that must pass one.
 */
package com.welrinix.cards.data.repository

object LoginStatusNoOp : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
    }
}
