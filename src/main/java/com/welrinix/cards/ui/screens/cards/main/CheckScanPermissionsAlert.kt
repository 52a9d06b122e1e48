/*
 * Fills an Anko alert builder with the camera-permission message and a single OK button handled by
 * CheckScanPermissionsOkClick.
 */
package com.welrinix.cards.ui.screens.cards.main

import android.content.DialogInterface

import com.welrinix.cards.R

import org.jetbrains.anko.AlertBuilder

object CheckScanPermissionsAlert : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.apply {
            messageResource = R.string.deprecated_message_need_camera_permission
            positiveButton(R.string.auto_ok, CheckScanPermissionsOkClick)
            // Not cancelable, so the OK button is the only way to close the alert.
            isCancelable = false
        }
    }
}
