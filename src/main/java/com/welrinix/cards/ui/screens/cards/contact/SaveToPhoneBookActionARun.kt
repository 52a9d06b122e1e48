/*
 * Follow-up step that hands the current connection's data, or null if none is loaded, to
 * askSaveToPhoneBook.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class SaveToPhoneBookActionARun(
    private val action: SaveToPhoneBookActionA
) : () -> Unit {

    override fun invoke() {
        action.fragment.askSaveToPhoneBook(
            action.fragment.viewModel.connection.value?.data)
    }
}
