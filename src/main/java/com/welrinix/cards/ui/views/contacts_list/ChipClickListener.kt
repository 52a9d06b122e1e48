/*
 * Toggles which card is selected in a shared reference when a chip is clicked, then has the
 * updater repaint the chips from that reference.
 */
package com.welrinix.cards.ui.views.contacts_list

import com.welrinix.cards.data.models.API_Card
import kotlin.jvm.internal.Ref

internal class ChipClickListener(
    private val card: API_Card,
    private val list: ContactsList,
    private val selectedId: Ref.ObjectRef<Int?>,
    private val updateChipsSelection: ChipsSelectionUpdater,
    private val chips: ArrayList<android.view.View>,
    private val view: android.view.View
) :
    android.view.View.OnClickListener {
    override fun onClick(clicked: android.view.View?) {
        // toggle selection of the clicked card
        if (selectedId.element == null || selectedId.element != card.id) {
            selectedId.element = card.id
        } else {
            // Clicking the already selected card clears the selection, so no chip stays
            // highlighted.
            selectedId.element = null
        }
        // This must run after the reference changes so the chips show the new selection.
        updateChipsSelection()
    }
}
