/*
 * Maps each character to itself, unchanged, as a one-argument function.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object CharIdentity : Function1<Char, Char> {
  override fun invoke(char: Char) = char
}
