/*
 * Same as ShareActionA but schedules ShareActionBRun as the follow-up step.
 */
package com.welrinix.cards.ui.screens.cards.contact

internal class ShareActionB(
    val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        fragment.testNoteChangedAndDoAfter(
            ShareActionBRun(this))
    }
}
