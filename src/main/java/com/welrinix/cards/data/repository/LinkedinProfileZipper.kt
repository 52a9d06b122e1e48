/*
 * Combines two strings into a Pair, first argument first, for places where RxJava expects a
 * BiFunction.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.BiFunction

class LinkedinProfileZipper<T1, T2, R> : BiFunction<String, String, Pair<String, String>> {
    override fun apply(t1: String, t2: String): Pair<String, String> {
        return Pair(t1, t2)
    }
}
