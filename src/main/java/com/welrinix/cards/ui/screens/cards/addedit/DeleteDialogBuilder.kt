/*
 * Sets up a delete confirmation on the supplied Anko alert builder, with a message, a delete
 * button and a cancel button.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.content.DialogInterface
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

internal class DeleteDialogBuilder(private val fragment: Fragment) : Function1<AlertBuilder<DialogInterface>, Unit> {
	override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.apply {
            setMessageResource(R.string.auto_deleteCardConfirmation)
            // Only the delete button reaches the view model; cancel leaves the card as it is.
            positiveButton(R.string.auto_delete) { fragment.viewModel.deleteCard() }
            negativeButton(R.string.auto_cancel) { /* do nothing */ }
        }
    }
}
