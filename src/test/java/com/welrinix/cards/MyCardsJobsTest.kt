/*
 * Drives the card screens end to end under Robolectric: each test logs a device in against the
 * StubServer, launches the main activity, works the pager, forms, menus and dialogs through real
 * views, and then checks both the UI and the server's Store. The helpers at the bottom do the
 * shared steps. loggedIn sets the device token and login flag that later calls read.
 * launchWithCards posts cards over the server API before launching and waits until the pager
 * matches them. myCards reads the Store under its lock so assertions see what the server holds.
 * resetServer runs before each test to clear server state and the repository's leftover save
 * flags, so one test's state does not leak into the next.
 */
package com.welrinix.cards

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.main.card.CardFragment
import com.welrinix.cards.ui.screens.cards.main.nocards.NoCardsFragment
import com.welrinix.cards.ui.screens.cards.fullscreen.fragment.FullscreenFragment
import com.welrinix.cards.ui.screens.fullscreen.FullscreenSimpleActivity
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.views.EditableFieldGroup
import com.welrinix.cards.ui.screens.cards.addedit.Fragment as AddEditFragment
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import com.welrinix.cards.data.offline.OfflineOperationType
import com.welrinix.cards.data.offline.OfflineQueue
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.screens.cards.contact.Fragment as ContactFragment
import com.welrinix.cards.ui.screens.cards.contacts.Fragment as ContactsFragment
import stubserver.ApiCard
import stubserver.Cards
import stubserver.UriFront
import stubserver.CardKind
import stubserver.CardRec
import stubserver.ServerState
import stubserver.Store
import stubserver.StubServer
import java.io.File

/** My cards (jobs.md C1-C7, D20) from the app's start, against the stand-in server. */
@RunWith(AppTestRunner::class)
class MyCardsJobsTest {
    /**
     * A getter, so it is rebuilt on each read and follows whatever port StubServer holds then; the
     * QR, clipboard and photo checks compare against links built from it.
     */
    private val base get() = "http://localhost:${StubServer.port}"

    @Before
    fun resetServer() {
        // Reopening UriFront matters after the offline test, which closes it and leaves it closed.
        ShadowLog.stream = System.out; ServerState.reset(); UriFront.reopen()
        // a save that an earlier test left unseen by its main screen: the next main screen would look for it in a pager that may have no adapter yet, and throw
        DataRepository.justSavedCardId = null; DataRepository.animateNextCardCreatedWithScroll = false
    }

