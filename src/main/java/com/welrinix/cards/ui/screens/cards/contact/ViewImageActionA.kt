/*
 * Passes a full-image view step to testNoteChangedAndDoAfter as its follow-up.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class ViewImageActionA(
    val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        fragment.testNoteChangedAndDoAfter(
            ViewImageActionARun(this))
    }
}
