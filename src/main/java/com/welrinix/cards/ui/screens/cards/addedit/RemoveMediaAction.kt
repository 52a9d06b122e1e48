/*
 * Asks the view model to remove the media item held by the enclosing ObserveOnMediaAction.
 */
package com.welrinix.cards.ui.screens.cards.addedit

internal class RemoveMediaAction(private val outer: ObserveOnMediaAction) : Function0<Unit> {
	override fun invoke() {
        outer.fragment.viewModel.needRemoveMedia(outer.item.id);
    }
}
