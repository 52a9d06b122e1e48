/*
 * An empty callback; calling invoke does nothing and returns Unit.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object EndRefreshingCallback : Function0<Unit> {
  override fun invoke() {
  }
}
