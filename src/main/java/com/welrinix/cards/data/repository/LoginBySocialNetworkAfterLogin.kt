/*
 * When run, hands the optional callback, which may be null, to DataRepository.afterLoginAction.
 */
package com.welrinix.cards.data.repository

import io.reactivex.functions.Action

class LoginBySocialNetworkAfterLogin(private val action: (() -> Unit)?) : Action {
    override fun run() {
        DataRepository.afterLoginAction(action)
    }

}
