/*
 * OK-button handler for the camera-permission alert; its body is empty.
 */
package com.welrinix.cards.ui.screens.cards.main

import android.content.DialogInterface

object CheckScanPermissionsOkClick : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
    }
}
