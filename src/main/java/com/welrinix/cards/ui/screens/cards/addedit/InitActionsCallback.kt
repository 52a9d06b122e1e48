/*
 * A no-argument callback whose invocation has no effect.
 */
package com.welrinix.cards.ui.screens.cards.addedit

private object InitActionsCallback : Function0<Unit> {
	override fun invoke() {
        // do nothing
    }
}
