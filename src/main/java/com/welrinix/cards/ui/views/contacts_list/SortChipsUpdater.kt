/*
 * Repaints three sort chips so that only the one picked by the shared sorting value looks
 * selected, where name, date and tag are indexes 0, 1 and 2.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.View
import com.welrinix.cards.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.backgroundResource

internal class SortChipsUpdater(private val sortByName:View, private val sortByDate:View, private val sortByTag:View, private val sortingBy: Ref.IntRef) :
    Function0<Unit> {
    override fun invoke() {
        val arr = arrayOf(sortByName,sortByDate,sortByTag)
        arr.forEach {
            // remove from selection
            it.findViewById<android.widget.TextView>(R.id.label).apply {
                backgroundResource = R.drawable.rd_chip_bg_unselected_avatar
            }
        }

        // The index must be 0, 1 or 2, because any other value throws when indexing the array.
        arr[sortingBy.element].findViewById<android.widget.TextView>(R.id.label).apply {
            backgroundResource = R.drawable.rd_chip_bg_selected_avatar_dark
        }
    }
}
