/*
 * For each item, runs the pre-insert hook first and the insert second, so the insert sees any
 * changes the hook made.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

class SetReturnObservableConsumer<T>(val doBeforeInsert:(T) -> Unit, val daoInsert: (T) -> Unit):Consumer<T> {
    override fun accept(t: T) {
        doBeforeInsert.invoke(t)
        daoInsert.invoke(t)
    }
}
