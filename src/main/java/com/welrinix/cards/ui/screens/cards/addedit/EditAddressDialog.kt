/*
 * Turns the supplied Anko alert builder into an address-entry dialog whose body is the view passed
 * in by the caller.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.content.DialogInterface
import android.view.View
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

internal class EditAddressDialog(private val fragment: Fragment, private val view: View) : Function1<AlertBuilder<DialogInterface>, Unit> {
	override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.apply {
            setTitleResource(R.string.auto_enterAddressTitle)
            customView = view
            // OK hands both the edited view and the dialog to the fragment to save and close;
            // cancel saves nothing.
            positiveButton(R.string.auto_ok) { fragment.saveAndCloseDialog(view, it) }
            negativeButton(R.string.auto_cancel) { /* do nothing */ }
        }
    }
}
