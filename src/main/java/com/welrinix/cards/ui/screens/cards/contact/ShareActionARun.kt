/*
 * Follow-up step that opens shareDialog with the current connection's data, or null if not loaded.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class ShareActionARun(
    private val action: ShareActionA
) : () -> Unit {

    override fun invoke() {
        action.fragment.shareDialog(
            action.fragment.viewModel.connection.value?.data)
    }
}
