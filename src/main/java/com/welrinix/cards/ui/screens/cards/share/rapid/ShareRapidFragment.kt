package com.welrinix.cards.ui.screens.cards.share.rapid

/**
 * Hide/show timing value shared within the rapid share package.
 */
val HIDE_SHOW_DURATION = 200L
