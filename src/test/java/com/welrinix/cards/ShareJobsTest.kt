/*
 * Robolectric tests that drive the cards app from its start through share, exchange and send flows
 * and check the results in two places: the screens the app shows and the records the in-process
 * stub server holds in Store. Each test logs a device in and, where needed, adds cards or other
 * users straight into Store. It then launches the activity, clicks real views and waits on
 * conditions through AppDriver. The private helpers at the bottom read Store under its lock, so
 * assertions see a consistent snapshot while the app's requests run. Tests depend on resetServer
 * clearing every piece of shared static state first.
 */
package com.welrinix.cards

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_NAME
import com.welrinix.base.ARG_PHONES_OR_EMAILS
import com.welrinix.base.OPTION_EMAIL
import com.welrinix.cards.ui.screens.cards.share.rapid.ShareRapidFragment
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.ui.screens.cards.share.rapid.ViewModel as RapidViewModel
import com.welrinix.cards.ui.screens.cards.connected.Fragment as ConnectedFragment
import com.welrinix.cards.ui.screens.cards.main.exchange_email.Fragment as ExchangeEmailFragment
import com.welrinix.cards.ui.screens.cards.main.exchange_phone.Fragment as ExchangePhoneFragment
import com.welrinix.cards.ui.screens.cards.send.Fragment as SendFragment
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.send_card_back.Fragment as SendCardBackFragment
import com.welrinix.cards.ui.screens.cards.send_one_card.Fragment as SendOneCardFragment
import stubserver.CodeRec
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.screens.cards.connect_referrer.Fragment as ConnectReferrerFragment
import com.welrinix.cards.ui.screens.cards.connected.possible.Fragment as PossibleFragment
import com.welrinix.cards.ui.screens.cards.main.share_enter.Fragment as ShareEnterFragment
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.ceryle.segmentedbutton.SegmentedButtonGroup
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.main.NavigationFragment
import com.welrinix.cards.ui.screens.cards.main.card.CardFragment
import com.welrinix.cards.ui.screens.cards.share.emailphone.ShareEmailPhoneFragment
import com.welrinix.cards.ui.screens.cards.share.link.ShareLinkFragment
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.screens.cards.share.Fragment as ShareFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubserver.ApiCard
import stubserver.CardKind
import stubserver.CardRec
import stubserver.Cards
import stubserver.ConnRec
import stubserver.ServerState
import stubserver.Store
import stubserver.StubServer

/** Sharing and exchanging cards (jobs.md C8, C10, C12, D15, D21, D22) from the app's start, between two users of the stand-in server. */
@RunWith(AppTestRunner::class)
class ShareJobsTest {
    /**
     * Root of every card link the app is expected to build. The stub server's port can change
     * between runs, so the link assertions below are built from this value.
     */
    private val base get() = "http://localhost:${StubServer.port}"

    /**
     * The server state, the Room database and DataRepository's static fields all outlive a single
     * test. Each must be cleared before launch, or the previous test's cards, contacts and flags
     * would leak into this one.
     */
    @Before
    fun resetServer() {
        ShadowLog.stream = System.out; ServerState.reset()
        DB_MainThread.clearAllTables() // the app's Room database is a top-level val: an earlier test's cards would show in the pager
        // A non-null cachedMyCards would let the app skip loading the cards this test posts. The
        // other two fields are flags a previous test may have set.
        DataRepository.cachedMyCards = null; DataRepository.justSavedCardId = null; DataRepository.animateNextCardCreatedWithScroll = false
    }

