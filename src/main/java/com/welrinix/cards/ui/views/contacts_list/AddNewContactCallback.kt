/*
 * A callback with no arguments whose invoke does nothing when called.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object AddNewContactCallback: Function0<Unit> {
  override fun invoke() {
  }
}
