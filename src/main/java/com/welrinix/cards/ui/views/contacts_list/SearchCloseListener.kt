/*
 * When the search view closes, logs a search-stopped event and a timed search-failed event, then
 * returns false so the view's default close handling still runs.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.widget.SearchView
import com.welrinix.cards.utils.Analytics

internal object SearchCloseListener : SearchView.OnCloseListener {
  override fun onClose(): Boolean {
    // search was opened and now is closed
    Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_search_stopped)

    Analytics.yieldTimingFirebase(Analytics.FirebaseEventName.contact_search_failed)
    Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_search_failed, isTiming = true)
    return false
  }
}