    @Test
    fun myCardIsSharedByLinkCopiedAndSentWithItsShareText() {
        // The card comes from the server's Store, so its token is the one the app's share link
        // must contain.
        val (controller, card) = launchWithMyCard()
        val activity = controller.get()
        openShare(activity)
        val link = fragmentOn<ShareLinkFragment>(activity).requireView()

        // The copy button puts only the bare card link on the clipboard. The share button below
        // adds a leading sentence to the same link.
        link.findViewById<View>(R.id.button_copy).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("$base/rapidcard/c/${card.token}", clip.getItemAt(0).text.toString())

        link.findViewById<View>(R.id.button_share).performClick()
        // The assertion expects an ACTION_SEND intent as the next started activity, not a chooser
        // wrapped around it.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("Here is my business card: $base/rapidcard/c/${card.token}", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun myCardIsSentByEmailAndByPhoneAndTheNewContactIsSavedWithANameOrSkipped() {
        val (controller, _) = launchWithMyCard()
        val activity = controller.get()
        openShare(activity)

        // Tab positions are used as shown: 1 is the e-mail page, 2 the phone page and 3 the
        // connection-code page of the share screen.
        selectTab(activity, 1)
        // More than one ShareEmailPhoneFragment can exist at once, so the e-mail one is picked by
        // its mode flag.
        val byEmail = AppDriver.fragments(activity).filterIsInstance<ShareEmailPhoneFragment>().first { it.getByEmail() }
        byEmail.field(R.id.name).text = "Nora Field"
        byEmail.field(R.id.emailphone).text = "nora@example.com"
        byEmail.requireView().findViewById<View>(R.id.button_send).performClick()
        // Sending creates the connection on the server before any name is saved. This wait checks
        // the contact by address alone.
        AppDriver.waitUntil(what = "contact by e-mail") { myContacts().any { it.second.eMail == "nora@example.com" } }
        AppDriver.waitUntil(what = "save prompt") { byEmail.requireView().findViewById<View>(R.id.done_layout).visibility == View.VISIBLE }
        // Saving gives the existing contact the typed name, so the test waits for the same address
        // with the new first name.
        byEmail.requireView().findViewById<View>(R.id.button_save).performClick()
        AppDriver.waitUntil(what = "contact named") { myContacts().any { it.second.eMail == "nora@example.com" && it.second.firstName == "Nora Field" } }

        // Saving closes the share screen, so it has to be reopened for the phone half.
        AppDriver.waitUntil(what = "share screen closed") { AppDriver.fragment<ShareFragment>(activity) == null }
        openShare(activity)
        selectTab(activity, 2)
        // Earlier pages can still be attached, so the phone page is told apart from them by being
        // the resumed one.
        val byPhone = AppDriver.fragments(activity).filterIsInstance<ShareEmailPhoneFragment>().first { !it.getByEmail() && it.isResumed }
        byPhone.field(R.id.emailphone).text = "+14155550199"
        byPhone.requireView().findViewById<View>(R.id.button_send).performClick()
        AppDriver.waitUntil(what = "contact by phone") { myContacts().any { it.second.phones.orEmpty().any { p -> p.number == "+14155550199" } } }
        AppDriver.waitUntil(what = "skip offered") { byPhone.requireView().findViewById<View>(R.id.done_layout).visibility == View.VISIBLE }
        // Skip removes the connection that sending just made. Afterwards the count must be 1,
        // which is only the e-mail contact saved above.
        byPhone.requireView().findViewById<View>(R.id.button_skip).performClick()
        AppDriver.waitUntil(what = "contact by phone dropped") { myContacts().none { it.second.phones.orEmpty().any { p -> p.number == "+14155550199" } } }
        assertEquals(1, myContacts().size)
    }


    @Test
    fun cardsAreExchangedByConnectionCodeAndTheNewContactIsShown() {
        val (controller, card) = launchWithMyCard()
        val activity = controller.get()
        val other = otherUserWithCard("Olga", "Other")
        // The other user's code goes straight into Store, just as that user's own device would
        // have asked for it.
        val otherCode = codeOf(other, 42)
        openShare(activity)
        selectTab(activity, 3)
        val rapid = fragmentOn<ShareRapidFragment>(activity).requireView()
        // My code is requested from the server when the code tab opens, so the test waits until
        // all six digit views are filled.
        AppDriver.waitUntil(what = "my code") { shownCode(rapid).length == 6 }
        assertEquals(serverCodeOf(card), shownCode(rapid))

        rapid.findViewById<View>(R.id.label_enter).performClick()
        // Counts up from 111111 to the first code Store does not hold, so the entered code is
        // surely unknown to the server. The check runs under the Store lock.
        val wrong = generateSequence(111111) { it + 1 }.first { c -> synchronized(Store) { !Store.codes.containsKey(c) } }
        enterCode(rapid, wrong.toString())
        AppDriver.waitUntil(what = "wrong code said") { rapid.findViewById<View>(R.id.hint_wrong_code).visibility == View.VISIBLE }
        // A wrong code must not create any connection.
        assertEquals(0, myContacts().size)

        enterCode(rapid, otherCode)
        val connected = fragmentOn<ConnectedFragment>(activity)
        assertEquals(listOf("Olga"), myContacts().map { it.second.firstName })
        assertEquals(listOf("Max"), contactsOf(other.ownerId!!).map { it.firstName })
        AppDriver.waitUntil(what = "the new contact's card") { connected.childOrParentHas<MyCardsPager.LargeCardFragment>() }
        // The view button opens the contact screen for the connection just made, passing its id as
        // ARG_CONNECTION_ID.
        connected.requireView().findViewById<View>(R.id.button_view).performClick()
        val shown = activity.nav.currentBackStackEntry!!
        assertEquals(R.id.contact, shown.destination.id)
        assertEquals(myContacts().single().first.id, shown.arguments!!.getInt(ARG_CONNECTION_ID))
    }

