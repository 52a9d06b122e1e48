/*
 * Holds the state of the connect-code screen: the selected card, the digits being typed, and share
 * codes fetched per card. Codes are cached by card id with an expiry twenty minutes after
 * fetching. An unexpired entry is used directly; otherwise a request starts, and its callback
 * stores the code and republishes it if that card is still selected. Completing App.CODE_LENGTH
 * digits clears the input and sends a connect request for the selected card.
 */
package com.welrinix.cards.ui.screens.cards.share.rapid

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

class ViewModel : BaseViewModel() {
    /**
     * expiresSeconds is the lifetime left, in whole seconds, when the code was published.
     */
    data class SharingCode(val code: String, val expiresSeconds: Long)

    private var selectedCardId: Int? = null

    var isShareMode = true
        private set

    val enteringCode: LiveData<String> = MutableLiveData()
    val connection = LiveRequest<API_Connection>(obs)
    val connectionCode = LiveRequest<Int>(obs)
    private val cachedCodes = HashMap<Int, String>() // contact_id: code
    val cards = LiveRequest<Array<API_Card>>(obs)
    val sharingCode: LiveData<SharingCode> = MutableLiveData()
    val progress: LiveData<Boolean> = MutableLiveData()
    val pagerPosition: LiveData<Int> = MutableLiveData()
    /**
     * Expiry in epoch milliseconds per card id. It is written together with cachedCodes, so every
     * cached card has one.
     */
    private val expiresTs = HashMap<Int, Long>()

    init {
        // Progress stays on until a share code is known. The typed code starts empty so clickPad
        // can read it as a String.
        progress.mutableSet(true)
        setCode("")
    }

    fun viewReady(arguments: Bundle?) {
        selectedCardId = DataRepository.currentSharingCard!!.id
        if (DataRepository.cachedMyCards == null) {
            // The card list is fetched only when the repository has none cached.
            cards.run(DataRepository.getMyCards({ Unit }))
        }

        arguments?.let { bundle ->
            if (bundle.containsKey(ARG_PAGER_POSITION)) {
                val position = bundle.getInt(ARG_PAGER_POSITION)
                pagerPosition.mutableSet(position)
            }
        }
        selectedCardId?.let { refreshCode(it) }
    }

    fun cardSelected(card: API_Card) {
        selectedCardId = card.id
        if (isShareMode) {
            refreshCode(selectedCardId!!)
        }
    }

    private fun getCode(card_id: Int, fromCacheOnly: Boolean = false): String? {
        return when {
            cachedCodes.containsKey(card_id) &&
                    (fromCacheOnly || expiresTs[card_id]!! > System.currentTimeMillis()) -> {
                val code = cachedCodes.getValue(card_id)
                Timber.d("FROM CACHE (contact_id=$card_id, enteringCode=${code})")
                code
            }
            fromCacheOnly -> {
                null
            }
            else -> {
                Timber.d("FROM NETWORK... (contact_id=$card_id)")
                // Returns null at once, and the code arrives later through gotCode.
                connectionCode.run(DataRepository.getConnectionCodeObs(card_id) {
                    gotCode(card_id, it)
                })
                null
            }
        }
    }

    private fun gotCode(card_id: Int, data: Int) {
        var code = data.toString()
        // Left-pads with zeros to App.CODE_LENGTH. For example, with a length of 6, 42 becomes
        // 000042.
        while (code.length < App.CODE_LENGTH) {
            code = "0$code"
        }
        cachedCodes[card_id] = code
        // 20 * 60 * 1000 ms is twenty minutes.
        expiresTs[card_id] = System.currentTimeMillis() + (20 * 60 * 1000)
        Timber.d("REFRESHED: +${(expiresTs[card_id]!! - System.currentTimeMillis()) / 1000}sec")
        // Republishes only if the user has not picked another card since the request.
        if (card_id == selectedCardId) {
            refreshCode(card_id)
        }
    }

    private fun codeOf(card_id: Int, fromCacheOnly: Boolean = false): SharingCode? {
        return getCode(card_id, fromCacheOnly)?.let {
            // Whole seconds left, e.g. 1,200,000 ms gives 1200.
            val diff = (expiresTs[card_id]!! - System.currentTimeMillis()) / 1000
            sharingCode.mutableSet(SharingCode(it, diff))
            return SharingCode(it, diff)
        }
    }

    override fun onCleared() {
        obs.clear()
        super.onCleared()
    }

    fun refreshCurrentCode() {
        selectedCardId?.let {
            refreshCode(it, true)
        }
    }

    private fun refreshCode(card_id: Int, fromCacheOnly: Boolean = false) {
        val code = codeOf(card_id, fromCacheOnly)
        if (code != null) {
            sharingCode.mutableSet(code)
        }
        // Progress stays on while no code is available, whether a fetch is pending or a cache-only
        // lookup missed.
        progress.mutableSet(code == null)
    }

    fun clickPad(digit: Char) {
        // The cast relies on init having set an empty string.
        var code = enteringCode.value as String
        code += digit
        // A full code sends the request and clears the input, so the next digit starts a new code.
        if (code.length in 1..App.CODE_LENGTH) {
            setCode(code)
        }
        if (code.length == App.CODE_LENGTH) {
            inputCompleted(code)
        }
    }

    private fun setCode(code: String) {
        (enteringCode as MutableLiveData<String>).value = code
    }

    private fun inputCompleted(code: String) {
        setCode("")
        // The code is sent as an Int, so its leading zeros are not kept.
        connection.run(DataRepository.connectByCode(selectedCardId!!, code.toInt()) {

        })
    }

    fun clickBackspace() {
        var code = enteringCode.value ?: ""
        // Backspace on an empty code leaves it empty.
        code = code.substring(0, kotlin.math.max(0, code.length - 1))
        setCode(code)
    }

    fun clearEnterCode() {
        enteringCode.mutableSet("")
    }

    fun modeShare(){
        isShareMode = true
    }
    fun modeEnter(){
        isShareMode = false
    }
}