    /** C2: from the empty pager's "add" page, a card is made by hand with fields, an address and a cropped photo. */
    @Test
    fun myCardIsCreatedByHandWithFieldsAddressAndACroppedPhoto() {
        // Logging in first means the app starts with a device token already set.
        loggedIn()
        val activity = AppDriver.launch().get()
        // With no cards the pager holds only the no-cards page, so the form is reached through its
        // add button.
        val view = newCardScreen(activity)

        field(view, R.id.name).text = "Ada Lovelace"
        field(view, R.id.company).text = "Engines"
        field(view, R.id.position).text = "Analyst"
        field(view, R.id.email).text = "ada@example.com"
        // Phone and social entries are rows of an EditableFieldGroup; row 0 exists from the start,
        // while row 1 only exists after moreFields adds it.
        groupField(view, R.id.phones, 0).text = "+14155550100"
        moreFields(view, R.id.option_phone)
        groupField(view, R.id.phones, 1).text = "+14155550101"
        // On a social row, secondary holds the network name and text holds the account.
        groupField(view, R.id.socials, 0).apply { secondary = "Twitter"; text = "@ada" }
        moreFields(view, R.id.option_website)
        field(view, R.id.website).text = "ada.example.com"
        moreFields(view, R.id.option_address)
        // The address is not typed into the field: a tap on its clickable area opens a dialog, and
        // idle lets that dialog show before it is fetched.
        field(view, R.id.address).findViewById<View>(R.id.content_clickable_area).performClick()
        AppDriver.idle()
        // getLatestDialog returns the most recently shown dialog, so the address dialog must be
        // the last one opened here.
        val addressDialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        addressDialog.findViewById<EditableField>(R.id.line1).text = "12 Baker Street"
        addressDialog.findViewById<EditableField>(R.id.city).text = "London"
        addressDialog.findViewById<EditableField>(R.id.zip).text = "NW16XE"
        // The positive button writes the dialog's lines back into the form's address field.
        addressDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()

        // The photo button starts the cropper for a result; cropPhoto answers that request with an
        // 800x600 picture.
        view.findViewById<View>(R.id.button_add_photo).performClick()
        cropPhoto(activity, 800, 600)

        view.findViewById<View>(R.id.button_action).performClick()
        // Waiting on a set image implies the card exists too; single() below then also checks that
        // only one card was made.
        AppDriver.waitUntil(what = "the card with its photo on the server") { myCards().any { it.data.image != null } }
        val card = myCards().single().data
        // The single name field is split on the server: a two-word name becomes firstName and
        // lastName.
        assertEquals("Ada", card.firstName)
        assertEquals("Lovelace", card.lastName)
        assertEquals("Engines", card.companyName)
        assertEquals("Analyst", card.title)
        // Numbers are compared by digits only, so "+14155550100" as typed matches "14155550100"
        // whatever formatting is added on the way.
        assertEquals(listOf("14155550100", "14155550101"), card.phones.orEmpty().map { it.number!!.filter(Char::isDigit) })
        // "@ada" typed in the social row is stored as userId "ada", without the at sign.
        assertEquals("ada", card.socialAccounts.orEmpty().single().userId)
        assertEquals("ada.example.com", card.website)
        assertEquals("London", card.postalAddress!!.city)
        assertEquals("NW16XE", card.postalAddress!!.postalCode)
        // The card's image is a path, so base is prefixed to fetch the stored file.
        val photo = javax.imageio.ImageIO.read(java.net.URL(base + card.image))
        // The 800x600 pick comes back square and at least 400 wide, so the crop step shapes the
        // picture rather than passing it through unchanged.
        assertEquals(photo.width, photo.height)
        assertTrue(photo.width >= 400)
        // Awaited so the pager has caught up with the save before the test ends.
        AppDriver.waitUntil(what = "the new card in the pager") { AppDriver.fragment<CardFragment>(activity) != null }
    }


    /** C2: a social link typed on a new card names its network, whatever the case of its pattern's name. */
    @Test
    fun aSocialLinkTypedOnANewCardNamesItsNetwork() {
        loggedIn()
        val activity = AppDriver.launch().get()
        val social = groupField(newCardScreen(activity), R.id.socials, 0)
        // Only the link is typed; the network name must come from matching it.
        social.text = "linkedin.com/in/ada"
        // The expected value has one capital letter, "Linkedin", which is what the assertion pins
        // down.
        assertEquals("Linkedin", social.secondary)
    }

    /** C1: my cards come from the server into the pager, with the "add" page last; the badge counts new contacts. */
    @Test
    fun myCardsAreBrowsedInThePagerWithTheNewContactsBadge() {
        val token = loggedIn()
        // Three incoming contacts are added directly to the Store, under its lock, so the badge
        // has something to count.
        synchronized(Store) { repeat(3) { stubserver.Contacts.add(Store.users[myUserId()]!!, null, ApiCard(firstName = "New$it"), type = 0, incoming = true) } }
        // Without clearing, a badge fetch recorded by an earlier test in the same process would
        // block this one's fetch.
        clearBadgeRule()
        // Two cards give three pages: one per card plus the add page last.
        val controller = launchWithCards(token, """{"firstName":"Ada","lastName":"One"}""", """{"firstName":"Ada","lastName":"Two"}""")
        val activity = controller.get()
        val pager = AppDriver.view(activity, "pager") as ViewPager
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Ada One", shownCardName(activity))
        // setCurrentItem with smooth scroll off switches at once; idle lets the new page's
        // fragment attach before its name is read.
        pager.setCurrentItem(1, false); AppDriver.idle()
        assertEquals("Ada Two", shownCardName(activity))
        pager.setCurrentItem(2, false); AppDriver.idle()
        // Page 2, the last one, is the add page.
        assertNotNull(AppDriver.fragment<NoCardsFragment>(activity))
        AppDriver.waitUntil(what = "the badge on the contacts item") {
            // The safe call covers the badge view not existing yet; the text must read exactly
            // "3".
            activity.findViewById<TextView?>(R.id.contacts_badge)?.let { it.visibility == View.VISIBLE && it.text.toString() == "3" } == true
        }
    }