    @Test
    fun theConnectionCodeIsPaddedToSixDigitsAndKeptForTwentyMinutes() {
        val (controller, card) = launchWithMyCard()
        val activity = controller.get()
        // Makes the server hand out 42 as the next code, which lets the test check the zero
        // padding to "000042".
        ServerState.nextConnectCode = 42
        openShare(activity)
        selectTab(activity, 3)
        val rapid = fragmentOn<ShareRapidFragment>(activity)
        AppDriver.waitUntil(what = "my code") { shownCode(rapid.requireView()).length == 6 }
        val viewModel = ViewModelProvider(activity).get(RapidViewModel::class.java)
        assertEquals("000042", viewModel.sharingCode.value!!.code)
        assertEquals("000042", shownCode(rapid.requireView()))
        // The server gives a twenty-minute lifetime. Allowing up to 30 seconds less covers the
        // time that passed before the value was read, for example 1185 passes while 1201 fails.
        assertTrue(viewModel.sharingCode.value!!.expiresSeconds in 20 * 60L - 30..20 * 60L)

        // Switching to the entry pad and back must show the same code again, not a newly requested
        // one.
        rapid.requireView().findViewById<View>(R.id.label_enter).performClick()
        rapid.requireView().findViewById<View>(R.id.label_share).performClick()
        AppDriver.idle()
        assertEquals(serverCodeOf(card), shownCode(rapid.requireView()))
        // This icon closes the share screen. Reopening it below must reuse the stored code.
        AppDriver.fragment<ShareFragment>(activity)!!.requireView().findViewById<View>(R.id.option_left_icon).performClick()
        AppDriver.waitUntil(what = "share screen closed") { AppDriver.fragment<ShareFragment>(activity) == null }
        openShare(activity)
        selectTab(activity, 3)
        val again = fragmentOn<ShareRapidFragment>(activity).requireView()
        AppDriver.waitUntil(what = "my code again") { shownCode(again).length == 6 }
        assertEquals(serverCodeOf(card), shownCode(again))
        // Exactly one code record for my card proves that no second code was made across the tab
        // switch and the reopen.
        assertEquals(1, synchronized(Store) { Store.codes.values.count { it.cardId == card.id } })
    }

    /** C11: the referrer link came before my first card; with that card, the app asks to connect back, and the inviter gets my card. */
    @Test
    fun iConnectBackToThePersonWhoInvitedMe() {
        // The inviter's card exists before this device has a card of its own.
        val grace = otherUserWithCard("Grace", "Hopper")
        val token = loggedIn()
        val first = AppDriver.launch().get()
        AppDriver.waitUntil(what = "the main screen") { AppDriver.fragment<MainFragment>(first) != null }
        // Imitates the install-referrer broadcast. The referrer carries the inviter's card link,
        // URL-encoded, as its url parameter.
        first.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(first.packageName)
            .putExtra("referrer", "utm_source=share&url=" + Uri.encode("$base/rapidcard/c/${grace.token}")))
        // The referrer alone makes the inviter my contact and stores that connection's id as
        // persistentReferrerId.
        AppDriver.waitUntil(what = "the inviter as my contact") { DataRepository.persistentReferrerId == myContacts().singleOrNull()?.first?.id }
        assertEquals(0, contactsOf(grace.ownerId!!).size)

