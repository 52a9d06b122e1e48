/*
 * When run, logs a logout analytics event and wipes local tables and preferences. It then marks
 * the user logged out, notifies listeners and clears the device token manager.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.utils.Analytics

import io.reactivex.functions.Action

object LogoutAction : Action {
    override fun run() {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.logged_out)
        DB_MainThread.clearAllTables()
        DataRepository.clearAllPrefs()
        // Emitted after the wipe, so anything reading cards in response sees the emptied tables.
        DataRepository.refreshCardsFromDB.onNext(true)
        // Set before the emit, so listeners that read loggedIn also see false.
        DataRepository.loggedIn = false
        DataRepository.loginStateChangedSubject.onNext(DataRepository.loggedIn)

        DeviceTokenManager.clear()
    }

}
