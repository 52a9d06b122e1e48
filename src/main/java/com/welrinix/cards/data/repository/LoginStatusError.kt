package com.welrinix.cards.data.repository

import io.reactivex.functions.Consumer

object LoginStatusError : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // On failure the unchanged login flag is still re-emitted before the error is reported.
        DataRepository.loginStateChangedSubject.onNext(DataRepository.loggedIn) // let the listeners know the login changed
        DataRepository.error(error)
    }
}
