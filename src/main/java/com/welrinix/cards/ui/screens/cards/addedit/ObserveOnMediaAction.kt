package com.welrinix.cards.ui.screens.cards.addedit

import com.welrinix.cards.data.models.API_MediaItem

/**
 * The media delete button's action from observeOnMedia: asks to delete the shown media item and
 * then removes it through RemoveMediaAction.
 */
internal class ObserveOnMediaAction(val fragment: Fragment, val item: API_MediaItem) : Function0<Unit> {
    override fun invoke() {
        fragment.askDeleteMediaDialog(RemoveMediaAction(this))
    }
}
