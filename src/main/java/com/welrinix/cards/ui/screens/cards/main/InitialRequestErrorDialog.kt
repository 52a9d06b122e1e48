/*
 * Builds a non-cancelable error alert that shows a caller-supplied message resource and lets the
 * user either retry or leave.
 */
package com.welrinix.cards.ui.screens.cards.main

import android.content.DialogInterface

import com.welrinix.cards.R

import org.jetbrains.anko.AlertBuilder

class InitialRequestErrorDialog(private val fragment: Fragment, private val errorMessage: Int) :
    Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder
            .apply {
                titleResource = R.string.auto_errorTitle
                messageResource = errorMessage
                isCancelable = false

                // Retry calls the view model's onResume again, repeating its resume work.
                positiveButton(R.string.auto_serviceUnavailableAppError) {
                    fragment.viewModel.onResume()
                }

                // Exit finishes the host activity instead of leaving the user on a screen with no
                // data.
                negativeButton(R.string.deprecated_exit) {
                    fragment.activity.finish()
                }
            }
    }
}
