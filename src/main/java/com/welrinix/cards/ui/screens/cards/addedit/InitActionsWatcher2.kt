/*
 * Adds an after-text-changed handler to an Anko text watcher, wiping error messages from the name
 * and company fields.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import com.welrinix.cards.R
import com.welrinix.cards.ui.views.EditableField
import org.jetbrains.anko.sdk27.coroutines.__TextWatcher

private class InitActionsWatcher2(private val fragment: Fragment) : Function1<__TextWatcher, Unit> {
	override fun invoke(p1: __TextWatcher) {
        p1.afterTextChanged {
            // Each lookup uses ?. so an absent field is simply ignored.
            fragment.requireView().findViewById<EditableField>(R.id.name)?.setError(null)
            fragment.requireView().findViewById<EditableField>(R.id.company)?.setError(null)
        }
    }
}
