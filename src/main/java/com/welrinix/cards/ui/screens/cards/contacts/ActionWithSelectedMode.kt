/*
 * Enumerates four action kinds: share, set tag, export, delete.
 */
package com.welrinix.cards.ui.screens.cards.contacts

enum class ActionWithSelectedMode {
    SHARE, SET_TAG, EXPORT, DELETE
}
