/*
 * Drives a two-step login screen: the user first enters an email address or phone number, then a
 * confirmation code. viewReady must run first to set uiMode from the screen arguments, and
 * continueClicked acts according to that mode. The callback passed to the repository login call
 * moves the mode to the matching code-entry state. Results reach the view through codeConfirmed,
 * and errorInput flags invalid input as it is typed.
 */
package com.welrinix.cards.ui.screens.cards.login.enter_value

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.welrinix.base.ARG_LOGIN_VIA_EMAIL
import com.welrinix.base.ARG_LOGIN_VIA_SMS
import com.welrinix.base.BaseViewModel
import com.welrinix.base.isValidEmail
import com.welrinix.base.isValidPhone
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.repository.DataRepository

class ViewModel : BaseViewModel() {

    enum class UIMode {
        MODE_ENTER_EMAIL, MODE_ENTER_EMAIL_CONFIRMATION_CODE, MODE_ENTER_PHONE, MODE_ENTER_PHONE_CONFIRMATION_CODE;
    }

    val errorInput: LiveData<Boolean> = MutableLiveData<Boolean>()
    val uiMode: LiveData<UIMode> = MutableLiveData<UIMode>()
    /**
     * Emits LoginResult with codeConfirmed false after a login request, or true with card presence
     * after the code is verified.
     */
    val codeConfirmed = LiveRequest<LoginResult>(obs = obs)

    class LoginResult(val codeConfirmed: Boolean, val hasCards: Boolean = false)

    fun continueClicked(value: String) {
        when(uiMode.value) { // What to do when the continue button is clicked, depends on the mode (what is being entered)
            UIMode.MODE_ENTER_EMAIL -> {
                if(value.isValidEmail()) {
                    // The map discards the repository result; the switch to code entry comes only
                    // through gotCodeRequired.
                    codeConfirmed.run(DataRepository.loginByEmail(email = value) { gotCodeRequired(it) }.map { LoginResult(codeConfirmed = false)})
                } else {
                    errorInput.mutableSet(true)
                }
            }
            UIMode.MODE_ENTER_PHONE -> {
                if(value.isValidPhone()) {
                    codeConfirmed.run(DataRepository.loginByPhone(value) { gotCodeRequired(it) }.map { LoginResult(codeConfirmed = false) })
                } else {
                    errorInput.mutableSet(true)
                }
            }
            UIMode.MODE_ENTER_PHONE_CONFIRMATION_CODE,
            UIMode.MODE_ENTER_EMAIL_CONFIRMATION_CODE -> {
                // Code verification chains a login status refresh and then a card fetch; hasCards
                // is true only if the list is non-empty, so two cards give true.
                codeConfirmed.run(DataRepository.sendConfirmationCode(value) {
                }.flatMap { DataRepository.updateLoginStatusObservable() }
                              .flatMap { DataRepository.getMyCards({}, true) }
                              .map { LoginResult(codeConfirmed = true, hasCards = it.isNotEmpty()) })
            }
            else -> TODO()
        }
    }

    /**
     * Only the two entry modes advance; a call in a code mode leaves uiMode unchanged, and the
     * code itself is not used.
     */
    private fun gotCodeRequired(ignored_code: String) {
        when(uiMode.value) {
            UIMode.MODE_ENTER_EMAIL -> uiMode.mutableSet(UIMode.MODE_ENTER_EMAIL_CONFIRMATION_CODE)
            UIMode.MODE_ENTER_PHONE -> uiMode.mutableSet(UIMode.MODE_ENTER_PHONE_CONFIRMATION_CODE)
            else -> { }
        }
    }

    fun contentChanged(content: String) {
        when(uiMode.value) {
            // Checks again on every edit, so the error clears as soon as the input becomes valid.
            UIMode.MODE_ENTER_EMAIL -> errorInput.mutableSet(!content.isValidEmail())
            UIMode.MODE_ENTER_PHONE -> errorInput.mutableSet(!content.isValidPhone())
            else -> { /* Not necessary */  }
        }
    }

    fun viewReady(arguments: Bundle?) {
        // If both flags are set, email wins; with a null bundle or neither flag, uiMode stays
        // unset.
        if(arguments?.getBoolean(ARG_LOGIN_VIA_EMAIL) == true) {
            uiMode.mutableSet(UIMode.MODE_ENTER_EMAIL)
        } else if(arguments?.getBoolean(ARG_LOGIN_VIA_SMS) == true) {
            uiMode.mutableSet(UIMode.MODE_ENTER_PHONE)
        }
    }


}
