/*
 * Turns each query text event from a search view into its current query as a String.
 */
package com.welrinix.cards.ui.views.contacts_list

import com.jakewharton.rxbinding2.widget.SearchViewQueryTextEvent
import io.reactivex.functions.Function

internal object SearchQueryTextMapper : Function<SearchViewQueryTextEvent, String> {
  override fun apply(e: SearchViewQueryTextEvent) = e.queryText().toString()
}
