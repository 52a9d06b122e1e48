/*
 * A zero-argument callback that does nothing when invoked and returns Unit.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object ClearSelectionModeCallback : Function0<Unit> {
  override fun invoke() {
  }
}
