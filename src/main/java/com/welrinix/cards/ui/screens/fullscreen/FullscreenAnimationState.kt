/*
 * Animation phases; StartActivity stores ENTER in DataRepository for animated entries.
 */
package com.welrinix.cards.ui.screens.fullscreen

enum class FullscreenAnimationState {
	IDLE, ENTER, FULLSCREEN_PAGER, EXIT
}
