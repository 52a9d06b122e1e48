/*
 * Holds the scanner screen's state and sends scan results to the repository. QR text becomes a
 * connection request, and a captured bitmap is saved as JPEG and recognized by one of three paths
 * chosen by App flags. Results and failures reach observers through LiveRequest and LiveTrigger
 * fields, while the torch and pager position are LiveData written with mutableSet. A URL scan
 * connects only after cardSelected has stored a card.
 */
package com.welrinix.cards.ui.screens.cards.scan

import android.graphics.Bitmap
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.abbyy.ocrsdk.ABBYReader
import com.welrinix.base.ARG_ACTION_SCAN_MY_CARD
import com.welrinix.base.ARG_PAGER_POSITION
import com.welrinix.base.BaseViewModel
import com.welrinix.base.isLikeVCard
import com.welrinix.base.isValidUrl
import com.welrinix.base.mutableSet
import com.welrinix.base.LiveTrigger
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_BusinessCardRecognitionResult
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

import timber.log.Timber

class ViewModel : BaseViewModel() {

    /**
     * viewReady resets this to false on every call and sets it true only when the arguments carry
     * the scan-my-card flag.
     */
    var scanMyCardOption = false

    private var selectedCard: API_Card? = null
    /**
     * Holds the saved image file after any recognition observable errors, so the failed file stays
     * reachable.
     */
    var lastProcessedFile: File? = null

    val cards = LiveRequest<Array<API_Card>>(obs)
    val torchEnabled: LiveData<Boolean> = MutableLiveData<Boolean>()
    val connectionAfterScanQR = LiveRequest<API_Connection>(obs)
    val invalidVCardAction = LiveTrigger()
    val businessCard = LiveRequest<BusinessCard>(obs)

    val pagerPosition: LiveData<Int> = MutableLiveData<Int>()

    /**
     * Seeds the torch as off, so clickFlashlight's !! read finds a value.
     */
    init {
        torchEnabled.mutableSet(false)
    }

    fun refreshCards() {
        cards.run(DataRepository.getMyCards({  }))
    }

    fun cardSelected(card: API_Card) {
        Timber.d("Selected card name: ${card.name()}")
        selectedCard = card
    }

    fun clickFlashlight() {
        // Toggles the current value, and the event logs the new state; going from off to on logs
        // flash_state "on".
        val switchingToFlashlight = !torchEnabled.value!!

        Analytics.logEventFirebase(
            Analytics.FirebaseEventName.scan_card_flash_action,
            bundleOf("flash_state" to (if (switchingToFlashlight) "on" else "off"))
        )

        torchEnabled.mutableSet(switchingToFlashlight)
    }

    fun turnFlashlightOff() {
        torchEnabled.mutableSet(false)
    }

    fun QR_codeRead(text: String?) {
        val url = text ?: return
        // A valid URL with no selected card falls through to the vCard check, and text matching
        // neither check reports error404.
        if (url.isValidUrl() && selectedCard != null) {
            connectionAfterScanQR.run(DataRepository.connectByUrl(
                selectedCard!!.id, url
            ) { })
        } else if (url.isLikeVCard()) {
            // сгенерировать свой коннект с данными
            val connection = API_Connection.fromVCard(url)
            if (connection != null) {
                val contact = connection.contact
                val card = selectedCard
                val myCardId = card?.id
                val contactUrl = contact?.connectionUrl
                // A parsed vCard that has a connection URL is connected like a scanned link when a
                // card is selected; otherwise the contact is created directly.
                if (contactUrl != null && myCardId != null) {
                    connectionAfterScanQR.run(
                        DataRepository.connectByUrl(myCardId, contactUrl) { }
                    )
                } else {
                    connectionAfterScanQR.run(DataRepository.createContact(connection) { })
                }
            } else {
                // Text that looks like a vCard but fails to parse fires this trigger instead of a
                // request error.
                invalidVCardAction()
            }
        } else {
            connectionAfterScanQR.error404()
        }

    }

    fun cardRead(bmp: Bitmap, file: File) {
        // The image is written at quality 70 before recognition, because each recognizer works
        // from this file.
        val out = FileOutputStream(file)
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
        out.close()

        if (App.USE_ABBY_BUSINESS_CARD_RECOGNITION) {
            val observableABByBuiltin = Observable.create<BusinessCard> {
                Timber.e("USE_ABBY_BUSINESS_CARD_RECOGNITION")

                Timber.d("start of recognition")
                var result = ABBYReader.performBusinessCardRecognition(file.absolutePath)
                // drop everything before the start of the XML
                while (result.isNotEmpty() && result[0] != '<') {
                    result = result.substring(1)
                }
                val trimmedResult = result.trimIndent()
                Timber.e("RECOGNITION RESULT TRIMMED: $trimmedResult")

                val businessCard = BusinessCard.fromABBYxml(trimmedResult, file)
                it.onNext(businessCard)
            }

            // This is created before the flag check, but businessCard runs only the chosen
            // observable.
            val obsABByServer = DataRepository.recognizeABBYviaServer(file)

            businessCard.run(
                (if (App.USE_SERVER_BUSINESS_CARD_RECOGNITION) obsABByServer else observableABByBuiltin)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnError { lastProcessedFile = file }
            )
        } else {
            val observableNative =
                DataRepository.recognizeBusinessCard(file, ::gotCardData).map {
                    BusinessCard.fromResponse(it, file)
                }.doOnError { lastProcessedFile = file }

            businessCard.run(observableNative)
        }
    }


    /**
     * Passed to the repository as a callback, where it only logs an analytics event.
     */
    private fun gotCardData(data: API_BusinessCardRecognitionResult, file: File) {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.business_card_scanned)

    }

    fun viewReady(arguments: Bundle?) {
        scanMyCardOption=false
        if (arguments != null && arguments.containsKey(ARG_PAGER_POSITION)) {
            // Set only when the key is present, so a missing key keeps the last position.
            pagerPosition.mutableSet(arguments.getInt(ARG_PAGER_POSITION))
        }
        if(arguments!=null && arguments.getBoolean(ARG_ACTION_SCAN_MY_CARD,false)){
            scanMyCardOption=true
        }
    }
}