        // My first card is made on the server and a new launch follows, which must then offer to
        // connect back.
        ServerApi.call("POST", "cards", token, """{"firstName":"Max","lastName":"Sender"}""")
        val activity = AppDriver.launch().get()
        val screen = fragmentOn<ConnectReferrerFragment>(activity)
        AppDriver.waitUntil(what = "the inviter's card") {
            AppDriver.fragments(activity).any { it is MyCardsPager.LargeCardFragment && it.view?.findViewById<TextView>(R.id.large_name)?.text?.toString() == "Grace Hopper" }
        }
        // Accepting sends my card, so the inviter's only contact is me (first name Max), and the
        // screen closes itself.
        screen.requireView().findViewById<View>(R.id.button_view).performClick()
        AppDriver.waitUntil(what = "my card with the inviter") { contactsOf(grace.ownerId!!).map { it.firstName } == listOf("Max") }
        AppDriver.waitUntil(what = "the screen closed") { AppDriver.fragment<ConnectReferrerFragment>(activity) == null }
    }

    /** C10 (2): the main screen's code sheet (no way in from the menu) works when opened: my code, then the other's code, then the new contact's sheet. */
    @Test
    fun theMainScreensCodeSheetExchangesCardsWhenOpened() {
        val (controller, card) = launchWithMyCard()
        val activity = controller.get()
        val otherCode = codeOf(otherUserWithCard("Olga", "Other"), 4242)
        // clickRapid is private and no menu item reaches it, so reflection opens the code sheet.
        MainFragment::class.java.getDeclaredMethod("clickRapid").apply { isAccessible = true }.invoke(AppDriver.fragment<MainFragment>(activity))
        val sheet = fragmentOn<ShareEnterFragment>(activity).requireView()
        AppDriver.waitUntil(what = "my code") { shownCode(sheet).length == 6 }
        // The code shown must be one of the server's codes for my card, formatted as six digits
        // with zero padding.
        assertTrue(shownCode(sheet) in synchronized(Store) { Store.codes.values.filter { it.cardId == card.id }.map { String.format("%06d", it.code) } })

        // The right button switches the sheet from showing my code to the number pad.
        sheet.findViewById<View>(R.id.button_right).performClick()
        enterCode(sheet, otherCode)
        // Success shows the possible-contact screen with the other user's full name on a large
        // card.
        AppDriver.waitUntil(what = "the new contact's sheet") {
            AppDriver.fragment<PossibleFragment>(activity) != null &&
                AppDriver.fragments(activity).any { it is MyCardsPager.LargeCardFragment && it.view?.findViewById<TextView>(R.id.large_name)?.text?.toString() == "Olga Other" }
        }
        assertEquals(listOf("Olga"), myContacts().map { it.second.firstName })
    }

    @Test
    fun cardsAreExchangedByEmailAndByPhoneFromTheMainMenu() {
        val token = loggedIn() // two cards of mine: the sheets show the "connect as" picker
        listOf("Sender", "Other").forEach { ServerApi.call("POST", "cards", token, """{"firstName":"Max","lastName":"$it"}""") }
        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "my cards on the main screen") { AppDriver.fragment<CardFragment>(activity) != null }
        // The identity links a user to an address, so an exchange sent to that e-mail or phone
        // reaches this user.
        val byMail = otherUserWithCard("Emma", "Mail", identity = "email:emma@example.com")
        val byPhone = otherUserWithCard("Paul", "Phone", identity = "phone:+14155550123")

        openExchangeOption(activity, "option_email")
        val email = fragmentOn<ExchangeEmailFragment>(activity).requireView()
        email.findViewById<TextView>(R.id.name).text = "Emma Mail"
        email.findViewById<TextView>(R.id.email).text = "emma@example.com"
        email.findViewById<View>(R.id.button_send).performClick()
        AppDriver.waitUntil(what = "exchanged by e-mail") { contactsOf(byMail.ownerId!!).any { it.firstName == "Max" } }
        AppDriver.waitUntil(what = "e-mail sheet closed") { AppDriver.fragment<ExchangeEmailFragment>(activity) == null }

        openExchangeOption(activity, "option_phone")
        val phone = fragmentOn<ExchangePhoneFragment>(activity).requireView()
        phone.findViewById<TextView>(R.id.name).text = "Paul Phone"
        // The number is typed with spaces, yet the exchange still has to reach the user registered
        // under the unspaced number.
        phone.findViewById<TextView>(R.id.phone).text = "+1 415 555 0123"
        phone.findViewById<View>(R.id.button_send).performClick()
        AppDriver.waitUntil(what = "exchanged by phone") { contactsOf(byPhone.ownerId!!).any { it.firstName == "Max" } }
        // Both exchanges add a contact on my side as well, compared as a set of first names.
        assertEquals(setOf("Emma", "Paul"), myContacts().map { it.second.firstName }.toSet())
    }

    @Test
    fun theOlderSendScreenConnectsByPhoneAndThenSendsMyCardBackByEmail() {
        val (controller, _) = launchWithMyCard()
        val activity = controller.get()
        val paul = otherUserWithCard("Paul", "Phone", identity = "phone:+14155550123")
        // The send screen is opened by navigating straight to its destination.
        navController(activity).navigate(R.id.send)
        val send = fragmentOn<SendFragment>(activity).requireView()
        send.findViewById<TextView>(R.id.name).text = "Paul Phone"
        send.findViewById<TextView>(R.id.phone).text = "+14155550123"
        send.findViewById<TextView>(R.id.email).text = "paul@example.com"
        send.findViewById<View>(R.id.button_send).performClick()
        AppDriver.waitUntil(what = "contact by phone") { myContacts().any { it.second.phones.orEmpty().any { p -> p.number == "+14155550123" } } }
        // Connecting by phone gives the phone user my card at once, before any card is sent back.
        assertEquals(listOf("Max"), contactsOf(paul.ownerId!!).map { it.firstName })

        val back = fragmentOn<SendCardBackFragment>(activity).requireView()
        // The back screen is prefilled with the e-mail typed on the send screen, in its second
        // field.
        assertEquals("paul@example.com", back.findViewById<View>(R.id.field2).findViewById<TextView>(R.id.edit).text.toString())
        back.findViewById<View>(R.id.field2).findViewById<View>(R.id.radio_button).performClick()
        back.findViewById<View>(R.id.button_send).performClick()
        // Sending back by e-mail sets that address on my only contact.
        AppDriver.waitUntil(what = "my card sent back by e-mail") { myContacts().single().second.eMail == "paul@example.com" }
    }

    @Test
    fun sendingBackUsesThePhoneOrTheEmailAsChosenAndNothingElse() {
        val (controller, _) = launchWithMyCard()
        val activity = controller.get()
        val paul = otherUserWithCard("Paul", "Phone", identity = "phone:+14155550123")
        val emma = otherUserWithCard("Emma", "Mail", identity = "email:emma@example.com")
        val contact = synchronized(Store) { stubserver.Contacts.add(Store.users[myUserId()]!!, null, ApiCard(firstName = "Pat"), type = 0, incoming = false) }
        // The three entries fill field1, field2 and field3 in order: an invalid string, an e-mail
        // address and a phone number.
        navController(activity).navigate(R.id.send_card_back, bundleOf(ARG_CONNECTION_ID to contact.id, ARG_NAME to "Pat",
            ARG_PHONES_OR_EMAILS to arrayOf("not an address", "emma@example.com", "+14155550123")))
        val back = fragmentOn<SendCardBackFragment>(activity).requireView()
        fun pick(field: Int) { back.findViewById<View>(field).findViewById<View>(R.id.radio_button).performClick() }
        val send = back.findViewById<View>(R.id.button_send)
        // Sending needs a card of mine selected in the pager, so the test waits for one.
        AppDriver.waitUntil(what = "my cards in the picker") { back.findViewById<MyCardsPager>(R.id.pager).currentItem() != null }

        // The invalid entry must send nothing. This is proved below: the phone user still has no
        // contact and the e-mail user has exactly one.
        pick(R.id.field1); send.performClick(); AppDriver.idle()
        pick(R.id.field2); send.performClick()
        AppDriver.waitUntil(what = "sent by e-mail") { contactsOf(emma.ownerId!!).isNotEmpty() }
        assertEquals(0, contactsOf(paul.ownerId!!).size)
        pick(R.id.field3); send.performClick()
        AppDriver.waitUntil(what = "sent by phone") { contactsOf(paul.ownerId!!).isNotEmpty() }
        // Sending by phone must not send a second time to the e-mail user.
        assertEquals(1, contactsOf(emma.ownerId!!).size)
    }

    @Test
    fun theSendOneCardScreenSendsMyCardByEmailAndOpensAMail() {
        val (controller, card) = launchWithMyCard()
        val activity = controller.get()
        val emma = otherUserWithCard("Emma", "Mail", identity = "email:emma@example.com")
        // Registers a mailto handler so a mail app is found for the screen's mail intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Mail" } })
        // ARG_1 with OPTION_EMAIL puts the screen in e-mail mode for the card passed as
        // ARG_CARD_ID.
        navController(activity).navigate(R.id.send_one_card, bundleOf(ARG_CARD_ID to card.id, ARG_1 to OPTION_EMAIL))
        val screen = fragmentOn<SendOneCardFragment>(activity).requireView()
        screen.findViewById<TextView>(R.id.name).text = "Emma Mail"
        screen.findViewById<TextView>(R.id.contact_info).text = "emma@example.com"
        screen.findViewById<View>(R.id.button_send).performClick()
        // The mail intent goes to the typed address and carries the same share text as the link
        // tab.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("emma@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Here is my business card: $base/rapidcard/c/${card.token}", mail.getStringExtra(Intent.EXTRA_TEXT))
        AppDriver.waitUntil(what = "card sent by e-mail") { contactsOf(emma.ownerId!!).any { it.firstName == "Max" } }
        // The server also records the recipient as my contact, under the typed address.
        assertEquals(listOf("emma@example.com"), myContacts().map { it.second.eMail })
    }

    // ---- helpers

    /** A user logged in on this device before, with one card on the server: the app starts on the main screen with it. */
    private fun launchWithMyCard(): Pair<ActivityController<Activity>, CardRec> {
        // The device is logged in and the card is posted to the server before the launch, so the
        // app starts on the main screen with that card.
        val token = loggedIn()
        ServerApi.call("POST", "cards", token, """{"firstName":"Max","lastName":"Sender","eMail":"max@example.com"}""")
        val controller = AppDriver.launch()
        val activity = controller.get()
        AppDriver.waitUntil(what = "my card on the main screen") { AppDriver.fragment<CardFragment>(activity) != null }
        // single() fails if the server holds no card of mine or more than one.
        return controller to myCards().single()
    }

    /**
     * Sets the device token and the logged-in flag before any launch, so the app starts as a
     * signed-in user.
     */
    private fun loggedIn(): String {
        val token = ServerApi.loggedInDevice("max@example.com")
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        return token
    }

    /**
     * Only cards of kind MY count, which leaves out the contact cards that connections add to
     * Store.
     */
    private fun myCards(): List<CardRec> = synchronized(Store) { Store.cards.values.filter { it.kind == CardKind.MY && it.ownerId == myUserId() } }

    /**
     * Both non-null assertions fail if loggedIn has not run first or the token is unknown to the
     * server.
     */
    private fun myUserId(): Int = ServerState.userIdOf(DeviceTokenManager.deviceToken!!)!!

    /** A MY card of [userId], as made by POST cards from that user's device. */
    private fun newCard(userId: Int, first: String, last: String, email: String): CardRec = synchronized(Store) {
        val id = Store.newCardId()
        val token = Cards.newToken()
        val rec = CardRec(id, userId, CardKind.MY, ApiCard(id = id, firstName = first, lastName = last, eMail = email), token = token)
        // Registering the token as well lets a card link with that token resolve to this card.
        Store.cards[id] = rec
        Store.tokens[token] = id
        rec
    }


    /** The other device's user, with a card of its own (and, with [identity], logged in by e-mail or phone). */
    private fun otherUserWithCard(first: String, last: String, identity: String? = null): CardRec {
        // Registering the identity in Store's index as well as on the user lets an address lookup
        // find this user.
        val user = synchronized(Store) {
            Store.newUser().also { u -> identity?.let { u.identities += it; Store.identities[it] = u.id } }
        }
        // The card's e-mail is the lowercased first name at example.com.
        return newCard(user.id, first, last, "${first.lowercase()}@example.com")
    }

    /** The other device shows its connection code: [code] made by GET connect/{cardId}/number. */
    private fun codeOf(card: CardRec, code: Int): String = synchronized(Store) {
        // The record expires twenty minutes from now, the same lifetime the server gives.
        Store.codes[code] = CodeRec(code, card.id, System.currentTimeMillis() + 20 * 60_000)
        String.format("%06d", code)
    }

    /**
     * single() fails unless exactly one code exists for the card, so it also checks that no second
     * code was made.
     */
    private fun serverCodeOf(card: CardRec): String =
        String.format("%06d", synchronized(Store) { Store.codes.values.single { it.cardId == card.id }.code })

    /**
     * The code is read back by joining the six digit views in order.
     */
    private fun shownCode(view: View): String =
        listOf(R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4, R.id.digit5, R.id.digit6)
            .joinToString("") { view.findViewById<TextView>(it).text }

    private fun enterCode(view: View, code: String) {
        val pad = listOf(R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9)
        // Subtracting '0' turns each digit character into its key index. A character other than 0
        // to 9 gives a wrong index or throws.
        code.forEach { view.findViewById<View>(pad[it - '0']).performClick() }
        AppDriver.idle()
    }

    private fun contactsOfRecs(userId: Int): List<ConnRec> = synchronized(Store) { Store.connections.values.filter { it.ownerId == userId } }

    /**
     * The contact card must exist in Store, or the non-null assertion throws.
     */
    private fun contactsOf(userId: Int): List<ApiCard> = synchronized(Store) { contactsOfRecs(userId).map { Store.cards[it.contactCardId]!!.data } }

    /**
     * Despite its name, the receiver only supplies the activity. It checks every fragment
     * AppDriver lists for that activity.
     */
    private inline fun <reified T : Fragment> Fragment.childOrParentHas(): Boolean =
        AppDriver.fragments(requireActivity()).any { it is T && it.isAdded }

    private fun navController(activity: Activity): NavController =
        activity.nav

    /**
     * The left icon opens the main menu. The option is then looked up by its resource name inside
     * exchange_menu.
     */
    private fun openExchangeOption(activity: Activity, option: String) {
        val main = AppDriver.fragment<MainFragment>(activity)!!.requireView()
        main.findViewById<View>(R.id.option_left_icon).performClick()
        main.findViewById<View>(R.id.exchange_menu).findViewById<View>(activity.resources.getIdentifier(option, "id", activity.packageName)).performClick()
        AppDriver.idle()
    }

    /** My contacts on the server: the connection and its card's data. */
    private fun myContacts(): List<Pair<ConnRec, ApiCard>> = synchronized(Store) {
        val me = myUserId()
        Store.connections.values.filter { it.ownerId == me }.map { it to Store.cards[it.contactCardId]!!.data }
    }

    /**
     * The click goes to the clicks image inside the share button, not to the button itself.
     */
    private fun openShare(activity: Activity) {
        val card = AppDriver.fragment<CardFragment>(activity)!!.requireView()
        card.findViewById<View>(R.id.button_share).findViewById<ImageView>(R.id.clicks).performClick()
        AppDriver.waitUntil(what = "share screen") { AppDriver.fragment<ShareFragment>(activity) != null }
    }

    /**
     * Clicks the group child at position, which selects that share tab.
     */
    private fun selectTab(activity: Activity, position: Int) {
        (AppDriver.view(activity, "segmentedButtonGroup") as SegmentedButtonGroup).getChildAt(position).performClick()
        AppDriver.idle()
    }

    /**
     * Waits until a fragment of type T is shown, then returns it. The name of T's class labels the
     * wait.
     */
    private inline fun <reified T : Fragment> fragmentOn(activity: Activity): T {
        AppDriver.waitUntil(what = T::class.java.simpleName) { AppDriver.fragment<T>(activity) != null }
        return AppDriver.fragment<T>(activity)!!
    }

    /**
     * Looks up the EditableField with this id in the fragment's view. Tests set its text directly.
     */
    private fun Fragment.field(id: Int) = requireView().findViewById<EditableField>(id)
}
