package com.welrinix.cards.ui.views

/**
 * One option of MyToggleView: the button text and what a click on it does.
 */
class ToggleOption(
    val text: String,
    val onClick: () -> Unit
)
