/*
 * Shows one contact's details screen and the actions that can be taken on it. initViews first
 * renders a default-constructed card and then asks the view model to load from the fragment
 * arguments. The view model's LiveData streams for the connection, the event contact, the
 * introducer, the deletion, the title and the note save drive later updates. The note editor is
 * compared with initialNote whenever close, navigate-up or edit runs. Those paths go through
 * testNoteChangedAndDoAfter, which saves a pending location and then, if needed, the note. It
 * parks the exit step in noteChangedAction, and observeOnNotesUpdate runs it once the save is
 * done.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Intent.ACTION_SEND
import android.content.Intent.ACTION_SENDTO
import android.content.Intent.ACTION_VIEW
import android.content.Intent.EXTRA_SUBJECT
import android.content.Intent.EXTRA_TEXT
import android.graphics.PorterDuff
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import kotlin.jvm.internal.Ref

import androidx.core.os.bundleOf

import com.welrinix.base.ARG_ACTION_CREATE_ACCOUNT
import com.welrinix.base.ARG_ACTION_EDIT_CONTACT
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_IDS
import com.welrinix.base.ARG_SELECT_RECIPIENT
import com.welrinix.base.BaseFragment
import com.welrinix.base.IOnBackPressed
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.base.positionAtCompany
import com.welrinix.base.setOrHide
import com.welrinix.base.showKB
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.API_SocialAccount
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.AppBarTextOption
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.ui.views.MyActionBarMenu
import com.welrinix.cards.ui.views.MyBottomSheet
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.ErrorUtils
import com.welrinix.cards.utils.positionAtCompany as positionAtCompanyOf
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tomash.androidcontacts.contactgetter.entity.Address
import com.tomash.androidcontacts.contactgetter.entity.Email
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber
import com.tomash.androidcontacts.contactgetter.main.ContactDataFactory
import com.tomash.androidcontacts.contactgetter.main.contactsSaver.ContactsSaverBuilder
import com.vorlonsoft.android.rate.AppRate

import kotlinx.android.synthetic.main.bottom_sheet_card_share.view.*
import kotlinx.android.synthetic.main.fragment_contact.*
import kotlinx.android.synthetic.main.item_card_social_account.view.*
import kotlinx.android.synthetic.main.item_contact_phone.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.yesButton

/**
 * Implementing IOnBackPressed lets the back key go through close, and so through the location and
 * note check, instead of leaving the screen directly.
 */
