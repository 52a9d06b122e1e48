/*
 * Fills an Anko alert asking to enable auto-saving of contacts, holding the fragment and
 * connection that SyncContactConfirmListener reads when OK is tapped; the Cancel handler does
 * nothing.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import org.jetbrains.anko.AlertBuilder

internal class SyncContactDialogBuilder(
    val fragment: Fragment,
    val connection: API_Connection
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.titleResource = R.string.auto_enabledAutoSaveAction
        builder.messageResource = R.string.auto_autoSaveContactsRequestText
        // Passing this lets the listener reach both fields without their being copied into it.
        builder.positiveButton(R.string.auto_ok, SyncContactConfirmListener(this))
        builder.negativeButton(R.string.auto_cancel, SyncContactCancelListener)
    }
}
