/*
 * Builds the alert explaining that contacts permission is needed, with a single OK button.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.content.DialogInterface
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

internal object PhoneBookPermissionBuilder : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.messageResource = R.string.deprecated_message_need_contacts_permission
        builder.positiveButton(R.string.auto_ok, PhoneBookOkListener)
        // Not cancelable, so a back press or outside tap won't dismiss it and only OK closes it.
        builder.isCancelable = false
    }
}
