/*
 * On OK in the sync dialog, enables sync for the builder's connection, hides the fragment's
 * sync-to-phone control and shows a short toast.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface
import android.widget.Toast
import com.welrinix.cards.R
import com.welrinix.cards.sync.Sync

internal class SyncContactConfirmListener(
    private val dialogBuilder: SyncContactDialogBuilder
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        Sync.enableForConnection(dialogBuilder.connection)
        dialogBuilder.fragment.setSyncToPhoneVisible(false)
        // requireActivity throws if the fragment is no longer attached when the button is tapped.
        val activity = dialogBuilder.fragment.requireActivity()
        Toast.makeText(activity, R.string.deprecated_contact_synchronized, Toast.LENGTH_SHORT)
            .apply { show() }
            .show()
    }
}
