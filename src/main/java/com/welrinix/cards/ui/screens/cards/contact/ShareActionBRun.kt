/*
 * Follow-up of ShareActionB; like ShareActionARun, it passes the connection data to shareDialog.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class ShareActionBRun(
    private val action: ShareActionB
) : () -> Unit {

    override fun invoke() {
        action.fragment.shareDialog(
            action.fragment.viewModel.connection.value?.data)
    }
}
