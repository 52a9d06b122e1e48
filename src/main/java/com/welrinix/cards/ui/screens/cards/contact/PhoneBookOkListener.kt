/*
 * OK handler for the contacts permission notice; the handler itself does nothing.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface

internal object PhoneBookOkListener : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {

    }
}
