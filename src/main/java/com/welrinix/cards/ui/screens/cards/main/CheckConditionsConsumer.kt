/*
 * Adapts CheckConditionsAndShow to an RxJava Consumer, re-running the check on every emitted tick
 * and ignoring the tick's value.
 */
package com.welrinix.cards.ui.screens.cards.main

import io.reactivex.functions.Consumer

class CheckConditionsConsumer(private val checkConditionsAndShow: CheckConditionsAndShow) : Consumer<Long> {
    override fun accept(tick: Long?) {
        checkConditionsAndShow()
    }
}
