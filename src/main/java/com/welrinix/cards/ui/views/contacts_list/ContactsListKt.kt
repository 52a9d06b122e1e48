package com.welrinix.cards.ui.views.contacts_list

/**
 * Stays null unless a debug contact count is wanted.
 */
val DEBUG_N_CONTACTS: Int? = null //for example, 100
