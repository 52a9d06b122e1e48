/*
 * Drives a screen that sends one of the user's cards to a contact. viewReady loads the user's own
 * cards and, when the arguments hold a business card, switches to business-card mode. cardSelected
 * stores the chosen card id, which clickSend reads later. In simple mode clickSend only connects
 * by phone or email; in business-card mode it connects if it can, or else creates a contact and
 * uploads the card photo. When a step fails, the remaining steps are queued as deferred jobs
 * chosen by which step failed.
 */
package com.welrinix.cards.ui.screens.cards.send

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_BUSINESS_CARD
import com.welrinix.base.BaseViewModel
import com.welrinix.base.isValidEmail
import com.welrinix.base.isValidPhone
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.base.rotate180
import com.welrinix.base.rotateCW270
import com.welrinix.base.rotateCW90
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredException
import com.welrinix.cards.data.repository.DeferredJob
import io.reactivex.Observable
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

class ViewModel : BaseViewModel() {

    val cards = LiveRequest<Array<API_Card>>(obs)

    val errorName: LiveData<Int?> = MutableLiveData()
    val errorPhoneEmail: LiveData<Int?> = MutableLiveData()
    val connection = LiveRequest<API_Connection>(obs)
    val uiMode: LiveData<UIMode> = MutableLiveData()
    val businessCard: LiveData<BusinessCard?> = MutableLiveData()

    private var cardId: Int? = null
    private var lastUsedFileWithImage: File? = null
    /**
     * Set from the created or connected contact in doOnNext, so the E2 branch can queue jobs
     * against a contact that already exists.
     */
    private var idJustCreated = 0

    enum class UIMode {
        MODE_SIMPLE, MODE_BUSINESS_CARD
    }

    init {
        errorName.mutableSet(null)
        errorPhoneEmail.mutableSet(null)
        uiMode.mutableSet(UIMode.MODE_SIMPLE)
        businessCard.mutableSet(null)
    }

    /**
     * The card list loads on every call, whatever the arguments; the mode changes only when
     * ARG_BUSINESS_CARD is present.
     */
    fun viewReady(arguments: Bundle?) {
        cards.run(DataRepository.getMyCards({ }))
        if (arguments != null && arguments.containsKey(ARG_BUSINESS_CARD)) {
            val card = arguments.getSerializable(ARG_BUSINESS_CARD) as BusinessCard
            uiMode.mutableSet(UIMode.MODE_BUSINESS_CARD)
            businessCard.mutableSet(card)
        }
    }

    fun cardSelected(card: API_Card?) {
        cardId = card?.id
    }

