/*
 * Unit callback that does nothing with the value it receives.
 */
package com.welrinix.cards.data.repository

internal object LogoutUnitHandler : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
    }
}
