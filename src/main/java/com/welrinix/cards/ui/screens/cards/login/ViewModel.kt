/*
 * Runs the login screen. tryLoggingIn stores the chosen login type and registers the device, and
 * only then dispatches that type. Email, phone and skip become one-shot navigation events, while
 * Facebook, Google and LinkedIn start a delayed social login. The three networks report back
 * through loginSuccessful and loginError, which update loading. The first success fetches profile
 * info and the user's cards before firing loggedInAction. selectedNetwork and askedProfileInfo are
 * shared between the delayed login start and the success callback.
 */
package com.welrinix.cards.ui.screens.cards.login

import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseFragment
import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.social.FacebookNetwork
import com.welrinix.cards.data.social.GoogleNetwork
import com.welrinix.cards.data.social.LinkedinNetwork
import com.welrinix.cards.data.social.SocialNetwork
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.ui.views.dialogs.PrivacyPolicyDialogFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import timber.log.Timber
import java.util.concurrent.TimeUnit

class ViewModel : BaseViewModel() {

    private val facebook: SocialNetwork =
        FacebookNetwork(::loginSuccessful, ::loginError)
    private val google: SocialNetwork =
        GoogleNetwork(::loginSuccessful, ::loginError)
    private val linkedin: SocialNetwork =
        LinkedinNetwork(::loginSuccessful, ::loginError)

    private val socialNetworks: Array<SocialNetwork> =
        arrayOf(facebook, google, linkedin)

    /**
     * Set in the delayed subscriber right after the network's login starts, and read by
     * loginSuccessful to ask that same network for profile info.
     */
    private var selectedNetwork: SocialNetwork? = null
    /**
     * Makes the profile and cards step in loginSuccessful run at most once for this ViewModel,
     * since nothing resets it to false.
     */
    private var askedProfileInfo = false

    val loggedInAction = LiveTrigger()
    val askedForPrivacyPolicyAction = LiveTrigger()
    val navigateAction = MutableLiveData<String?>()
    val loading = LiveRequest<Boolean>(obs)

    // Emits the destination and then clears it so it is handled only once
    private fun navigateTo(location: String) {
        navigateAction.value = location
        navigateAction.value = null
    }

    /**
     * Waits 500 ms on a timer, then starts the network's login on the main thread. The
     * subscription goes into obs so it is disposed with the ViewModel. With showProgress false,
     * loading is not moved to progress.
     */
    private fun login(network: SocialNetwork, fragment: BaseFragment<*>, showProgress: Boolean = true) {
        if (showProgress) loading.progress()
        obs += Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                network.login(fragment)
                selectedNetwork = network
            }
    }


    fun loginFacebook(fragment: BaseFragment<*>) {
        login(facebook, fragment)
    }

    fun loginGoogle(fragment: BaseFragment<*>) {
        // Any existing Google session is logged out first, and login starts only inside the logout
        // callback.
        google.logout {
            login(google, fragment)
        }
    }

    fun loginLinkedin(fragment: BaseFragment<*>) {
        // Progress is shown only when the LinkedIn app is found on the device.
        login(
            linkedin,
            fragment,
            isPackageInstalled("com.linkedin.android", App.context.packageManager)
        )
    }

    private fun loginEmail() {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.login_email_action)
        navigateTo("Email")
    }

    private fun loginPhone() {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.login_phone_action)
        navigateTo("Phone")
    }

    private fun loginSkip() {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.login_skipped)
        navigateTo("Skip")
    }

    /**
     * Always returns true because the real login runs later, asynchronously, after device
     * registration.
     */
    fun tryLoggingIn(fragment: BaseFragment<*>, loginType: String): Boolean {
        DataRepository.setLoginType(loginType)
        executePendingLogInType(fragment)
        return true
    }

    private fun executePendingLogInType(fragment: BaseFragment<*>) {
        // Dispatch waits for device registration to emit, and the empty error handler means a
        // failed registration starts no login. loginType is read at emission time, so a null or
        // unmatched value does nothing.
        obs += DeviceTokenManager.registerOrUpdateDevice(App.context)
            .subscribe({
                DataRepository.loginType?.let {
                    when (it) {
                        "Skip" -> loginSkip()
                        "Email" -> loginEmail()
                        "Phone" -> loginPhone()
                        "Facebook" -> loginFacebook(fragment)
                        "LinkedIn" -> loginLinkedin(fragment)
                        "Google" -> loginGoogle(fragment)
                    }
                }
            }, {

            })
    }

    /**
     * A lookup that throws NameNotFoundException means the package is not installed, and any other
     * outcome counts as installed.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun onActivityResult(
        activity: BaseActivity,
        fragment: BaseFragment<*>,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Request code 0 is the privacy policy agreement screen
        if (requestCode == PrivacyPolicyDialogFragment.REQUEST) {
            onPrivacyPolicyAgreementResult(fragment, resultCode)
        }
        // Every network gets every result, including the privacy policy one, and each decides
        // whether it should act on it.
        socialNetworks.forEach {
            it.onActivityResult(
                activity,
                requestCode,
                resultCode,
                data
            )
        }
    }

    private fun onPrivacyPolicyAgreementResult(fragment: BaseFragment<*>, resultCode: Int) {
        // Result code 42 means the user agreed to the privacy policy
        if (resultCode == PrivacyPolicyDialogFragment.RESULT_SUCCESS) {
            // The agreement is stored before the pending login type is dispatched again, so the
            // login resumes on the stored choice.
            DataRepository.hasAgreedToPrivacyPolicy = true
            executePendingLogInType(fragment)
        }
    }

    /**
     * A null message returns loading to idle instead of showing an error, for example when no
     * message is available.
     */
    private fun loginError(message: String?) {
        if (message != null) {
            loading.errorCustom(message)
        } else {
            loading.idle()
        }
    }

    private fun loginSuccessful() {
        // The logged_in event is sent on every success, even repeated ones, but the steps after
        // the guard run only once.
        Analytics.logEventFirebase(
            Analytics.FirebaseEventName.logged_in,
            bundleOf("login_type" to DataRepository.loginType)
        )
        if (askedProfileInfo) return
        Timber.w("Asking for profile info...")
        selectedNetwork?.getProfileInfo {
            Timber.w("GOT PROFILE INFO: $it")
            DataRepository.prefilledCard = it
            // The callback passes whether the card list is empty to loading. loggedInAction fires
            // when the request emits, and failures go to DataRepository.error.
            obs += DataRepository.getMyCards({
                loading.set(it.isEmpty())
            }, true)
                .subscribe({
                    loggedInAction()
                }, DataRepository.error)
        }
        askedProfileInfo = true
    }

    fun viewReady() {
        // Logs out all three networks so that any login started from this screen begins without an
        // earlier session.
        socialNetworks.forEach { it.logout() }
    }

}
