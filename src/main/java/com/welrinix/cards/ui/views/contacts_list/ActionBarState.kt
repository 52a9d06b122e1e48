/*
 * Two action bar modes: initial, and selection mode.
 */
package com.welrinix.cards.ui.views.contacts_list

enum class ActionBarState {
    INITIAL,

    SELECTION_MODE
}
