/*
 * Delete button handler that calls delete on the view model of the fragment that built the dialog.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface

internal class DeleteConfirmListener(
    private val dialogBuilder: DeleteDialogBuilder
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        dialogBuilder.fragment.viewModel.delete()
    }
}
