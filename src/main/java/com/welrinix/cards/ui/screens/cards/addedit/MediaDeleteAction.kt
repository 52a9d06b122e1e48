/*
 * A zero-argument callable that asks the fragment to confirm deleting its media item when invoked.
 * It wraps itself in the confirm object, so the item travels along with it.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import com.welrinix.cards.data.models.API_MediaItem

internal class MediaDeleteAction(
    val fragment: Fragment,
    val item: API_MediaItem,
) : () -> Unit {

    override fun invoke() {
        fragment.askDeleteMediaDialog(
            MediaDeleteConfirm(this)
        )
    }
}
