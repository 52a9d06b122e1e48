/*
 * Passes a share step to the fragment's testNoteChangedAndDoAfter as its follow-up.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class ShareActionA(
    val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        fragment.testNoteChangedAndDoAfter(
            ShareActionARun(this))
    }
}
