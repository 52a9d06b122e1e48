package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

object LoginStatusSetter : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        // Assigned before emitting, so subscribers reading loggedIn see the new value.
        DataRepository.loggedIn = t
        DataRepository.loginStateChangedSubject.onNext(DataRepository.loggedIn) // let the listeners know the login changed
    }
}
