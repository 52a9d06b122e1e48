package com.welrinix.cards.ui.screens.cards.addedit

/**
 * The confirmed step of MediaDeleteAction: marks the action's media item for removal.
 */
internal class MediaDeleteConfirm(private val outer: MediaDeleteAction) : Function0<Unit> {
    override fun invoke() {
        outer.fragment.viewModel.needRemoveMedia(outer.item.id)
    }
}
