/*
 * An empty no-argument action; each call returns immediately without effect.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object SwipeRefreshAction2 : Function0<Unit> {
  override fun invoke() {
  }
}
