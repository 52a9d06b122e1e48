package com.welrinix.cards.ui.screens.cards.contact

/** Action bar callback that opens the share dialog for the connection. */
internal class ShareAction(private val fragment: Fragment): () -> Unit {

    override fun invoke() {
        // Opens the dialog through the note check; the data may be null.
        fragment.testNoteChangedAndDoAfter {
            fragment.shareDialog(fragment.viewModel.connection.value?.data)
        }
    }
}
