/*
 * A no-argument callback whose invoke body is empty, so it does nothing.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object ScanNewContactCallback: Function0<Unit> {
  override fun invoke() {
  }
}