    fun clickSend(name: String, phonesOrEmails: List<String>, tmpFile: File) {
        val cardId = cardId
        val phone = phonesOrEmails.firstOrNull()

        // A null mode falls to the empty else branch, so nothing is sent.
        when (uiMode.value) {
            UIMode.MODE_SIMPLE -> {
                connection.run(connectTo(cardId, name, phone))
            }
            UIMode.MODE_BUSINESS_CARD -> {
                val emails = phonesOrEmails.filter { it.isValidEmail() }
                val email = emails.firstOrNull()

                val phones = phonesOrEmails.filter { !it.isValidEmail() }
                val phonesAPI = phones.map { API_Phone("WORK", it) }.toTypedArray()

                val newAPIContact = API_Card(firstName = name, eMail = email, phones = phonesAPI)

                // Runs before the chain is built, because both the upload step and the deferred
                // jobs read lastUsedFileWithImage.
                prepareMediaFile(tmpFile)

                // Connect to an existing user if possible, otherwise create a new contact, then upload the photo
                val obs = connectTo(cardId, name, phone)
                        .switchIfEmpty(DataRepository.createContact(API_Connection(contact = newAPIContact)) { })
                        .compose(DeferredException.error1("Contact creation failed"))
                        .doOnNext { idJustCreated = it.id }
                        .flatMap { data ->
                            val file = lastUsedFileWithImage
                            // Without a prepared image, the created contact passes through
                            // unchanged.
                            if (file != null)
                                DataRepository.attachMediaToContact(data.id, file) {}.map { data }
                            else
                                Observable.just(data)
                        }
                        .compose(DeferredException.error2("Photo upload failed"))

                // On failure, queue the remaining steps as deferred jobs
                connection.runDeferredPossible(obs, actionDefer = { e ->
                    val e = DeferredException.last(e!!)
                    Timber.e(e)
                    if (e is DeferredException.E1) {
                        // E1 means the connect-or-create step failed, so no contact id exists yet;
                        // the id comes from the queued creation job and may be null.
                        val conn = DeferredJob.createConnection(API_Connection(contact = newAPIContact))
                        DeferredJob.attachMedia(conn?.id, lastUsedFileWithImage)
                        DeferredJob.recognizeBusinessCard(conn?.id, lastUsedFileWithImage)
                    } else if (e is DeferredException.E2) {
                        // E2 means the contact was created but the upload failed, so the jobs
                        // reuse the id recorded in doOnNext.
                        DeferredJob.attachMedia(idJustCreated, lastUsedFileWithImage)
                        DeferredJob.recognizeBusinessCard(idJustCreated, lastUsedFileWithImage)
                    }
                })

            }
            else -> {}
        }
    }

    /**
     * A rotation of 0 points straight at the original image. Any other value decodes the image,
     * turns it back the other way (90 becomes a 270 clockwise turn) and writes a JPEG at quality
     * 90 into the given temporary file. A value other than 90, 180 or 270 is written unrotated.
     */
    private fun prepareMediaFile(file: File) {
        var f = file
        if (businessCard.value?.imageRotation == 0) {
            f = File(businessCard.value?.imageFileName)
        } else {
            val bm = BitmapFactory.decodeFile(businessCard.value?.imageFileName)
            val rotation = businessCard.value?.imageRotation
            var rotatedBm = bm

            when (rotation) {
                90 -> {
                    rotatedBm = bm.rotateCW270()
                }
                180 -> {
                    rotatedBm = bm.rotate180()
                }
                270 -> {
                    rotatedBm = bm.rotateCW90()
                }
            }

            FileOutputStream(f).use { rotatedBm.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        lastUsedFileWithImage = f
    }

    /**
     * Returns an empty stream when no card is selected, no value is given, or the value is neither
     * a phone nor an email; in business-card mode that empty stream makes switchIfEmpty create a
     * contact. The phone check runs first, so a value that passes both checks connects by phone.
     */
    private fun connectTo(cardId: Int?, name: String, phoneOrEmail: String?): Observable<API_Connection> {
        return if (cardId == null || phoneOrEmail == null) {
            Observable.empty()
        } else {
            when {
                phoneOrEmail.isValidPhone() -> DataRepository.connectByPhone(cardId, name, phoneOrEmail) { }
                phoneOrEmail.isValidEmail() -> DataRepository.connectByEmail(cardId, name, phoneOrEmail) { }
                else -> Observable.empty()
            }
        }
    }

    /**
     * Publishes an error string resource for the name field, or null to clear it; only an empty
     * name fails.
     */
    fun testName(name: String): Boolean {
        return if (name.isEmpty()) {
            errorName.mutableSet(R.string.auto_sendCardEnterNameErrorText)
            false
        } else {
            errorName.mutableSet(null)
            true
        }
    }

    /**
     * Fails only when the value is neither a valid email nor a valid phone.
     */
    fun testPhoneEmail(value: String): Boolean {
        return if (!value.isValidEmail() && !value.isValidPhone()) {
            errorPhoneEmail.mutableSet(R.string.auto_sendCardEnterEmailOrPhoneText)
            false
        } else {
            errorPhoneEmail.mutableSet(null)
            true
        }
    }
}
