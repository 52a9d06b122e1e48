/*
 * Backs the screen shown when the user has no cards: it loads the user's cards into LiveData,
 * decides whether tapping add shows a login prompt or the add action, and runs social login
 * through three networks. Activity results go to every network; the first successful login fetches
 * that network's profile, stores it in DataRepository as a prefill card, reloads the cards and
 * then sets loading to wasLoggedIn. Subscriptions are added to obs.
 */
package com.welrinix.cards.ui.screens.cards.main.nocards

import android.content.Intent
import android.content.pm.PackageManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.social.FacebookNetwork
import com.welrinix.cards.data.social.GoogleNetwork
import com.welrinix.cards.data.social.LinkedinNetwork
import com.welrinix.cards.data.social.SocialNetwork
import com.welrinix.cards.utils.Analytics

import io.reactivex.rxkotlin.plusAssign

import timber.log.Timber

class NoCardsViewModel : BaseViewModel() {
    internal var wasLoggedIn = false

    /**
     * Each success callback stores its own network in selectedNetwork before loginSuccessful, so
     * the profile is fetched from the network that logged in.
     */
    private val facebook: FacebookNetwork by lazy { FacebookNetwork(
        { selectedNetwork = facebook; loginSuccessful() },
        this::loginError
    ) }
    private val google: GoogleNetwork by lazy { GoogleNetwork(
        { selectedNetwork = google; loginSuccessful() },
        this::loginError
    ) }
    private val linkedin: LinkedinNetwork by lazy { LinkedinNetwork(
        { selectedNetwork = linkedin; loginSuccessful() },
        this::loginError
    ) }

    /**
     * Building this array reads all three lazy delegates, so every network is created along with
     * the view model.
     */
    private val socialNetworks
            = arrayOf<SocialNetwork>(facebook, google, linkedin)

    val userCardsCount = LiveRequest<Int>(obs)
    val showLoginAction = LiveTrigger()
    val showAddAction = LiveTrigger()
    val cards : LiveData<Array<API_Card>> = MutableLiveData()

    val clonedCard = LiveRequest<API_Card>(obs)

    /**
     * Runs before loading and selectedNetwork below are initialized; updateCards only touches
     * cards and obs.
     */
    init {
        updateCards()
    }


    val loading = LiveRequest<Boolean>(obs)
    private var selectedNetwork : SocialNetwork? = null

    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            // An unknown package makes getPackageInfo throw NameNotFoundException, which maps to
            // false.
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    fun onActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        for (network in socialNetworks)
            network.onActivityResult(activity, requestCode, resultCode, data)
    }

    private fun loginError(message: String?) {
        // A null message is dropped, so loading gets no error.
        if (message != null)
            loading.errorCustom(message)
    }

    private var askedProfileInfo = false
    private fun loginSuccessful() {
        Analytics.logEvent(Analytics.Category.Login, Analytics.Action.Logged_in)
        // The flag is set right after the request, not in its callback, and never reset, so only
        // the first success fetches a profile; analytics still logs every success.
        if (askedProfileInfo) return
        Timber.w("Asking for profile info...")
        selectedNetwork?.getProfileInfo { card ->
            Timber.w("GOT PROFILE INFO: $card")
            DataRepository.askedPrefillWithSocialOnce = false
            DataRepository.forcePrefillWithSocial = true
            DataRepository.prefilledCard = card
            obs += DataRepository.getMyCards({
                loading.set(wasLoggedIn)
            }, true)
                .subscribe({}, DataRepository.error)
        }
        askedProfileInfo = true
    }


    fun viewReady() {
        // Logging out of all networks makes each login on this screen start without a session.
        for (network in socialNetworks)
            network.logout()
    }

    fun updateCards(action : (Array<API_Card>) ->Unit = {}) {
        obs += DataRepository.getMyCards({

        })
            .subscribe({
                cards.mutableSet(it)
                // action sees the same array just posted to cards.
                action(it)
            }, DataRepository.error)
    }

    fun update() {
        userCardsCount.set(DataRepository.getMyCardsCount())
    }

    fun addClicked() {
        // The login prompt appears at most once while loginActionInvokedOnce stays true; after
        // that, even a logged-out user gets the add action.
        if ( !DataRepository.isLoggedIn() && !DataRepository.loginActionInvokedOnce ) {
            DataRepository.loginActionInvokedOnce = true
            showLoginAction()
        }else{
            showAddAction()
        }
    }

    fun cloneCard(card : API_Card) {
        clonedCard.run(DataRepository.createCard(card , {}))
    }
}
