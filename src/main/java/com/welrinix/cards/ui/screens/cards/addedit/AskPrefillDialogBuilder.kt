/*
 * Fills in a given Anko alert builder with a yes/no question about prefilling the card form from
 * profile data.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.content.DialogInterface
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

internal class AskPrefillDialogBuilder(private val fragment: Fragment) : Function1<AlertBuilder<DialogInterface>, Unit> {
	override fun invoke(p1: AlertBuilder<DialogInterface>) {
        p1.apply {
            setMessageResource(R.string.deprecated_message_ask_prefill_with_profile_data)
            // Yes asks the fragment's view model to prefill; no leaves the form untouched.
            positiveButton(R.string.deprecated_yes) { fragment.viewModel.prefillWithProfile() }
            negativeButton(R.string.deprecated_no) { /* do nothing */ }
        }
    }
}
