/*
 * Follow-up step of DeleteActionA; it calls the owning fragment's askDelete.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class DeleteActionARun(
    private val action: DeleteActionA
) : () -> Unit {

    override fun invoke() {
        action.fragment.askDelete()
    }
}
