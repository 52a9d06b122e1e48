/*
 * Passes a save-to-phone-book step to the fragment's testNoteChangedAndDoAfter as its follow-up.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class SaveToPhoneBookActionA(
    val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        fragment.testNoteChangedAndDoAfter(
            SaveToPhoneBookActionARun(this))
    }
}
