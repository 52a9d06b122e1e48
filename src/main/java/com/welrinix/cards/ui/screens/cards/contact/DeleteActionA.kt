/*
 * Passes a delete step to the fragment's testNoteChangedAndDoAfter as its follow-up.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class DeleteActionA(
    val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        fragment.testNoteChangedAndDoAfter(
            DeleteActionARun(this))
    }
}
