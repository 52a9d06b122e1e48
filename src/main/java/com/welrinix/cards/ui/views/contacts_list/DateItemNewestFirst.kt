/*
 * Orders shortcut date items newest first by comparing their creation timestamps in swapped order.
 */
package com.welrinix.cards.ui.views.contacts_list

internal class DateItemNewestFirst<T> : Comparator<T> {
  override fun compare(o2: T, o1: T): Int {
    // descending
    return compareValues(
        (o1 as ContactsList.ShortcutDateItem).createdTs,
        (o2 as ContactsList.ShortcutDateItem).createdTs
    )
  }
}
