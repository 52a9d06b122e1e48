/*
 * Registers an after-text-changed handler on an Anko text watcher that clears any error shown on
 * the name and company fields.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import com.welrinix.cards.R
import com.welrinix.cards.ui.views.EditableField
import org.jetbrains.anko.sdk27.coroutines.__TextWatcher

private class InitActionsWatcher(private val fragment: Fragment) : Function1<__TextWatcher, Unit> {
	override fun invoke(p1: __TextWatcher) {
        p1.afterTextChanged {
            // The ?. call skips a field that is missing from the current view.
            fragment.requireView().findViewById<EditableField>(R.id.name)?.setError(null)
            fragment.requireView().findViewById<EditableField>(R.id.company)?.setError(null)
        }
    }
}
