package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

object LoginStatusObservableSetter : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        // Same as LoginStatusSetter: assigns loggedIn first, then emits it to listeners.
        DataRepository.loggedIn = t
        DataRepository.loginStateChangedSubject.onNext(DataRepository.loggedIn) // let the listeners know the login changed
    }
}
