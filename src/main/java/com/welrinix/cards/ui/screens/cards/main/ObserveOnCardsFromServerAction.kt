/*
 * A no-argument action whose invoke body is empty, so calling it has no effect.
 */
package com.welrinix.cards.ui.screens.cards.main

object ObserveOnCardsFromServerAction : Function0<Unit> {
    override fun invoke() {
    }
}
