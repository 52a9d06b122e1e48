/*
 * Fills an Anko alert with the confirmation title, an empty message, a Delete button wired to
 * DeleteConfirmListener and a Cancel button whose handler does nothing.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

internal class DeleteDialogBuilder(
    val fragment: Fragment
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.titleResource = R.string.auto_confirmationTitle
        builder.message = ""
        builder.positiveButton(R.string.auto_delete, DeleteConfirmListener(this))
        builder.negativeButton(R.string.auto_cancel, DeleteCancelListener)
    }
}
