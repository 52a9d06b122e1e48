/*
 * An empty zero-argument callback; each invocation returns without doing anything.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object AskExportCallback : Function0<Unit> {
  override fun invoke() {
  }
}
