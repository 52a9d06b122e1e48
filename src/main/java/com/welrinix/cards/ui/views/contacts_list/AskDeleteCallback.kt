/*
 * Invoking this zero-argument callback has no effect and returns Unit.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object AskDeleteCallback : Function0<Unit> {
  override fun invoke() {
  }
}
