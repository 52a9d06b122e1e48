/*
 * Handles a tap on a letter shortcut. It looks up the group for that symbol in the groups adapter,
 * scrolls the recycler view to the position just before it, and closes the shortcut dialog if one
 * exists.
 */
package com.welrinix.cards.ui.views.contacts_list

import androidx.recyclerview.widget.RecyclerView
import com.welrinix.cards.R
import timber.log.Timber

internal class ShortcutNameClick(
    private val holder: ContactsList.ShortcutNameVH,
    private val item: ContactsList.ShortcutNameItem
) :
    Function0<Unit> {
    override fun invoke() {
        val pos = holder.contactsList.groupsAdapter.positionOfGroupWithChar(item.symbol)
        Timber.d("pos == $pos")
        val rv = holder.contactsList.findViewById<RecyclerView>(R.id.recycler_view)
        holder.contactsList.run { rv.smoothScrollToPositionFirst(pos - 1) }

      holder.contactsList.alertDialog?.dismiss()
    }
}
