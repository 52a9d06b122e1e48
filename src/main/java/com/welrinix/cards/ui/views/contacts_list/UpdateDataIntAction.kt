package com.welrinix.cards.ui.views.contacts_list

/**
 * No-op action taking an Int
 */
internal object UpdateDataIntAction: (Int) -> Unit { override fun invoke(p: Int) {}}
