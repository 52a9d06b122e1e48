/*
 * Runs the main card pager screen. onResume registers or updates the device token; each token
 * received loads cards, and only the first after a reset also starts login-status, config, events
 * and connections requests. Loaded cards are kept in cardsData and pushed to DataRepository. Page
 * changes then update the fullscreen card, onboarding streams and the bottom-button flag. The
 * LiveRequests and the device subscription all share obs.
 */
package com.welrinix.cards.ui.screens.cards.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Config
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.rules.Rule
import com.welrinix.cards.utils.rules.RuleId
import timber.log.Timber

class ViewModel : BaseViewModel() {

    val cardsFromDB = LiveRequest<Array<API_Card>>(obs)
    val cardsFromServer = LiveRequest<Array<API_Card>>(obs)
    val hideBottomButtonsAction: LiveData<Boolean> = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = MutableLiveData<Boolean>()
    val badgeCount: LiveData<Int> = MutableLiveData<Int>()
    val initialRequestError = LiveTrigger()

    /**
     * Reset in onResume while the device is unregistered, so the one-time requests run again after
     * the next token arrives.
     */
    private var initialRequestsRunOnce = false

    init {

        hideBottomButtonsAction.mutableSet(true)

    }

    /**
     * Does nothing until the device is registered. A user-forced refresh fills cardsFromServer;
     * otherwise cardsFromDB is filled.
     */
    fun refreshCards(forcedByUser:Boolean = false) {
        if (!DeviceTokenManager.isDeviceRegistered()) return
        // Clearing the flag first keeps the isNeedUpdateMyCards check in onDeviceTokenReceived
        // from forcing another server fetch until the flag is set again.
        if (forcedByUser) DataRepository.isNeedUpdateMyCards = false

        (if (forcedByUser) cardsFromServer else cardsFromDB).run(
            DataRepository.getMyCards(::gotCards, forcedByUser)
        )
        // The badge-count request runs under the rule's NOT_MORE_OFTEN_THAN_ONCE_IN_5_MINUTES
        // limit.
        Rule.apply(RuleId.RULE_ID_GET_BADGE_COUNT, {
            DataRepository.getBadgeCount {
                badgeCount.mutableSet(it)
            }

        }, Rule.NOT_MORE_OFTEN_THAN_ONCE_IN_5_MINUTES)
    }

    private var cardsData: Array<API_Card> = emptyArray()

    private fun gotCards(data: Array<API_Card>) {
        cardsData = data
        // Only the first non-empty result picks card 0 for fullscreen; an existing choice is kept.
        if (DataRepository.currentCardForFullscreen == null && data.isNotEmpty())
            DataRepository.currentCardForFullscreen = data[0]
        DataRepository.myCards.onNext(data)
        DataRepository.cachedMyCards = data
    }

    var selectedPage: LiveData<Int> = MutableLiveData<Int>()

    init {
        selectedPage.mutableSet(0)

    }

    private fun updateWithPage() {
        // Uses the server list when it has cards, else the DB list.
        val serverCards = cardsFromServer.value?.data?.isNotEmpty() == true
        val cards = if (serverCards) cardsFromServer else cardsFromDB
        // The pager's last page is the "add new" page, at index size. With 3 cards, pages 0–2
        // compare false and page 3 hides the buttons.
        val countEqualsPagePosition = selectedPage.value == cards.value?.data?.size
        hideBottomButtonsAction.mutableSet(countEqualsPagePosition)


    }

    fun pageSelected(newPage: Int) {
        DataRepository.lastUserCardPositionInPager = newPage
        // cards contains "add new" card at the end
        // but we are TALKING about a customer card
        if (newPage < cardsData.size)
            DataRepository.currentCardForFullscreen = cardsData[newPage]
        DataRepository.myCardsPage.onNext(newPage)
        selectedPage.mutableSet(newPage)
        Analytics.logEventFirebase(Analytics.FirebaseEventName.card_swiped)
        updateWithPage()

        if (newPage == cardsData.size) {
            //we arrived to the "+" button
            DataRepository.onboardingHideWearManyHats.onNext(Unit)
        }

        // With no cards this is -1 and never matches.
        if (newPage == cardsData.size - 1) {
            DataRepository.onboardingCheckConditions.onNext(Unit)
        }
    }

    fun onResume() {
        if (!DeviceTokenManager.isDeviceRegistered()) {
            loading.mutableSet(true)
            initialRequestsRunOnce = false
        }

        // The subscription goes into obs so it is managed with the other requests.
        DeviceTokenManager.registerOrUpdateDevice(App.context)
            .subscribe({ onDeviceTokenReceived(it) }, { onDeviceTokenError(it) })
            .apply {
                obs.add(this)
            }
    }

    private fun onDeviceTokenError(t: Throwable) {
        Timber.e(t)
        initialRequestError()
    }

    private fun onDeviceTokenReceived(deviceToken: String?) {
        if (!initialRequestsRunOnce) {
            // Loading is cleared only once the login status is updated.
            DataRepository.updateLoginStatus {
            loading.mutableSet(false)
            DataRepository.updateUserId()
        }

        // get config
        DataRepository.getConfig(::gotConfig)

        // get my events
        DataRepository.getMyEvents ({
        }, true
        )

            DataRepository.getConnections({}, true)
        initialRequestsRunOnce = true
    }

        // Runs on every token received, not only the first.
        refreshCards(false)

        if (DataRepository.isNeedUpdateMyCards) refreshCards(true)
}

    private fun gotConfig(config: API_Config) {
        DataRepository.currentConfig = config
    }

    val connectionExchange = LiveRequest<API_Connection>(obs)

    val isEventsMode: Boolean get() = DataRepository.isEventsMode
}