class Fragment : BaseFragment<ViewModel>(
        R.layout.fragment_contact,
        null,
        R.menu.menu_contact,
        ViewModel::class.java,
        true,
        Analytics.Screen.ContactDetails
),  IOnBackPressed
{
    // Back behaves like the action bar's back option: any unsaved location or changed note is
    // saved before the screen closes.
    override fun onBackPressed() { close() }

    // The note text last known to be saved on the server, or null when none has been recorded.
    // testNoteChangedAndDoAfter compares the editor text with it. It is set to the editor text
    // after a successful save, so an immediate second check sees no change.
    internal var initialNote: String? = null

    // Runs once a pending note update has been saved
    private var noteChangedAction: (() -> Unit) = { this.close() }

    // Built at construction with false, but the menu is only filled and attached to menu_holder in
    // setupActionBar.
    private lateinit var moreMenu: MyActionBarMenu

    init { moreMenu = MyActionBarMenu(false) }

    // Evaluates to null while the options menu is not inflated, which makes setSyncToPhoneVisible
    // a no-op at that point.
    private val optionSyncToPhone get() = menu?.findItem(R.id.sync_to_phone)

    override fun initViews() {
        label_event_name.visible(false)
        lay_introduced_by.visible(false)

        // Starts every field from a default card, so phones and social rows are cleared and
        // sections hide before any real data arrives.
        setupWithCard(API_Card())

        // Hands the fragment arguments to the view model, which starts loading the connection or
        // event contact observed in initObservers.
        viewModel.viewReady(arguments)

        organizer_events.visible(false)

        // Typing drives visibility through updateNotesHint: clearing the text hides the editor and
        // brings back the tap-to-add button.
        edit_notes.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString()
                updateNotesHint(value)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        // On focus with empty text, a single space is passed so the length check (1 > 0) keeps the
        // editor shown instead of swapping it back to the button just as the user starts typing.
        edit_notes.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && edit_notes.text?.length == 0) {
                updateNotesHint(" ")
            }
        }

        Sync.askForSyncSettingIfNot(activity, this)
        setupForLoggedOffState()
        adjustImageHeight()
        setupLocationView()

        // Without the feature flag, sharing is reached only through the other share button and the
        // overflow menu.
        if (!App.FEATURE_FLAG_SHARE_BUTTON_IN_CONTACT) {
            button_share_new.visible(false)
        }

        // Called without editEnabled, so the Edit option is absent until setEditVisible(true)
        // rebuilds the bar.
        setupActionBar(title = "")
    }

    // Returns null, and changes nothing, when the menu is not inflated yet.
    internal fun setSyncToPhoneVisible(set: Boolean) = optionSyncToPhone?.setVisible(set)

    internal fun setEditVisible(set: Boolean){
        setupActionBar(set)
    }

    // Does nothing for a null connection, and hides the sync option when contact sync is off
    // globally. Otherwise it shows the option only when a sync record exists for this connection
    // with sync false; in any other case the current visibility is left as is.
    internal fun checkSyncButtonVisibility(connection: API_Connection?) {
        if (connection == null) {
            return
        }
        if (!DataRepository.isSyncContactsEnabled) {
            setSyncToPhoneVisible(false)
            return
        }

        // blockingGet makes the main thread wait for this database query to finish.
        val contactSync = DB_MainThread.syncDAO().getByConnectionId(connection.id).blockingGet()
        if (contactSync != null && !contactSync.sync) {
            setSyncToPhoneVisible(true)
        }
    }

    // This button is visible only when logged out (see setupForLoggedOffState) and sends the user
    // to login with the create-account flag set.
    override fun initActions() {
        button_close.setOnClickListenerWithLogging {
            nav.navigate(R.id.login, bundleOf(ARG_ACTION_CREATE_ACCOUNT to true))
        }

        // Swaps the button for the editor, focuses it and opens the keyboard, so the user can type
        // at once.
        tap_to_add_notes_button.setOnClickListenerWithLogging {
            tap_to_add_notes_button.visible(false)
            edit_notes.visible(true)
            edit_notes.requestFocus()
            activity.showKB()
        }

        button_share_new.setOnClickListenerWithLogging(ShareActionB(this))
        button_share.setOnClickListenerWithLogging {
            shareData(viewModel.connection.value?.data)
        }

        button_save_to_phone.setOnClickListenerWithLogging {
            askSaveToPhoneBook(viewModel.connection.value?.data)
        }
        button_delete.setOnClickListenerWithLogging {
            askDelete()
        }

        media.setOnClickListenerWithLogging(ViewImageActionA(this))
    }

    // Keeps exactly one of the two views visible: the editor for non-empty text, the button for
    // empty text.
    private fun updateNotesHint(value: String) {
        edit_notes.visible(value.length > 0)
        tap_to_add_notes_button.visible(value.length == 0)
    }

    override fun initObservers() {

        viewModel.connection
                .observe(this, ::observeOnConnection)

        viewModel.contactFromEvent
                .observe(this, ::observeOnContactFromEvent)

        viewModel.introducedBy
                .observe(this, ::observeOnIntroduced)

        viewModel.contactDeletedAction
                .observe(this, ::observeOnContactDeleted)

        viewModel.title
                .observe(this, ::observeOnTitle)

        viewModel.notesUpdate
                .observe(this, ::observeOnNotesUpdate)

        location_view.locationUpdate.observe(this, ::observeOnLocationUpdate)
    }

    // Shows a location-specific loading title while the location view saves, and the saved message
    // when it finishes.
    private fun observeOnLocationUpdate(result: Request<Unit>) {
        observeOnUiState(result,
                gracefulDoneMessage = R.string.auto_savedProgressTitle,
                customLoadingTitle = R.string.deprecated_updating_location
        )
    }

    // The done step records the saved text first and only then runs the parked exit action. If the
    // action closes the screen, its own note check therefore finds nothing left to save.
    private fun observeOnNotesUpdate(result: Request<API_Connection>) {
        observeOnUiState(result,
                doneAction = {
                    initialNote = edit_notes.text.toString()
                    noteChangedAction()
                },
                gracefulDoneMessage = R.string.auto_savedProgressTitle,
                customLoadingTitle = R.string.deprecated_updating_note
        )
    }

    // The default details title is skipped, so the bar keeps the empty title set in
    // setupActionBar; any other resource id replaces it.
    private fun observeOnTitle(titleId: Int) {
        if (titleId != R.string.auto_contactDetailsTitle) {
            actionBar.setTitle(titleId)
        }
    }

    // After a successful delete the screen closes, still passing through the location and note
    // check in close.
    private fun observeOnContactDeleted(result: Request<Unit>) {
        observeOnUiState(result,
                doneAction = { close() },
                gracefulDoneMessage = R.string.auto_doneAction
        )
    }

    // A null result hides the introducer section. A connection without a contact leaves the
    // section exactly as it was.
    private fun observeOnIntroduced(data: API_Connection?) {
        data
                ?: kotlin.run {
                    lay_introduced_by.visible(false)
                    return
                }

        data.contact?.let { introducedBy ->
            introducer_name.text = introducedBy.name()
            introducer_position_at_company.text = positionAtCompanyOf(introducedBy.title, introducedBy.companyName)
            introducer_avatar.update(introducedBy.name(), introducedBy.image, data.getMediaUrl())

            lay_introduced_by.visible(true)
            lay_introduced_by.setOnClickListenerWithLogging {
                // Opens the introducer's own connection in another instance of this screen.
                nav.navigate(R.id.action_contact_to_contact, bundleOf(ARG_CONNECTION_ID to data.id))
            }
        }
    }

    // Fills all card views. Phone and social rows are removed before re-adding, so repeated calls
    // (the empty card in initViews, then loaded data) never duplicate rows. The email and website
    // listeners capture this card, so each call replaces them with ones for the newest card.
    internal fun setupWithCard(card: API_Card){
        media.visible(false)

        // A company card shows the company name as the title with an empty position line.
        if (card.isCompanyCard()) {
            name.text = card.companyName
            position_at_company.text = ""
        } else {
            name.text = card.name()
            position_at_company.text = card.positionAtCompany()
        }

        description.setOrHide(card.description)

        email.setOrHide(card.eMail, topline_email)
        email.setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_details_action,
                bundleOf("action" to "WriteEmail")
            )
            actionEmail(card.eMail)
        }
        phones.removeAllViews()
        card.phones.forEach { phone ->
            addPhone(phone)
        }

        // A null socialAccounts array counts as empty, so the section header hides.
        topline_socials.visible((card.socialAccounts ?: emptyArray()).size > 0)

        socials.removeAllViews()
        card.socialAccounts?.forEach { socialAccount ->
            addSocialAccount(layoutInflater, socialAccount)
        }

        address.setOrHide(card.postalAddress?.toString(), topline_address)

        website.setOrHide(card.website, topline_website)
        website.setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_details_action,
                bundleOf("action" to "OpenWebsite")
            )
            goToLink(card.website)
        }

        // Loads the card image into the header with a progress indicator, cropped to fill the
        // view.
        GlideApp.with(activity)
                .loadWithProgress(Images.getUrl(card.image))
                .centerCrop()
                .into(image)
    }

    // The close-to-login button appears only for logged-out users.
    private fun setupForLoggedOffState() {
        button_close.visible(!DataRepository.isLoggedIn())
    }

    // Requests fresh data each time the screen resumes, not just on first creation.
    override fun onResume() {
        viewModel.updateData()
        super.onResume()
    }

    // Rebuilds both the bar and the overflow menu on every call. The options are ordered Edit
    // (only when editEnabled), Share, Save to phone, Delete.
    private fun setupActionBar(editEnabled: Boolean = false, title: String? = null) {

        actionBar.setup(
                title,
                AppBarIconOption.BACK {
                    close()
                },
                AppBarIconOption(R.drawable.ic_appbar_option_more_horizontal) {
                    optionOpenMoreMenu()
                })

        val options = ArrayList<AppBarTextOption>()

        if(editEnabled){
            options.add(AppBarTextOption(resources.getString( R.string.auto_editAction), ::editClick))
        }

        options.add(AppBarTextOption(resources.getString(R.string.auto_shareContactAction), ShareActionA(this)))
        options.add(AppBarTextOption(resources.getString(R.string.auto_saveToPhoneAction), SaveToPhoneBookActionA(this)))

        options.add(AppBarTextOption(resources.getString(R.string.auto_delete), DeleteActionA(this)))
        moreMenu.setup(menu_holder, options)
    }

    private fun optionOpenMoreMenu() {
        moreMenu.showHide()
    }

    // Binds the location view to the current connection id from the view model.
    private fun setupLocationView() {
        location_view.setup(null, viewModel.getConnectionId())
        location_view.styleDividers(LocationView.Divider.TOP, 24)
    }

    // First makes the image square, with height equal to the content frame width, or 0 when the
    // frame size is unknown. adjustImageHeightForSize can shrink it later for wide images.
    private fun adjustImageHeight() {
        image.layoutParams.height = DataRepository.contentFrameSize?.x ?: 0
    }

    // Used when the contact comes from an event. Success shows the card and an organizer events
    // entry keyed by the card id; any error closes the screen. A 404 is reported with the
    // service-unavailable message, while other errors keep the default message.
    private fun observeOnContactFromEvent(result: Request<API_Card>) {

        setScreenNameSpecial(Analytics.Screen.SpeakerProfile)

        observeOnUiState(result,
            doneAction = {
                setupWithCard(result.data!!)
                styleAsEventContact(result.data!!.id)
            },
            errorAction = {
                close()
            },
            customErrorMessage  = if (ErrorUtils.is404(result.error)) {R.string.auto_serviceUnavailableAppError} else {null}
        )
    }

    private fun tint(view: ImageView) {
        view.setColorFilter(resources.getColor(R.color.events_text_header), PorterDuff.Mode.MULTIPLY)
    }

    private fun tintVector(view: ImageView) {
        view.setColorFilter(resources.getColor(R.color.events_text_header), PorterDuff.Mode.SRC_IN)
    }

    private fun styleAsEventContact(organizerId: Int) {
        organizer_events.visible(true)
        organizer_events.setOnClickListenerWithLogging(StyleAsEventContactAction(this, organizerId))
    }

    private fun observeOnConnection(result: Request<API_Connection>) {
        observeOnUiState(result,
            doneAction = ObserveOnConnectionAction(this, result)
        )
    }

    // Scales the image height to keep the w:h ratio at the content frame width
    internal fun adjustImageHeightForSize(w: Int, h: Int) {
        // Example: an image of 2000x1000 on a 1080 frame gives ratio 2000/1080 ≈ 1.85, so the
        // height becomes 1000/1.85 = 540. An unknown frame width returns early and leaves the
        // height as it was.
        val screenWidth = DataRepository.contentFrameSize?.x ?: 0
        if(screenWidth == 0) return

        // Only landscape images are resized. Portrait or square images keep the square height from
        // adjustImageHeight.
        if (w > h) {
            val ratio = w / screenWidth.toFloat()
            image.layoutParams.height = (h / ratio).toInt()
        }
    }

    // Returns true for the three handled menu ids; anything else goes to the base class.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionEdit -> editClick()
            R.id.introduce -> introduce(viewModel.connection.value?.data)
            R.id.sync_to_phone -> askSyncContact(viewModel.connection.value?.data)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Saves any pending location and note before opening the editor. The card and connection ids
    // are taken from the current connection and are null if it has not loaded.
    private fun editClick() {
        testNoteChangedAndDoAfter {
            nav.navigate(
                    R.id.action_contact_to_addedit,
                    bundleOf(
                            ARG_CARD_ID to viewModel.connection.value?.data?.contact?.id,
                            ARG_CONNECTION_ID to viewModel.connection.value?.data?.id,
                            ARG_ACTION_EDIT_CONTACT to true
                    )
            )
        }
    }

    internal fun askDelete() {
        // The contact is deleted only on confirmation. observeOnContactDeleted closes the screen on
        // success.
        requireActivity().alert(DeleteDialogBuilder(this)).show()
    }

    // Opens recipient selection with a one-element id list, so this contact becomes the one being
    // introduced.
    private fun introduce(connection: API_Connection?) {
        if (connection == null) return

        nav.navigate(
                R.id.action_contact_to_select_recipient,
                bundleOf(
                        ARG_SELECT_RECIPIENT to true,
                        ARG_IDS to arrayListOf(connection.id)
                )
        )
    }

    // Nothing happens until a connection is loaded; otherwise a confirmation dialog asks whether
    // to sync it.
    private fun askSyncContact(connection: API_Connection?) {
        if (connection == null) return

        requireActivity().alert(SyncContactDialogBuilder(this, connection)).show()
    }

    // Asks for contacts write permission at runtime. If granted, the contact is saved; if refused,
    // a dialog explains why it is needed. The contact is assumed non-null here and a null one
    // throws.
    internal fun askSaveToPhoneBook(connection: API_Connection?) {
        if (connection == null) return

        val rxPermissions = RxPermissions(this)
        rxPermissions
                .request(Manifest.permission.WRITE_CONTACTS)
                .subscribe { granted ->
                    if (granted) {
                        saveToPhoneBook(connection.contact!!)
                    } else {
                        requireActivity().alert(PhoneBookPermissionBuilder).show()
                    }
                }
    }

    // Copies only the fields the card has into a new device contact. A missing email, address,
    // website or description is omitted rather than written as empty; the email and address go in
    // with an empty label.
    private fun saveToPhoneBook(card: API_Card) {
        val contactData = ContactDataFactory.createEmpty()
        contactData.compositeName = card.name()
        if (card.eMail != null) {
            contactData.emailList = arrayListOf(Email(card.eMail, ""))
        }

        if (card.phones.isNotEmpty()) {
            // Each phone keeps its raw number and its type string; numberFormatted is used only on
            // screen.
            contactData.phoneList = card.phones.map { it -> PhoneNumber(it.number, it.type) }
        }
        if (card.postalAddress != null) {
            contactData.addressesList = arrayListOf(Address(card.postalAddress.toString(), ""))
        }
        if (card.website != null) {
            contactData.websitesList = arrayListOf(card.website)
        }
        if (card.description != null) {
            contactData.note = card.description
        }

        ContactsSaverBuilder(context).saveContact(contactData)

        Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_exported_to_phone)
        // The toast is shown as soon as saveContact returns, without checking its result.
        Toast.makeText(requireActivity(), R.string.auto_savedProgressTitle, Toast.LENGTH_SHORT).show()
    }

    // Opens a bottom sheet with four ways to pass the contact on: introduce inside the app, email,
    // SMS, or any app that accepts plain text. Every option dismisses the sheet after acting, and
    // only the last one logs contact_shared.
    internal fun shareDialog(connection: API_Connection?) {
        val contact = connection?.contact ?: return

        val sheetContent = activity.layoutInflater.inflate(R.layout.bottom_sheet_card_share, null)
        val bottomSheet = MyBottomSheet(this, sheetContent)

        sheetContent.fourth_weight.visible(false)
        sheetContent.lay_rapid.visible(true)
        sheetContent.option_rapid.setOnClickListenerWithLogging {
            introduce(connection)
            bottomSheet.dismiss()
        }

        sheetContent.option_email.setOnClickListenerWithLogging {
            // The empty scheme-specific part leaves the recipient open for the user to pick; the
            // card text goes in the body.
            val emailIntent = Intent(
                    ACTION_SENDTO, Uri.fromParts(
                    /*scheme = */ "mailto"
                    , /*ssp =    */ ""
                    , /*fragment*/null
            ))
                    .putExtra(EXTRA_SUBJECT, "")
                    .putExtra(EXTRA_TEXT, contact.shareData(resources))
            startActivity(Intent.createChooser(emailIntent, "Send email..."))
            bottomSheet.dismiss()
        }

        sheetContent.option_phone.setOnClickListenerWithLogging {
            val phoneIntent = Intent(
                    ACTION_SENDTO
                    ,Uri.fromParts(
                    /*scheme = */ "sms"
                    , /*ssp =    */ ""
                    , /*fragment*/null
            )
            )
                    .putExtra(EXTRA_TEXT, contact.shareData(resources))
            startActivity(Intent.createChooser(phoneIntent, "Send message..."))
            bottomSheet.dismiss()
        }

        sheetContent.option_other.setOnClickListenerWithLogging {
            val sendIntent = Intent(ACTION_SEND)
                    .putExtra(EXTRA_TEXT, contact.shareData(resources))
                    .setType("text/plain")

            // ACTION_SEND without a chooser throws ActivityNotFoundException when no app handles
            // it, which is caught here so a toast is shown instead.
            try {
                startActivity(sendIntent)
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_shared)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireActivity(), R.string.deprecated_toast_no_send_app, Toast.LENGTH_LONG).show()
            }
            bottomSheet.dismiss()
        }

        bottomSheet.show()
    }

    // Shares the contact text straight away with no sheet. When no app can take plain text, a
    // toast is shown in its place.
    private fun shareData(connection: API_Connection?) {
        val contact = connection?.contact ?: return
        val sendIntent = Intent(ACTION_SEND)
                .putExtra(EXTRA_TEXT, contact.shareData(resources))
                .setType("text/plain")

        try {
            startActivity(sendIntent)
            Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_shared)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireActivity(), R.string.deprecated_toast_no_send_app, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    // Logs the review request and may show the rate dialog before closing. The nested close
    // repeats the check, which then passes through for the note because initialNote matches the
    // editor text.
    override fun closeAsNavigateUp() {
        testNoteChangedAndDoAfter {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.app_review_requested)
            AppRate.showRateDialogIfMeetsConditions(activity)
            close()
        }
    }

    // Every close waits for the location and note check before the base class closes the screen.
    override fun close() {
        testNoteChangedAndDoAfter {
            super.close()
        }
    }

    // Saves a pending location, then the note if it changed, before running endAction
    internal fun testNoteChangedAndDoAfter(endAction: () -> Unit) {

        // The note step runs only after the location view has finished with any location save.
        location_view.testNeedSaveLocationAndDoAfter {
            edit_notes.clearFocus()
            // Stored before updateNote so observeOnNotesUpdate runs this action after the save;
            // when no save is needed it runs directly below.
            noteChangedAction = endAction
            val note = edit_notes.text.toString()
            // Examples: initialNote null with text "" means no save; null with "hi" saves; "hi"
            // with "hi" means no save; "hi" with "" saves, so clearing a note also goes to the
            // server.
            if ((initialNote == null && note.isNotEmpty())
                    || (initialNote != null && note != initialNote)) {
                viewModel.updateNote(edit_notes.text.toString())
            } else {
                endAction()
            }
        }
    }

    // Phones with a null or empty number get no row at all. The row shows the type and formatted
    // number, and tapping it dials the raw number.
    private fun addPhone(phone: API_Phone){
        if (phone.number.isNullOrEmpty()) {
            return
        }
        val view = layoutInflater.inflate(R.layout.item_contact_phone, phones, false)
        view.type.text = phone.type
        view.number.text = phone.numberFormatted

        view.phone_clickable_area.setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_details_action,
                    bundleOf("action" to "CallPhone"))
            actionDial(phone.number)
        }
        phones.addView(view)
    }

    private fun actionDial(number: String?) {
        if (number == null) return
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    private fun actionMessage(number: String?) {
        if (number == null) return
        startActivity(Intent(ACTION_VIEW, Uri.fromParts("sms", number, null)))
    }

    // The address becomes the mailto part, with an empty subject and body, and the user picks the
    // mail app through a chooser.
    private fun actionEmail(email: String?) {
        if (email == null) return
        startActivity(Intent.createChooser(
                Intent(ACTION_SENDTO, Uri.fromParts("mailto", email, null))
                        .putExtra(EXTRA_SUBJECT, "")
                        .putExtra(EXTRA_TEXT, ""),
                "Send email..."))
    }

    private fun goToLink(link: String?) {
        if (link == null) return
        val vURL = if (!link.startsWith("http")) {
            "http://$link"
        } else {
            link
        }
        App.context.startActivity(Intent(ACTION_VIEW).setData(Uri.parse(vURL)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // The displayed title falls back to userId when displayName is null or empty, and the link key
    // falls back the other way round. Neither value is checked again after the fallback.
    private fun addSocialAccount(layoutInflater:LayoutInflater, account: API_SocialAccount){
        var titleText = account.displayName

        if (titleText == null || titleText.isEmpty()) {
            titleText = account.userId
        }

        var linkTo = account.userId
        if (linkTo.isNullOrEmpty()) {
            linkTo = account.displayName
        }

        // Icon resource and profile link for the account's network
        val socialIconAndLink = AddSocialAccountLink(account, Ref.ObjectRef<String?>().apply { element = linkTo })

        val view = layoutInflater.inflate(R.layout.item_card_social_account, socials, false)

        // Returns the icon resource and profile link as a pair, or null when none can be resolved
        // for this account.
        val iconAndLink = socialIconAndLink()

        // When the result is null the inflated row is never added, so that account does not
        // appear. A non-empty accountUrl takes priority over the computed link.
        iconAndLink?.let{(resIcon,link) ->
            var linkingTo = account.accountUrl
            if(linkingTo.isNullOrEmpty()){
                linkingTo = link
            }
            view.icon.setImageResource(resIcon)
            view.user.text = titleText?:""

            view.setOnClickListenerWithLogging {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_social_viewed)
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_details_action,
                        bundleOf("action" to "ViewSocial"))
                goToLink(linkingTo)
            }
            socials?.addView(view)
        }
    }
}