    /** C4: my card is edited (name changed, photo removed): PUT cards/{id} and DELETE cards/{id}/image. */
    @Test
    fun myCardIsEditedAndItsPhotoRemoved() {
        val token = loggedIn()
        // image = true uploads a 400x400 JPEG for the card, so there is a photo to remove.
        val controller = launchWithCards(token, """{"firstName":"Ada","lastName":"Lovelace"}""", image = true)
        val activity = controller.get()
        // openMoreOption goes through the card's more menu and returns the add/edit form's view.
        val view = openMoreOption(activity, R.string.auto_editAction)
        AppDriver.waitUntil(what = "the card in the form") { field(view, R.id.name).text == "Ada Lovelace" }
        field(view, R.id.name).text = "Ada King"
        view.findViewById<View>(R.id.button_change_photo).performClick()
        AppDriver.idle()
        // In the photo dialog the negative button is the remove choice.
        latestAlert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.idle()
        view.findViewById<View>(R.id.button_action).performClick()
        // Both requests must land: lastName "King" from the typed "Ada King", and a null image.
        AppDriver.waitUntil(what = "the edit on the server") { myCards().single().data.let { it.lastName == "King" && it.image == null } }
    }

    /** C4 offline: with the server out of reach, the edit is kept in the app and queued for the background replay. */
    @Test
    fun myCardEditedWhileTheServerIsUnreachableIsKeptAndQueued() {
        val token = loggedIn()
        val activity = launchWithCards(token, """{"firstName":"Ada","lastName":"Lovelace"}""").get()
        // The id is read before the edit so the local copy can be looked up afterwards.
        val id = myCards().single().id
        val view = openMoreOption(activity, R.string.auto_editAction)
        AppDriver.waitUntil(what = "the card in the form") { field(view, R.id.name).text == "Ada Lovelace" }
        field(view, R.id.name).text = "Ada King"
        UriFront.close() // and the network is down, so that WorkManager leaves the queue alone
        (DataRepository.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient).connectionPool().evictAll()
        // The shadow ConnectivityManager reports a disconnected Wi-Fi network, completing the
        // offline setup.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED))
        view.findViewById<View>(R.id.button_action).performClick()
        // The local Room row, read through the DAO's blocking call, shows the edit took effect in
        // the app.
        AppDriver.waitUntil(what = "the edit kept in the app") { DB_MainThread.cardsDAO().get(id).blockingGet()?.lastName == "King" }
        // Exactly one queued operation, and it is an EDIT.
        assertEquals(listOf(OfflineOperationType.EDIT), OfflineQueue.readQueue().map { it.offlineOperation?.type })
        // The server still has the old last name, so nothing reached it.
        assertEquals("Lovelace", myCards().single().data.lastName)
    }

