/*
 * Keeps the settings screen's state as LiveData seeded from DataRepository when the view model is
 * created. Setters write to the repository first and then update the matching LiveData, so
 * observers see what was stored. Logout runs through a LiveRequest that the fragment observes.
 */
package com.welrinix.cards.ui.screens.cards.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.welrinix.base.BaseViewModel
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.repository.DataRepository

import kotlin.Pair
import kotlin.Unit

class ViewModel : BaseViewModel() {

    /**
     * Built on the base class's obs container, so its subscriptions are held there.
     */
    val logoutProcess = LiveRequest<Unit>(obs)

    /**
     * Declared as read-only LiveData for observers; mutableSet writes to them from inside this
     * class.
     */
    val eventsMode: LiveData<Boolean> = MutableLiveData<Boolean>()
    val codeMode: LiveData<Boolean> = MutableLiveData<Boolean>()
    val loggedIn: LiveData<Boolean> = MutableLiveData<Boolean>()

    init {
        eventsMode.mutableSet(DataRepository.isEventsMode)
        codeMode.mutableSet(DataRepository.isCodeMode)
        loggedIn.mutableSet(DataRepository.isLoggedIn())
    }

    fun logout() {
        logoutProcess.run(DataRepository.logout())
    }

    /**
     * Staying logged in keeps the offline queue, so pending changes are still sent.
     */
    fun cancelLogOut() {
    }

    fun setEventsMode(set: Boolean) {
        DataRepository.isEventsMode = set
        eventsMode.mutableSet(set)
    }

    fun setCodeMode(set: Boolean) {
        DataRepository.isCodeMode = set
        codeMode.mutableSet(set)
    }

    fun setRecognitionLanguages(list: List<Pair<String,Boolean>>) {
        // Each language is stored on its own, and then the server is updated once after all of
        // them, so two pairs cause two stores and one update.
        list.forEach { (language, check) -> DataRepository.setRecognitionLanguageChecked(language, check) }
        DataRepository.updateRecognitionServer()
    }

    fun getRecognitionLanguagesAsPairs(): List<Pair<String, Boolean>> {
        return DataRepository.getRecognitionLanguagesAsPairs()
    }
}
