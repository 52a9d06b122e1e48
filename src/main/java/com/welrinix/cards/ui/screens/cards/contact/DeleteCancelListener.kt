/*
 * Cancel button handler for the delete dialog; the handler does nothing.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface

internal object DeleteCancelListener : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {

    }
}
