/*
 * Cancel handler for the auto-save sync dialog; the handler takes no action.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface

internal object SyncContactCancelListener : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {

    }
}
