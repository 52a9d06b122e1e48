/*
 * Navigates from the contact screen to the organizer's events, passing the organizer id fixed at
 * construction under ARG_ORGANIZER_ID.
 */
package com.welrinix.cards.ui.screens.cards.contact

import androidx.core.os.bundleOf
import com.welrinix.base.ARG_ORGANIZER_ID
import com.welrinix.cards.R

/** Opens the events of the given organizer. */
internal class StyleAsEventContactAction(private val fragment: Fragment, private val organizerId: Int): () -> Unit {

    override fun invoke() {
        fragment.nav.navigate(
            R.id.action_contact_to_organizer_events,
            bundleOf(
                ARG_ORGANIZER_ID to organizerId
            )
        )
    }
}
