package com.welrinix.cards.ui.views.contacts_list

/**
 * Repaints the sorting chips of the filters sheet from the current sort option (see SortChipsUpdater).
 */
internal typealias ShowFiltersUpdateSorting = () -> Unit
