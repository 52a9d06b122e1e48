/*
 * Backs the screen that creates, clones or edits the user's own card and creates or edits
 * contacts. getData reads the navigation Bundle, picks a Mode, loads or seeds the card into data
 * and sets the toolbar title; the screen then calls viewReady and onResume, and later saveData
 * with the edited card. Photo choices are held in imagePathOrUrlForUpdate and needUpdateImage
 * until save, when saveData makes the repository call for the mode and chains cardSaved, which
 * logs analytics and then deletes marked media, uploads the photo or removes it. In edit and
 * contact-create modes, tagged failures are handed to DeferredJob so the work can be retried
 * later.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_ACTION_CLONE
import com.welrinix.base.ARG_ACTION_CREATE_CONTACT
import com.welrinix.base.ARG_ACTION_EDIT
import com.welrinix.base.ARG_ACTION_EDIT_CONTACT
import com.welrinix.base.ARG_ACTION_SCANNED
import com.welrinix.base.ARG_ACTION_SCAN_MY_CARD
import com.welrinix.base.ARG_BUSINESS_CARD
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.isValidUrl
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_MediaItem
import com.welrinix.cards.data.models.API_PostalAddress
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredException
import com.welrinix.cards.data.repository.DeferredJob
import com.welrinix.cards.data.room.DB
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.images.Images
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.io.File
import timber.log.Timber

class ViewModel : BaseViewModel() {

    /**
     * Set by getData through the initFor helpers; saveData and cardSaved branch on it, and it
     * stays UNDEFINED only if no helper ran.
     */
    enum class Mode {
        UNDEFINED,
        CREATE_MY_CARD,
        CLONE_MY_CARD,
        EDIT_MY_CARD,
        CREATE_CONTACT_MANUALLY,
        CREATE_CONTACT_SCANNED,
        EDIT_CONTACT_MANUALLY,
    }

    /**
     * Holds the connection loaded for EDIT_CONTACT_MANUALLY; only gotConnection sets it.
     */
    val editConnection: LiveData<API_Connection> = MutableLiveData()

    val mode: LiveData<Mode> = MutableLiveData()

    /**
     * Passed to DeferredJob.createConnection when contact creation fails, and cleared when that
     * owner is destroyed.
     */
    private var queueLifecycleOwner:LifecycleOwner? = null
    fun setQueueLifecycleOwner(lo:LifecycleOwner){
        queueLifecycleOwner = lo
        // The observer removes itself on ON_DESTROY and clears the field only if it still points
        // at that owner, so a newer owner set in between is kept.
        lo.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    if (queueLifecycleOwner === source) queueLifecycleOwner = null
                }
            }
        })
    }

    /**
     * actionSaved carries the saved card in my-card and contact-edit modes; contactCreatedAction
     * carries the new connection in the contact-create modes.
     */
    val actionSaved = LiveRequest<API_Card>(obs)
    val contactCreatedAction = LiveRequest<API_Connection>(obs)

    /**
     * Card currently shown in the form; saveData copies its postal address and image onto the card
     * being saved, and imageSelected and imageToSave read it.
     */
    val data = LiveRequest<API_Card>(obs)
    val media: LiveData<API_MediaItem> = MutableLiveData()
    /**
     * Scanned image file name and rotation, set only by the business-card branch of getData.
     */
    val image: LiveData<ImageData> = MutableLiveData()
    val mediaRemovedAction = LiveTrigger()

    val toolbarTitleId: LiveData<Int> = MutableLiveData()

    /**
     * Read from the arguments by getData and consumed by cardSaved, which nulls it before deleting
     * media.
     */
    var connectionId: Int? = null
        private set

    private var addressBuffer: API_PostalAddress? = null

    val showLoginAction: LiveData<Boolean> = MutableLiveData()

    /**
     * True only after getData took the scanned business-card branch; reset to false on every
     * getData call.
     */
    val isModeAfterScan: LiveData<Boolean> = MutableLiveData()

    init {
        mode.mutableSet(Mode.UNDEFINED)

        isModeAfterScan.mutableSet(false)
    }

    val askPrefillWithProfileAction = LiveTrigger()

    val cardDeletedAction = LiveRequest<Int>(obs)

    // this is the card id we are editing (edit or edit contact)
    private var editCardId: Int = 0

    // state of the saving process
    private var _isSaving = false

    /**
     * Set by saveData and cleared only by saveDoneOrError, so the screen has to call that once a
     * save finishes or fails.
     */
    val isSaving: Boolean
        get() {
            return _isSaving
        }

    /**
     * A local file path or a URL for the new photo. Together with needUpdateImage it encodes three
     * states: flag false means no change, flag true with a value means upload it, flag true with
     * null means remove the photo.
     */
    private var imagePathOrUrlForUpdate: String? = null
    private var needUpdateImage: Boolean = false

    /**
     * Scanned image file attached to a newly created contact after save; getData resets it on each
     * call.
     */
    private var lastUsedMediaFile: File? = null

    private fun postProcessCardBeforeSaving(card: API_Card) {
        // prevent to save a leading "@" or "#" in field value

        card.socialAccounts?.forEach {
            if (it.userId?.startsWith("@") == true) {
                it.userId = it.userId?.substring(1)
            }
            if (it.userId?.startsWith("#") == true) {
                it.userId = it.userId?.substring(1)
            }
        }
    }

    private fun setSavingState() {
        _isSaving = true
    }

    private fun releaseSavingState() {
        _isSaving = false
    }

    fun saveDoneOrError() {
        releaseSavingState()
    }

    fun saveData(card: API_Card) {
        setSavingState()

        // need clear image check
        val needClearImage = needUpdateImage && imagePathOrUrlForUpdate == null

        // prevent saving local file path as image
        card.postalAddress = data.value?.data?.postalAddress
        if (needClearImage) {
            card.image = null
        } else {
            card.image = data.value?.data?.image
        }

        postProcessCardBeforeSaving(card)

        when (mode.value) {

            // New and cloned cards are created and then passed through cardSaved; a failure goes
            // straight to actionSaved with nothing queued for retry.
            Mode.CREATE_MY_CARD, Mode.CLONE_MY_CARD -> {
                val obs = DataRepository.createCard(card, {})
                    .flatMap { cardSaved(it) }

                actionSaved.run(obs)
            }

            Mode.EDIT_MY_CARD -> {
                card.isMyCard = true
                // error1 and error2 tag a failure by stage: the first marks the card update
                // itself, the second anything after it in cardSaved, such as the photo upload.
                val obs = DataRepository.updateCard(editCardId, card, {}, true)
                    .compose(DeferredException.error1("Contact update failed"))
                    .flatMap { cardSaved(it) }
                    .compose(DeferredException.error2("Photo upload failed"))

                // The failure's tag, read by DeferredException.last, picks what to queue: if the
                // update failed, the photo and the card (with the pending path put into
                // card.image) are both queued; if only the photo failed, just the upload is
                // queued. A removed photo also queues a photo delete.
                actionSaved.runDeferredPossible(obs) { err ->
                    val e = DeferredException.last(err!!)
                    Timber.e(e)
                    when (e) {
                        is DeferredException.E1 -> {
                            // card update failed
                            DeferredJob.uploadPhoto(
                                editCardId,
                                imagePathOrUrlForUpdate,
                                true
                            )

                            imagePathOrUrlForUpdate?.let {
                                card.image = it
                            }

                            DeferredJob.updateCard(editCardId, card)
                        }

                        is DeferredException.E2 -> {
                            // card update succeeded, photo failed.
                            DeferredJob.uploadPhoto(
                                editCardId,
                                imagePathOrUrlForUpdate,
                                true
                            )
                        }
                    }

                    if (needClearImage) {
                        DeferredJob.deletePhoto(editCardId)
                    }
                }
            }

            // Same flow as EDIT_MY_CARD, except that updateCard gets false instead of true and
            // isMyCard is not set.
            Mode.EDIT_CONTACT_MANUALLY -> {
                DataRepository.updateCard(
                    editCardId,
                    card, {}, false
                )
                    .compose(DeferredException.error1("Contact update failed"))
                    .flatMap { cardSaved(it) }
                    .compose(DeferredException.error2("Photo upload failed"))
                    .let { obs ->
                        actionSaved.runDeferredPossible(obs) { err ->
                            val e = DeferredException.last(err!!)
                            Timber.e(e)
                            when (e) {
                                is DeferredException.E1 -> {
                                    // contact update failed
                                    DeferredJob.uploadPhoto(
                                        editCardId,
                                        imagePathOrUrlForUpdate,
                                        true
                                    )

                                    imagePathOrUrlForUpdate?.let {
                                        card.image = it
                                    }

                                    DeferredJob.updateCard(editCardId, card)
                                }

                                is DeferredException.E2 -> {
                                    // contact update succeeded, photo failed.
                                    DeferredJob.uploadPhoto(
                                        editCardId,
                                        imagePathOrUrlForUpdate,
                                        true
                                    )
                                }
                            }

                            if (needClearImage) {
                                DeferredJob.deletePhoto(editCardId)
                            }
                        }
                    }

            }

            Mode.CREATE_CONTACT_SCANNED, Mode.CREATE_CONTACT_MANUALLY -> {

                // connectionCreated starts as the unsaved connection and is replaced in doOnNext
                // by the server's reply, so the final map emits the created connection.
                val connection = API_Connection(contact = card)
                var connectionCreated = connection

                DataRepository.createContact(connection, {})
                    .compose(DeferredException.error1("Contact creation failed"))
                    .doOnNext {
                        // called only when a new contact is created
                        App.initiateSecondaryEngagementSequence()

                        // Kept for the E2 branch below, which queues the photo upload for this id;
                        // 0 when the reply has no contact id.
                        idJustCreated = it.contact?.id ?: 0
                        connectionCreated = it
                    }
                    .flatMap { cardSaved(it.contact!!) }
                    // attach the last used media file to the created contact
                    .flatMap { savedCard ->
                        lastUsedMediaFile?.let { file ->
                            DataRepository.attachMediaToContact(
                                connectionCreated.id,
                                file,
                                {}
                            ).map { savedCard }
                        } ?: Observable.just(savedCard)
                    }
                    .compose(DeferredException.error2("Photo upload failed"))
                    // return API_Connection
                    .map { connectionCreated }

                    .let { obs ->
                        contactCreatedAction.runDeferredPossible(obs) { err ->
                            val e = DeferredException.last(err!!)
                            Timber.e(e)
                            when (e) {
                                is DeferredException.E1 -> {
                                    // create contact failed
                                    val conn = DeferredJob.createConnection(connection, queueLifecycleOwner)
                                    DeferredJob.uploadPhoto(conn?.contact?.id, imagePathOrUrlForUpdate, true)
                                }

                                is DeferredException.E2 -> {
                                    // create contact succeed, photo failed.
                                    DeferredJob.uploadPhoto(idJustCreated, imagePathOrUrlForUpdate, true)
                                }
                            }
                        }
                    }


            }

            else -> {
                // Reached only when mode is still UNDEFINED, that is when getData did not pick a
                // mode.
                assert(false) { "Undefined mode" }
            }
        }


    }

    /**
     * Assigns the given id, inserts the card into the local database on an io thread and delivers
     * it on the main thread; isItAnOfflineContact treats negative ids as offline.
     */
    private fun saveOfflineContact(id: Int, card: API_Card): Observable<API_Card> {
        return Observable.just(card.apply { this.id = id })
            .subscribeOn(Schedulers.io())
            .doOnNext { DB.cardsDAO().insertOne(it) }
            .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Runs after the repository save with the saved card: it logs analytics, then returns at most
     * one follow-up request, checked in the order media delete, photo upload, photo delete; each
     * maps back to the saved card, so callers receive the same value.
     */
    private fun cardSaved(data: API_Card): Observable<API_Card> {
        // firebase analytics events

        if (firstCardCreation) {
            // firstCardCreation is set by viewReady when the user has no cards, and reset here so
            // the timing event is logged once per instance.
            Analytics.yieldTimingFirebase(Analytics.FirebaseEventName.first_card_created)
            firstCardCreation = false
        }

        when (mode.value) {
            Mode.CREATE_MY_CARD -> {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.card_created)

                // Running count of cards created, sent as the event value; the contact branch
                // below does the same with its own counter.
                App.analyticsUserCreatedCard++
                Analytics.logEventFirebase(
                    Analytics.FirebaseEventName.created_cards_number,
                    bundleOf("value" to App.analyticsUserCreatedCard)
                )
            }

            Mode.CLONE_MY_CARD ->
                Analytics.logEventFirebase(Analytics.FirebaseEventName.card_cloned)

            Mode.EDIT_MY_CARD ->
                Analytics.logEventFirebase(Analytics.FirebaseEventName.card_edited)

            Mode.CREATE_CONTACT_MANUALLY -> {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_created)
                App.analyticsUserCreatedContact++
                Analytics.logEventFirebase(
                    Analytics.FirebaseEventName.created_contacts_number,
                    bundleOf("value" to App.analyticsUserCreatedContact)
                )
            }

            Mode.EDIT_CONTACT_MANUALLY ->
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_edited)

            else -> {} // No analytical event happened
        }

        // handle need remove media
        if (mediaIdToDelete != null) {
            // Needs both a pending media id and a connectionId; both are cleared first so a
            // repeated save does not delete again, and this return skips any photo change in the
            // same pass.
            connectionId?.let { connId ->
                connectionId = null
                val mediaId = mediaIdToDelete
                mediaIdToDelete = null
                return DataRepository.deleteMedia(
                    connId,
                    mediaId!!
                ).map { data }
            }
        }

        // handle create/update card photo

        val photoPath = imagePathOrUrlForUpdate
        if (photoPath != null) {
            // A URL, such as a profile image set by prefillWithProfile, is downloaded to a file
            // before upload; a plain path is uploaded as it is.
            if (photoPath.isValidUrl()) {
                return Images.saveUrlToFile(photoPath)
                    .flatMap { File ->
                        DataRepository.updateCardImage(
                            data.id,
                            File,
                            {}
                        )
                    }
                    .map { data }
            } else {
                return DataRepository.updateCardImage(
                    data.id,
                    File(photoPath),
                    {}
                )
                    .map { data }
            }
        } else if (needUpdateImage) {
            // Path null with the flag set means the user removed the photo.
            return DataRepository.deleteCardImage(data.id)
                .map { data }
        }

        return Observable.just(data)

    }

    /**
     * Loading a card clears the pending-image flag but keeps imagePathOrUrlForUpdate.
     */
    private fun gotCard(card: API_Card) {
        needUpdateImage = false
        data.set(card)
    }

    /**
     * Publishes the connection and, if it has any media, only its first item.
     */
    private fun gotConnection(connection: API_Connection) {
        editConnection.mutableSet(connection)
        val media = connection.media?.firstOrNull()
        if (media != null) {
            this.media.mutableSet(media)
        }
    }

    private var idJustCreated = 0

    private fun imageLoaded(url: String) {
        Timber.w("got url: $url")
    }

    /**
     * Set by needRemoveMedia and consumed by cardSaved on the next save.
     */
    private var mediaIdToDelete: Int? = null

    /**
     * Tells the screen at once; the server delete waits until the card is saved.
     */
    fun needRemoveMedia(id: Int) {
        mediaRemovedAction.invoke()
        mediaIdToDelete = id
    }

    private fun imageDeleted() {

    }

    /**
     * A pending removal wins, then a pending new image, then the stored image. Example: stored
     * image present and deleteImage called gives false.
     */
    fun imageSelected(): Boolean {

        if (imagePathOrUrlForUpdate == null && needUpdateImage) {
            return false
        }

        if (imagePathOrUrlForUpdate != null) {
            return true
        }

        return !data.value?.data?.image.isNullOrEmpty()
    }

    private fun isItAnOfflineContact(id: Int): Boolean {
        return id < 0
    }

    /**
     * Prefers the stored image of the loaded card and falls back to the pending path only when
     * that is null.
     */
    fun imageToSave(): String? {
        return data.value?.data?.image ?: imagePathOrUrlForUpdate
    }

    fun hasPendingImageChange() = needUpdateImage

    /**
     * The card arrives through gotCard; editCardId is the id saveData passes to updateCard.
     */
    private fun initForEdit(card_id: Int) {

        DataRepository.getCard(card_id, ::gotCard)
        editCardId = card_id
        mode.mutableSet(Mode.EDIT_MY_CARD)
        toolbarTitleId.mutableSet(R.string.auto_editCardViewTitle)
    }

    /**
     * data receives the contact held by the loaded connection, while gotConnection publishes the
     * connection and its first media item.
     */
    private fun initForEditContact(card_id: Int, connection_id: Int) {
        data.run(
            DataRepository.getConnection(connection_id, ::gotConnection)
                .map {
                    it.contact
                }
        )
        editCardId = card_id
        mode.mutableSet(Mode.EDIT_CONTACT_MANUALLY)
        toolbarTitleId.mutableSet(R.string.auto_editCardViewTitle)
    }

    /**
     * Loads the source card but sets editCardId to 0, and the mode routes saving to createCard, so
     * a new card is made.
     */
    private fun initForClone(card_id: Int) {

        DataRepository.getCard(card_id, ::gotCard)
        editCardId = 0
        mode.mutableSet(Mode.CLONE_MY_CARD)
        toolbarTitleId.mutableSet(R.string.auto_cloneCardEditViewTitle)

    }

    private fun initForCreateContact() {
        editCardId = 0
        mode.mutableSet(Mode.CREATE_CONTACT_MANUALLY)
        toolbarTitleId.mutableSet(R.string.auto_createContactEditViewTitle)

        data.set(API_Card())
    }

    /**
     * getData sets it only to true; initForCreateCard reads it to choose CREATE_CONTACT_SCANNED
     * over CREATE_MY_CARD.
     */
    var isCreatingContactAfterScanCard = false

    /**
     * Seeds an empty card through gotCard, which also clears the pending-image flag.
     */
    private fun initForCreateCard(setTitle:Boolean = true) {
        if(setTitle) {
            toolbarTitleId.mutableSet(R.string.auto_createCardEditViewTitle)
        }
        if (isCreatingContactAfterScanCard) {
            mode.mutableSet(Mode.CREATE_CONTACT_SCANNED)
        } else {
            mode.mutableSet(Mode.CREATE_MY_CARD)
        }

        gotCard(API_Card())
    }

    /**
     * set data (parse arguments)
     */
    fun getData(arguments: Bundle?) {

        // Pending image state from an earlier call is dropped before new arguments are read.
        lastUsedMediaFile = null
        imagePathOrUrlForUpdate = null

        isModeAfterScan.mutableSet(false)

        // A non-empty Bundle checks its flags in order: edit, clone, create contact, edit contact,
        // then a business card; if none match, the mode is left as it was. A null or empty Bundle
        // starts a new own card.
        if (arguments != null && arguments.size() > 0) {
            val card_id = arguments.getInt(ARG_CARD_ID)
            // Bundle.getInt returns 0 for a missing key, so connectionId is never null after this
            // line.
            connectionId = arguments.getInt(ARG_CONNECTION_ID)

            if (arguments.getBoolean(ARG_ACTION_EDIT)) {
                initForEdit(card_id)
            } else if (arguments.getBoolean(ARG_ACTION_CLONE)) {
                initForClone(card_id)
            } else if (arguments.getBoolean(ARG_ACTION_CREATE_CONTACT)) {
                initForCreateContact()
            } else if (arguments.getBoolean(ARG_ACTION_EDIT_CONTACT)) {
                initForEditContact(card_id, connectionId!!)
            } else if (arguments.containsKey(ARG_BUSINESS_CARD)) {
                // A scanned business card: it is loaded as a new card or contact, with its image
                // shown and kept for attaching to the contact.
                val businessCard = arguments.getSerializable(ARG_BUSINESS_CARD) as BusinessCard

                // create contact after scan
                if (arguments.getBoolean(ARG_ACTION_SCANNED)) {
                    isCreatingContactAfterScanCard = true
                }

                // The title is chosen below, so initForCreateCard skips it; gotCard then replaces
                // its empty card with the scanned one.
                initForCreateCard(false)

                if(arguments.getBoolean(ARG_ACTION_SCAN_MY_CARD)) {
                    toolbarTitleId.mutableSet(R.string.auto_createCardEditViewTitle)
                }else {
                    toolbarTitleId.mutableSet(R.string.auto_createContactEditViewTitle)
                }

                gotCard(businessCard.getCardRef() ?: businessCard.toCard())
                image.mutableSet(
                    ImageData(
                        businessCard.imageFileName!!,
                        businessCard.imageRotation
                    )
                )

                isModeAfterScan.mutableSet(true)

                lastUsedMediaFile = File(businessCard.imageFileName!!)
            }
        } else {
            initForCreateCard()
        }
    }

    fun viewReady() {
        // The login prompt is raised once, guarded by loginActionInvokedOnce, for a user who is
        // not logged in and creating their own card; setting true then false makes it a one-shot
        // event.
        if (mode.value == Mode.CREATE_MY_CARD && !DataRepository.isLoggedIn() && !DataRepository.loginActionInvokedOnce) {
            DataRepository.loginActionInvokedOnce = true
            showLoginAction.mutableSet(true)
            showLoginAction.mutableSet(false)
        } else {
            showLoginAction.mutableSet(false)
        }

        // An empty list of the user's own cards marks this save as the first card, which cardSaved
        // reports.
        obs += DataRepository.getMyCards({ cards ->

            if (cards.isEmpty()) {
                firstCardCreation = true

                Analytics.logEventFirebase(Analytics.FirebaseEventName.before_first_card, isTiming = true)

            }
        }, false).subscribe({}, DataRepository.error)
    }

    /**
     * Runs only in CREATE_MY_CARD with a prefilled card waiting: a forced prefill is applied
     * directly and its flag cleared, otherwise the user is asked once.
     */
    fun onResume() {

        // ask to pre-fill with profile
        if (DataRepository.prefilledCard != null &&
            !DataRepository.askedPrefillWithSocialOnce &&
            isNewCardCreation()
        ) {
            if (DataRepository.forcePrefillWithSocial) {
                DataRepository.forcePrefillWithSocial = false // once only
                prefillWithProfile()
            } else {
                DataRepository.askedPrefillWithSocialOnce = true
                askPrefillWithProfileAction.invoke()
            }
        }

    }

    private fun isNewCardCreation(): Boolean {
        return mode.value == Mode.CREATE_MY_CARD
    }

    /**
     * Consumes the prefilled card; its image, possibly a URL, becomes the pending photo, but
     * needUpdateImage keeps its current value.
     */
    fun prefillWithProfile() {
        DataRepository.prefilledCard?.let { PCard ->
            DataRepository.prefilledCard = null // invalidate
            // pre-fill with profile
            imagePathOrUrlForUpdate = PCard.image
            data.set(PCard)
        }
    }

    /**
     * Marks a new photo for upload on the next save.
     */
    fun updateImagePath(path: String) {
        imagePathOrUrlForUpdate = path
        needUpdateImage = true // data update required
    }

    private var firstCardCreation = false

    /**
     * Does nothing when no loaded card has an id.
     */
    fun deleteCard() {
        data.value?.data?.id?.let { id -> cardDeletedAction.run(DataRepository.deleteCard(id, ::cardDeleted)) }
    }

    /**
     * Marks the photo for removal: the next save clears card.image and cardSaved deletes the
     * stored image.
     */
    fun deleteImage() {
        imagePathOrUrlForUpdate = null
        needUpdateImage = true // data update required
    }

    private fun cardDeleted(id: Int) {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.card_deleted)
    }

    /**
     * Copies the given card's address onto the card currently held, then replaces data with the
     * given card; saveData later takes the address from data.
     */
    fun setDataWithAddress(card: API_Card) {
        addressBuffer = card.postalAddress
        data.value?.data?.postalAddress = addressBuffer
        data.set(card)
    }
}
