/*
 * A zero-argument callback whose invocation performs no work at all.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object StartRefreshingCallback : Function0<Unit> {
  override fun invoke() {
  }
}
