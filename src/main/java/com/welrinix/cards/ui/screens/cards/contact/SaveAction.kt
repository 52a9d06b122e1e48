package com.welrinix.cards.ui.screens.cards.contact

/** Action bar callback that asks to save the connection to the phone book. */
internal class SaveAction(private val fragment: Fragment) : () -> Unit {

    override fun invoke() {
        // Asks through the note check; the data may be null.
        fragment.testNoteChangedAndDoAfter {
            fragment.askSaveToPhoneBook(fragment.viewModel.connection.value?.data)
        }
    }
}