    /** D20: the image attached to a contact I made, tapped on its edit screen, is shown full screen. */
    @Test
    fun anAttachedImageIsShownFullScreenFromTheEditScreen() {
        val token = loggedIn()
        val activity = launchWithCards(token, """{"firstName":"Ada","lastName":"Lovelace"}""").get()
        // The contact is created in the Store with incoming = false, and a 64x48 JPEG is stored as
        // its single media item.
        synchronized(Store) {
            val contact = stubserver.Contacts.add(Store.users[myUserId()]!!, null, ApiCard(firstName = "Paper", lastName = "Card"), type = 0, incoming = false)
            contact.media += stubserver.ApiMediaItem(Store.newMediaId(), stubserver.ApiMedia(Cards.storeFile(jpeg()), 0))
        }
        AppDriver.click(activity, "item_contacts")
        // fragmentOn waits for the contacts fragment before its list is looked up.
        val list = fragmentOn<ContactsFragment>(activity).requireView().findViewById<View>(R.id.contacts)
        val recycler = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        // laidOut forces a measure and layout at 1080x20000 so the recycler binds its rows without
        // a real window; the wait repeats this until a row shows the name.
        AppDriver.waitUntil(what = "the contact in the list") { laidOut(recycler).let { r -> (0 until r.childCount).any { r.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() == "Paper Card" } } }
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name)?.text?.toString() == "Paper Card" }.performClick()
        val contact = fragmentOn<ContactFragment>(activity).requireView()
        AppDriver.waitUntil(what = "the contact's edit option") { contact.findViewById<TextView>(R.id.name).text.toString() == "Paper Card" }
        // The action bar's right icon opens the menu that holds the edit option.
        contact.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_right_icon1).performClick(); AppDriver.idle()
        // findAll walks the whole menu subtree, so the label is found at any depth.
        val edit = findAll(contact.findViewById(R.id.menu_holder)).first { it is TextView && it.text.toString() == activity.getString(R.string.auto_editAction) }
        // The label view may have no listener itself, so the nearest ancestor that has one takes
        // the click.
        generateSequence(edit) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val media = fragmentOn<AddEditFragment>(activity).requireView().findViewById<ImageView>(R.id.media)
        // A BitmapDrawable means the attached image has been loaded into the view.
        AppDriver.waitUntil(what = "the attached image") { media.drawable is BitmapDrawable }
        media.performClick()
        // The tap must lead to the full_image fragment, whose image view is then awaited the same
        // way.
        val full = fragmentOn<com.welrinix.cards.ui.screens.cards.full_image.Fragment>(activity).requireView().findViewById<ImageView>(R.id.image)
        AppDriver.waitUntil(what = "the image full screen") { full.drawable is BitmapDrawable }
    }

    /** C5 + C6: my card is cloned into a second one (POST cards), then that one is deleted (DELETE cards/{id}). */
    @Test
    fun myCardIsClonedAndTheCloneDeleted() {
        val token = loggedIn()
        val controller = launchWithCards(token, """{"firstName":"Ada","lastName":"Lovelace","companyName":"Engines"}""")
        val activity = controller.get()
        // Clone opens the same form prefilled from the shown card.
        val view = openMoreOption(activity, R.string.auto_cloneAction)
        AppDriver.waitUntil(what = "the card in the form") { field(view, R.id.name).text == "Ada Lovelace" }
        field(view, R.id.company).text = "Looms"
        view.findViewById<View>(R.id.button_action).performClick()
        AppDriver.waitUntil(what = "the clone on the server") { myCards().size == 2 }
        // myCards sorts by id, so the original comes first and the clone, with company "Looms",
        // second.
        assertEquals(listOf("Engines", "Looms"), myCards().map { it.data.companyName })

        // runCatching covers the moments when the pager view is missing, such as while the form is
        // still on screen; 3 pages means two cards plus the add page.
        AppDriver.waitUntil(what = "two cards in the pager") { runCatching { (AppDriver.view(activity, "pager") as ViewPager).adapter?.count == 3 }.getOrDefault(false) }
        val pager = AppDriver.view(activity, "pager") as ViewPager
        // Index 1 is the clone, having the higher id.
        val clone = myCards()[1]
        pager.setCurrentItem(1, false)
        AppDriver.idle()
        // The fragment at position 1 must hold the clone before the delete, or the original would
        // be removed instead.
        assertEquals(clone.id, cardAt(activity, pager, 1)!!.card.id)
        openMoreMenu(activity, R.string.auto_delete)
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The one card left must be the lowest-id one.
        AppDriver.waitUntil(what = "the clone deleted") { myCards().map { it.id } == listOf(myCards().first().id) && myCards().size == 1 }
        assertEquals("Engines", myCards().single().data.companyName)
    }

    /** C7: a tap on my card opens it full screen with the QR of its link; a long press copies the link; the hint shows once. */
    @Test
    fun myCardIsShownFullScreenWithItsQrCodeAndItsLinkCopied() {
        // Reset so this run counts as the first full-screen view and the hint is due.
        App.isOnboardingFullscreenShownOnce = false
        val token = loggedIn()
        val controller = launchWithCards(token, """{"firstName":"Ada","lastName":"Lovelace"}""")
        val activity = controller.get()
        val card = myCards().single()
        val fullscreen = openFullscreen(activity)
        val qr = fullscreen.findViewById<ImageView>(R.id.qr_code)
        AppDriver.waitUntil(what = "the QR code") { qr.drawable is BitmapDrawable }
        // The full-screen QR holds base plus "/rapidcard/c/" plus the card's token, decoded back
        // with ZXing.
        assertEquals("$base/rapidcard/c/${card.token}", decodeQr((qr.drawable as BitmapDrawable).bitmap))
        assertEquals("Ada Lovelace", fullscreen.findViewById<TextView>(R.id.name).text.toString())

        // A long press copies that same link into the clipboard's first item.
        qr.performLongClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("$base/rapidcard/c/${card.token}", clip.getItemAt(0).text.toString())

        val hint = fullscreen.findViewById<View>(R.id.onboarding_message)
        AppDriver.waitUntil(what = "the hint") { hint.visibility == View.VISIBLE }
        fullscreen.findViewById<View>(R.id.onboarding_close).performClick()
        qr.performClick()
        AppDriver.idle()
        // A plain tap on the QR finishes the full-screen activity.
        assertTrue(fullscreen.isFinishing)
        val again = openFullscreen(activity)
        // Two seconds are idled so any delayed show of the hint would have run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // Once closed, the hint stays hidden on the next open.
        assertEquals(View.GONE, again.findViewById<View>(R.id.onboarding_message).visibility)
    }

    /** The rules under these jobs: a card needs a name or a company; a company card drops name and title; the small QR shows the exchange link. */
    @Test
    fun aCardNeedsANameOrACompanyAndACompanyCardKeepsOnlyTheCompany() {
        val token = loggedIn()
        val controller = launchWithCards(token, """{"firstName":"Ada","lastName":"Lovelace"}""")
        val activity = controller.get()
        val card = myCards().single()
        val small = AppDriver.fragment<CardFragment>(activity)!!.requireView().findViewById<ImageView>(R.id.qr_code_small)
        // The small QR holds the "/x/" exchange link, unlike the "/c/" one shown full screen;
        // runCatching treats an unset drawable or an undecodable picture as not ready yet.
        AppDriver.waitUntil(what = "the small QR of the exchange link") { runCatching { decodeQr((small.drawable as BitmapDrawable).bitmap) }.getOrNull() == "$base/rapidcard/x/${card.token}" }

        val noCards = AppDriver.view(activity, "pager") as ViewPager
        // With one card, page 1 is the add page that newCardScreen opens the form from.
        noCards.setCurrentItem(1, false); AppDriver.idle()
        val view = newCardScreen(activity)
        field(view, R.id.position).text = "Analyst"
        view.findViewById<View>(R.id.button_action).performClick()
        // With only a title filled, the save is refused with an error on the name, and the server
        // keeps one card.
        AppDriver.waitUntil(what = "the error on the name") { field(view, R.id.name).getField().error != null }
        assertEquals(1, myCards().size)

        field(view, R.id.name).text = "Ada Lovelace"
        view.findViewById<android.widget.CompoundButton>(R.id.company_card).isChecked = true
        AppDriver.idle()
        // Checking company card empties the name field.
        assertEquals("", field(view, R.id.name).text)
        view.findViewById<View>(R.id.button_action).performClick()
        // Now the missing company is the error, and the name field shows none.
        AppDriver.waitUntil(what = "the error on the company") { field(view, R.id.company).getField().error != null }
        assertNull(field(view, R.id.name).getField().error)
        field(view, R.id.company).text = "Engines"
        view.findViewById<View>(R.id.button_action).performClick()
        AppDriver.waitUntil(what = "the company card") { myCards().size == 2 }
        val company = myCards()[1].data
        assertEquals("Engines", company.companyName)
        // An empty string counts as absent, so null or "" both pass.
        assertNull(company.firstName?.takeIf { it.isNotEmpty() })
        assertNull(company.title?.takeIf { it.isNotEmpty() })
        // the save closes the form: the main screen's return is awaited here, not left to run in the next test
        AppDriver.waitUntil(what = "back on my cards") { AppDriver.fragment<MainFragment>(activity) != null }
    }

    /** Each return to the last card checks the onboarding hints again; the checks don't pile up their subscriptions. */
    @Test
    fun returningToTheLastCardChecksTheOnboardingOnce() {
        val activity = launchWithCards(loggedIn(), """{"firstName":"Ada","lastName":"Lovelace"}""").get()
        val pager = AppDriver.view(activity, "pager") as ViewPager
        val card = cardAt(activity, pager, 0)!!
        // obs.size() counts the card fragment's subscriptions before the trips.
        val subscriptions = card.obs.size()
        // Each round leaves the last card for the add page and comes back, three times.
        repeat(3) { pager.currentItem = 1; AppDriver.idle(); pager.currentItem = 0; AppDriver.idle() }
        // The count is unchanged, so a return does not leave extra subscriptions behind.
        assertEquals(subscriptions, card.obs.size())
    }

    // ---- helpers

    private fun loggedIn(): String {
        // The returned token identifies the device for the Device header and for myUserId.
        val token = ServerApi.loggedInDevice("ada@example.com")
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        return token
    }

    private fun launchWithCards(token: String, vararg json: String, image: Boolean = false): ActivityController<Activity> {
        // Each JSON body is POSTed as a card before the launch so the first load can see it; the
        // returned id is used for the optional image upload.
        json.forEach { val id = org.json.JSONObject(ServerApi.call("POST", "cards", token, it)).getInt("id"); if (image) uploadImage(token, id) }
        val controller = AppDriver.launch()
        // Room (a top-level val) may still hold an earlier test's cards: wait for the server's ones
        val tokens = myCards().map { it.token }
        AppDriver.waitUntil(what = "my cards on the main screen") {
            // Two conditions: the page count equals these cards plus the add page, and a resumed
            // CardFragment shows one of these tokens, so cards left in Room cannot satisfy the
            // wait alone.
            runCatching { (AppDriver.view(controller.get(), "pager") as ViewPager).adapter?.count == tokens.size + 1 }.getOrDefault(false) &&
                AppDriver.fragments(controller.get()).filterIsInstance<CardFragment>().any { it.isResumed && it.card.connectionToken in tokens }
        }
        return controller
    }

    private fun uploadImage(token: String, cardId: Int) {
        // PUTs a blank 400x400 JPEG straight to the card's image endpoint with the Device header.
        val conn = java.net.URL("$base/api/v1/u/cards/$cardId/image").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "PUT"
        conn.setRequestProperty("Device", token)
        conn.setRequestProperty("Content-Type", "image/jpeg")
        conn.doOutput = true
        val image = java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB)
        conn.outputStream.use { javax.imageio.ImageIO.write(image, "jpg", it) }
        // check throws unless the status is 2xx, failing the test at setup.
        check(conn.responseCode in 200..299)
    }

    /** The badge rule allows one fetch in 5 minutes per process; a launch stands for a new process. */
    private fun clearBadgeRule() {
        // Reads the private static lastTimeApplied map by reflection and empties it, so the next
        // rule check behaves as if the rule never ran.
        val companion = com.welrinix.cards.utils.rules.Rule::class.java.getDeclaredField("lastTimeApplied").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") (companion.get(null) as MutableMap<Any, Long>).clear()
    }

    private fun shownCardName(activity: Activity): String {
        val pager = AppDriver.view(activity, "pager") as ViewPager
        // The pager's current item picks the CardFragment whose name view is read; !! fails if
        // that page has no view yet.
        return cardAt(activity, pager, pager.currentItem)!!.requireView().findViewById<TextView>(R.id.name).text.toString()
    }

    /**
     * Matched on the int stored under ARG_2 in its arguments, and only when added with a view,
     * since the pager keeps fragments for other pages too.
     */
    private fun cardAt(activity: Activity, pager: ViewPager, position: Int): CardFragment? =
        AppDriver.fragments(activity).filterIsInstance<CardFragment>().firstOrNull { it.isAdded && it.view != null && it.arguments?.getInt(com.welrinix.base.ARG_2) == position }

    /** The shown card's "more" menu, then the option with [text]. */
    private fun openMoreMenu(activity: Activity, text: Int) {
        val pager = AppDriver.view(activity, "pager") as ViewPager
        val card = cardAt(activity, pager, pager.currentItem)!!.requireView()
        card.findViewById<View>(R.id.button_more).performClick()
        AppDriver.idle()
        // The label is resolved from the string resource, so matching uses the same text the menu
        // shows.
        val label = activity.getString(text)
        val menu = card.findViewById<ViewGroup>(R.id.menu_frame_lay).findViewById<ViewGroup>(R.id.lay_menu)
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { it.findViewById<TextView>(R.id.menu_text)?.text?.toString() == label }.performClick()
        AppDriver.idle()
    }

    private fun openMoreOption(activity: Activity, text: Int): View {
        openMoreMenu(activity, text)
        return fragmentOn<AddEditFragment>(activity).requireView()
    }

    private fun openFullscreen(activity: Activity): FullscreenSimpleActivity {
        val pager = AppDriver.view(activity, "pager") as ViewPager
        cardAt(activity, pager, pager.currentItem)!!.requireView().findViewById<View>(R.id.image).performClick()
        var started: Intent? = null
        // nextStartedActivity takes the queued intent off the shadow, so it is kept in started
        // once seen.
        AppDriver.waitUntil(what = "the fullscreen activity started") { started = shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(FullscreenSimpleActivity::class.java.name, started!!.component!!.className)
        // Robolectric does not start the new activity by itself, so it is built from the captured
        // intent and set up here.
        val fullscreen = Robolectric.buildActivity(FullscreenSimpleActivity::class.java, started).setup().get()
        AppDriver.waitUntil(what = "the fullscreen card") { AppDriver.fragment<FullscreenFragment>(fullscreen) != null }
        return fullscreen
    }

    /**
     * Idles first so pending updates reach the adapter, then measures and lays out at an exact
     * 1080 by 20000 so many rows fit in one pass.
     */
    private fun laidOut(r: androidx.recyclerview.widget.RecyclerView) = r.apply { AppDriver.idle(); measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 20000) }

    /**
     * A 64x48 RGB image written as JPEG bytes, used as a contact's media file.
     */
    private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /**
     * Depth first, with each view listed before its children.
     */
    private fun findAll(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())

    private fun latestAlert(): android.app.AlertDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog

    /**
     * Both !! fail unless loggedIn ran first and the server knows the token.
     */
    private fun myUserId(): Int = ServerState.userIdOf(DeviceTokenManager.deviceToken!!)!!

    private fun myCards(): List<CardRec> = synchronized(Store) {
        // Only MY cards of this user, sorted by id so index 0 is the oldest.
        Store.cards.values.filter { it.kind == CardKind.MY && it.ownerId == myUserId() }.sortedBy { it.id }
    }

    private inline fun <reified T : Fragment> fragmentOn(activity: androidx.fragment.app.FragmentActivity): T {
        // The fragment's simple class name labels the wait.
        AppDriver.waitUntil(what = T::class.java.simpleName) { AppDriver.fragment<T>(activity) != null }
        return AppDriver.fragment<T>(activity)!!
    }

    private fun field(view: View, id: Int) = view.findViewById<EditableField>(id)

    /**
     * Rows are the children of lay_group; getChildAt returns null past the last row, which the
     * cast turns into an exception.
     */
    private fun groupField(view: View, id: Int, index: Int): EditableField =
        view.findViewById<EditableFieldGroup>(id).findViewById<LinearLayout>(R.id.lay_group).getChildAt(index) as EditableField

    /** The add/edit screen for a new card, opened from the no-cards page's "add" and the sheet's "create". */
    private fun newCardScreen(activity: Activity): View {
        // The add button opens a bottom sheet; idle lets it show before its create option is
        // looked up.
        fragmentOn<NoCardsFragment>(activity).requireView().findViewById<View>(R.id.big_button_add).performClick()
        AppDriver.idle()
        sheetView(R.id.option_create).findViewById<View>(R.id.lay_button).performClick()
        return fragmentOn<AddEditFragment>(activity).requireView()
    }

    /** The latest bottom sheet's view with [id]. */
    private fun sheetView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    private fun moreFields(view: View, option: Int) {
        // The more-fields button opens a sheet, and option picks which field is added to the form.
        view.findViewById<View>(R.id.button_add_more_fields).performClick()
        AppDriver.idle()
        sheetView(option).performClick()
        AppDriver.idle()
    }

    /** Answers the cropper's start: the stand-in cropper crops a picked [w]x[h] JPEG, and its result goes back to the app. */
    private fun cropPhoto(activity: Activity, w: Int, h: Int) {
        // The cropper must be the last activity started for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, started.intent.component!!.className)
        // The picked picture is written as a w-by-h JPEG at quality 90 to a temp file whose file
        // URI becomes the intent's data.
        val picked = File.createTempFile("picked", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Setting up the cropper with that data runs it through: it must already be finishing, and
        // its result code and intent go back to the app as the answer to the original request.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, Intent(started.intent).setData(Uri.fromFile(picked))).setup()
        val shadow = shadowOf(cropper.get())
        assertTrue(cropper.get().isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        AppDriver.idle()
    }

    private fun decodeQr(bitmap: Bitmap): String {
        // A 40-pixel white border is added around the bitmap for the reader: a 200x200 bitmap
        // becomes 280x280, and its pixel (0,0) lands at index 40*280+40 = 11240.
        val m = 40
        val w = bitmap.width + 2 * m
        val h = bitmap.height + 2 * m
        val pixels = IntArray(w * h) { 0xFFFFFFFF.toInt() }
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) pixels[(y + m) * w + x + m] = bitmap.getPixel(x, y)
        // decode throws if no code is found, which the small-QR wait catches through runCatching.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))).text
    }
}
