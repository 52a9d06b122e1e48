/*
 * Repaints a list of chip views so that only the chip whose tagged card matches the shared
 * selected id gets the selected background, and every other chip gets the unselected one.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.View
import android.widget.TextView
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.backgroundResource

internal class ChipsSelectionUpdater(
    private val chips: ArrayList<View>,
    private val selectedId: Ref.ObjectRef<Int?>
) :
    Function0<Unit> {
    override fun invoke() {
        chips.forEach {
            // Each chip's tag must hold an API_Card, because any other tag makes this cast throw.
            val card = it.tag as API_Card
            // A null selection takes this branch for every chip, so none is highlighted.
            if (selectedId.element == null || selectedId.element != card.id) {
                // remove from selection
                it.findViewById<TextView>(R.id.label).apply {
                    backgroundResource = R.drawable.rd_chip_bg_unselected_avatar
                }
            } else {
                // add to selection
                it.findViewById<TextView>(R.id.label).apply {
                    backgroundResource = R.drawable.rd_chip_bg_selected_avatar_dark
                }
            }
        }
    }
}
