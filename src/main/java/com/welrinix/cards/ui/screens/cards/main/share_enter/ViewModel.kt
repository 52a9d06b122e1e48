/*
 * Backs a screen where the user either shows a short-lived connection code for the selected card
 * or types another person's code on a keypad to connect. Codes are cached per card id with an
 * expiry timestamp. A cache miss starts a network request, and its callback gotCode caches the
 * zero-padded code and republishes it if that card is still selected. While no code is available,
 * progress stays true. Typed digits build up in enteringCode until the code length is reached, and
 * then connectByCode is run for the selected card.
 */
package com.welrinix.cards.ui.screens.cards.main.share_enter

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_PAGER_POSITION
import com.welrinix.base.BaseViewModel
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import timber.log.Timber

class ViewModel :
    BaseViewModel() {

    /**
     * Digits typed so far; init sets it to empty, and it is cleared again after each complete
     * code.
     */
    val enteringCode: LiveData<String> = MutableLiveData()
    val connection = LiveRequest<API_Connection>(obs)
    /**
     * Keyed by card id together with expiresTs; an entry is served only while its expiry time in
     * milliseconds is later than the current time.
     */
    private val cachedCodes = hashMapOf<Int, String>()
    val cards = LiveRequest<Array<API_Card>>(obs)
    val sharingCode: LiveData<SharingCode> = MutableLiveData()
    val progress: LiveData<Boolean> = MutableLiveData()
    val pagerPosition: LiveData<Int> = MutableLiveData()
    /**
     * Stays null until cardSelected runs, so refreshes do nothing before a card is chosen.
     */
    private var selectedCardId: Int? = null
    /**
     * In enter mode, selecting a card only records it and fetches no code.
     */
    private var isShareMode = true

    private val expiresTs = hashMapOf<Int, Long>()

    init {
        progress.mutableSet(true)
        setCode("")
    }

    fun viewReady(arguments: Bundle?) {
        // initial load - IF AND ONLY IF user have not downloaded his cards
        if (DataRepository.cachedMyCards == null) {
            cards.run(DataRepository.getMyCards(
                    action = { }))
        }

        arguments?.let {
            if (it.containsKey(ARG_PAGER_POSITION)) {
                val pos = it.getInt(ARG_PAGER_POSITION)
                pagerPosition.mutableSet(pos)
            }
        }
        // Shows again, or requests again, the code for a card that was selected before the view
        // was recreated.
        selectedCardId?.let { refreshCode(it) }
    }

    fun cardSelected(card: API_Card) {
        val selectedCardId = card.id
        this.selectedCardId = card.id

        if (isShareMode) {
            refreshCode(selectedCardId)
        }
    }

    /**
     * Returns the cached connection code for the card, or requests it from the network and returns null.
     */
    private fun getCode(forCardId: Int): String? {

        // show cached code
        if (cachedCodes.containsKey(forCardId) && (expiresTs[forCardId] ?: 0L) > System.currentTimeMillis()) {
            val code = cachedCodes.getValue(forCardId)
            Timber.d("FROM CACHE (contact_id=$forCardId, enteringCode=$code)")
            return code
        } else {
            // request the code from the network
            Timber.d("FROM NETWORK... (contact_id=$forCardId)")
            DataRepository.getConnectionCode(
                cardId = forCardId,
                action = ::gotCode)

            // Null means the code will arrive later through gotCode.
            return null
        }
    }

    private fun gotCode(code: Int, forCardId: Int) {
        var paddedCode = code.toString()
        // Left-pads with zeros; for example, code 42 with a CODE_LENGTH of 6 becomes "000042".
        while (paddedCode.length < App.CODE_LENGTH) {
            paddedCode = "0$paddedCode"
        }
        cachedCodes.put(forCardId, paddedCode)
        // 1000 * 60 * 20 ms is a 20-minute lifetime.
        expiresTs[forCardId] = System.currentTimeMillis() + 1000 * 60 * 20
        Timber.d("REFRESHED: +${(expiresTs[forCardId]!! - System.currentTimeMillis()) / 1000}sec")
        // A reply for a card the user has since left is only cached.
        if (forCardId == selectedCardId) {
            refreshCode(forCardId)
        }
    }

    /**
     * Converts the cached code and its expiry timestamp to a SharingCode.
     */
    private fun codeOf(cardId: Int): SharingCode? {
        val code = getCode(cardId) ?: return null
        // Remaining lifetime in whole seconds; for example, 1,200,000 ms left gives 1200.
        val expiresSec = (expiresTs[cardId]!! - System.currentTimeMillis()) / 1000
        sharingCode.mutableSet(SharingCode(code, expiresSec))
        return SharingCode(code, expiresSec)
    }

    override fun onCleared() {
        // Disposes the subscriptions in obs, which both LiveRequests were given, before the base
        // cleanup.
        obs.clear()
        super.onCleared()
    }

    fun refreshCurrentCode() {
        selectedCardId?.let { refreshCode(it) }
    }

    private fun refreshCode(cardId: Int) {
        val code = codeOf(cardId)
        code?.let {
            sharingCode.mutableSet(it)
        }
        // Keeps the spinner on while the code is still being fetched.
        progress.mutableSet(code == null)
    }

    fun clickPad(digit: Char) {
        var str = enteringCode.value as String + digit

        // Digits past CODE_LENGTH are dropped; reaching exactly CODE_LENGTH both shows the code
        // and submits it.
        if (str.length in 1..App.CODE_LENGTH)
            setCode(str)
        if (str.length == App.CODE_LENGTH)
            inputCompleted(str)
    }

    private fun setCode(code: String) {
        (enteringCode as MutableLiveData).value = code
    }

    private fun inputCompleted(code: String) {
        setCode("")
        // Requires selectedCardId to be set; toInt drops leading zeros, so "000042" is sent as 42.
        connection.run(DataRepository.connectByCode(selectedCardId!!, code.toInt(), {}))
    }

    fun clickBackspace() {
        var str = enteringCode.value ?: ""
        // Math.max keeps a backspace on an empty string at length 0.
        str = str.substring(0, Math.max(0, str.length - 1))
        setCode(str)
    }

    fun clearEnterCode() {
        enteringCode.mutableSet("")
    }

    fun modeShare() {
        isShareMode = true
    }

    fun modeEnter() {
        isShareMode = false
    }

    /**
     * expiresSeconds is the lifetime left when the value was built; it does not count down.
     */
    data class SharingCode(val code: String, val expiresSeconds: Long)
}
