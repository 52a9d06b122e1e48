/*
 * Sets up an alert builder with the camera-permission message and an OK button whose handler is
 * empty.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.content.DialogInterface
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

object ScanBusinessCardAlert :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.messageResource = R.string.deprecated_message_need_camera_permission
        builder
                .positiveButton(R.string.auto_ok) {
                }
        // The dialog is not cancelable, so back presses and outside taps leave it open until OK is
        // pressed.
        builder.isCancelable = false
    }
}
