/*
 * When run, calls DataRepository.updateLoginStatus with a callback that ignores its Boolean.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Action

object LoginBySocialNetworkAction : Action {
    override fun run() {
        DataRepository.updateLoginStatus(LoginStatusNoOp)
    }
}
