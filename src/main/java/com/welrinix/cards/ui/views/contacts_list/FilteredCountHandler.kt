/*
 * Handles a filter result count. It either uses up one pending skip on the list, or it toggles the
 * nothing-found label and passes the count on to the list's listener.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.widget.LinearLayout
import android.widget.TextView
import com.welrinix.base.visible
import com.welrinix.cards.R
import timber.log.Timber

internal class FilteredCountHandler(
    private val adapter: FilterableAdapter,
    private val list: com.welrinix.cards.ui.views.contacts_list.ContactsList
) : Function1<Int, Unit> {

    override fun invoke(filtered: Int) {
        Timber.w("filtered: $filtered, skip: ${list.skipFirstFilter}, type: ${adapter::class.java}")

        // While skips remain, each call only lowers the counter and leaves the labels unchanged.
        if (list.skipFirstFilter > 0) {
            list.skipFirstFilter--

        } else {
            val list_contacts_empty = (filtered == 0)
            val tvNothingFound =
                list.findViewById<TextView>(R.id.nothing_found_label)
            tvNothingFound.visible(list_contacts_empty)
            if (list_contacts_empty) {
                list.findViewById<LinearLayout>(R.id.lay_dont_have_any_contacts).visible(false)
            }
            list.filteredCountUpdate?.invoke(filtered)

        }

        // This also runs on skipped calls and hides the no-contacts view whenever anything
        // matched.
        if (filtered > 0) list.setDontHaveContactsVisibility(false)
    }
}
