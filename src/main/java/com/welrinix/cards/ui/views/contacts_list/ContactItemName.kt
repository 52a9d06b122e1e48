/*
 * Returns a contact item's display text from its name-or-company-name accessor.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object ContactItemName : Function1<ContactItem, String> {
  override fun invoke(pair: ContactItem): String {
    return pair.nameOrCompanyName()
  }
}
