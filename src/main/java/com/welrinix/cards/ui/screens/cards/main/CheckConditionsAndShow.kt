/*
 * Decides whether to prompt the user to log in, logging each input, and calls the injected
 * ShowLoginDialog only when every condition holds.
 */
package com.welrinix.cards.ui.screens.cards.main

import com.welrinix.cards.App
import com.welrinix.cards.data.repository.DataRepository

import timber.log.Timber

class CheckConditionsAndShow(private val showLoginDialog: ShowLoginDialog) : Function0<Unit> {
    override fun invoke() {
        val isFirst = App.launchCount == 1
        val loggedIn = DataRepository.isLoggedIn()
        val hasCards = DataRepository.getMyCardsCount() > 0

        Timber.w("TEST LOGIN DIALOG: isFirst[$isFirst], isLoggedIn[$loggedIn], hasCards[$hasCards], isLoginDialogShown[${Fragment.isLoginDialogShown}], launchCount[${App.launchCount}]")

        // Prompts only a logged-out user who has at least one card, past the first launch, when
        // neither shown flag is set.
        if (!loggedIn && hasCards && !isFirst && !Fragment.isLoginDialogShown && !App.isLoginPopupShownOnce) {
            showLoginDialog()
        }
    }
}
