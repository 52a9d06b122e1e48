/*
 * Drives the app's contacts features end to end under Robolectric. Each test logs in through the
 * real onboarding screens, then puts contacts straight into the server's Store while holding its
 * lock. It then taps through the contacts list, a contact's screen, the add/edit screen and bottom
 * sheets, and checks both what the views show and what reached Store, the Room database or the
 * phone book. resetServer runs before every test because the server state, the PhoneBook rows, the
 * Room database and FileProvider's path cache all outlive a single test. The private helpers at
 * the end find views by id, lay out RecyclerViews so their rows exist as child views, and feed
 * started activities their results by hand. PhoneBook answers contacts-provider calls only for the
 * tests that call its register first.
 */
package com.welrinix.cards

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.base.syncHash
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.main.NavigationFragment
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.contacts.Fragment as ContactsFragment
import com.welrinix.cards.ui.screens.cards.contact.Fragment as ContactFragment
import com.welrinix.cards.ui.screens.cards.addedit.Fragment as AddEditFragment
import com.welrinix.cards.ui.screens.LocationSearchActivity
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.screens.cards.contacts.export.Fragment as ExportFragment
import com.welrinix.cards.ui.screens.cards.login.enter_value.Fragment as EnterValueFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import com.welrinix.cards.ui.views.contacts_list.ContactsList
import com.welrinix.cards.ui.views.contacts_list.contactFilter
import com.welrinix.cards.ui.views.contacts_list.contactItem
import com.welrinix.cards.utils.highlightedText
import android.text.style.ForegroundColorSpan
import android.accounts.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubserver.ApiCard
import stubserver.ApiLocation
import stubserver.ApiPhone
import stubserver.CardKind
import stubserver.CardRec
import stubserver.Cards
import stubserver.ServerState
import stubserver.Store

/** The contacts jobs (jobs.md D1-D8, D11-D14, D16-D19) from the app's start, against the stand-in server. */
@RunWith(AppTestRunner::class)
class ContactsJobsTest {
    /**
     * A getter rather than a stored value, so each use fetches the application of the test that is
     * running; it is used for resource strings and the files folder.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetServer() {
        // Robolectric's log goes to standard output. The PhoneBook rows are cleared under the same
        // lock that its insert, query and delete take, because the app may still touch them from a
        // worker thread.
        ShadowLog.stream = System.out; ServerState.reset(); synchronized(PhoneBook.rows) { PhoneBook.rows.clear() }
        DB_MainThread.clearAllTables() // the app's Room database is a top-level val: it outlives a test
        // FileProvider keeps each authority's paths in a static cache, made with an earlier test's files folder
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * One server connection pair plus one connection queued through DeferredJob before the list
     * opens, so the list has to merge what the server returns with what is still waiting to be
     * sent.
     */
    @Test
    fun theContactsTabListsServerAndOfflineContactsRefreshesAndClearsTheBadge() {
        val activity = launchLoggedIn().get()
        addContacts("Ada Lovelace", "Alan Turing")
        // This contact exists only in the app's pending work and never in Store, so seeing it
        // proves the list reads the queued job as well as the server's data.
        DeferredJob.createConnection(API_Connection(contact = API_Card(firstName = "Olga", lastName = "Offline")))
        val list = openContacts(activity)
        AppDriver.waitUntil(what = "server and offline contacts") { list.shownNames().toSet() == setOf("Ada Lovelace", "Alan Turing", "Olga Offline") }
        // Opening the list is expected to zero the user's badge on the server; it is read under
        // the Store lock because the server side may be writing it concurrently.
        AppDriver.waitUntil(what = "badge reset") { synchronized(Store) { Store.users[myUserId()]!!.badge } == 0 }

        // This contact is added on the server only after the first load, so it can appear only
        // through the reload that the refresh listener starts.
        addContacts("Grace Hopper")
        pullToRefresh(list)
        AppDriver.waitUntil(what = "refreshed list") { "Grace Hopper" in list.shownNames() }
    }

    /**
     * Search narrows the list by a name fragment, the filter sheet switches between grouping by
     * first letter and grouping by tag, and the letter dialog offers one entry per letter group.
     */
    @Test
    fun contactsAreSearchedGroupedByNameOrTagAndJumpedToByLetter() {
        val activity = launchLoggedIn().get()
        val ids = addContacts("Ada Lovelace", "Alan Turing", "Grace Hopper")
        // Only the third contact gets a location, which the tag sort uses as its group; the other
        // two have none.
        synchronized(Store) { Store.connections[ids[2]]!!.location = ApiLocation("Web Summit", null) }
        val list = openContacts(activity)
        AppDriver.waitUntil(what = "contacts") { list.shownNames().size == 3 }

        // Passing false leaves the query unsubmitted, so the list has to filter on the text change
        // alone.
        list.findViewById<SearchView>(R.id.search).setQuery("lov", false)
        AppDriver.waitUntil(what = "search result") { list.shownNames() == listOf("Ada Lovelace") }
        list.findViewById<SearchView>(R.id.search).setQuery("", false)
        AppDriver.waitUntil(what = "all again") { list.shownNames().size == 3 }

        applyFilterSheet(activity, list, sortChip = 0)
        // Sorting by name groups by first letter: two names start with A and one with G, giving
        // exactly two headers.
        assertEquals(listOf("A", "G"), list.shownGroups())
        applyFilterSheet(activity, list, sortChip = 2)
        // Sorting by tag puts the tagged contact's group first and the untagged ones under a
        // header with empty text. The names then follow the group order, so the tagged contact
        // comes first.
        assertEquals(listOf("Web Summit", ""), list.shownGroups())
        assertEquals(listOf("Grace Hopper", "Ada Lovelace", "Alan Turing"), list.shownNames())

        applyFilterSheet(activity, list, sortChip = 0)
        // Name sort is restored first so that the letter dialog's entries match the A and G
        // headers checked above.
        list.showDialogNames { it.name }
        val dialog = ShadowAlertDialog.getLatestDialog()
        // The dialog's RecyclerView is never laid out by Robolectric on its own, so laidOut forces
        // a measure and layout before its children are read.
        val letters = dialog.findViewById<RecyclerView>(R.id.dialog_recycler).laidOut()
        assertEquals(listOf("A", "G"), (0 until letters.childCount).map { (letters.getChildAt(it).findViewById<TextView>(R.id.symbol)).text.toString() })
    }

    /**
     * In delete mode a tap on a row selects it rather than opening it; two of the three are
     * chosen, so only the middle id may survive.
     */
    @Test
    fun selectedContactsAreDeleted() {
        val activity = launchLoggedIn().get()
        val (ids, list) = threeContactsListed(activity)

        moreMenu(activity, list, R.string.auto_deleteContactsAction)
        list.clickName("Ada Lovelace"); list.clickName("Grace Hopper")
        confirmDelete(activity)

        // Only this test's ids are kept, in Store's key order, so the result is exactly the one
        // unselected connection.
        AppDriver.waitUntil(what = "deleted on the server") { synchronized(Store) { Store.connections.keys.filter { it in ids } } == listOf(ids[1]) }
        AppDriver.waitUntil(what = "list after delete") { list.shownNames() == listOf("Alan Turing") }
    }

    /**
     * "Select all" during a search must cover only the rows the search left, so the two contacts
     * that do not match survive.
     */
    @Test
    fun selectAllDuringASearchDeletesOnlyTheContactsFound() {
        val activity = launchLoggedIn().get()
        val (ids, list) = threeContactsListed(activity)
        list.findViewById<SearchView>(R.id.search).setQuery("lov", false)
        AppDriver.waitUntil(what = "search result") { list.shownNames() == listOf("Ada Lovelace") }

        moreMenu(activity, list, R.string.auto_deleteContactsAction)
        // In selection mode the action bar's first right icon selects all; the idle lets the
        // selection reach the list before the delete bar is used.
        list.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_right_icon1).performClick(); AppDriver.idle()
        confirmDelete(activity)

        // drop(1) is every id except the first, which is the only contact matching the search.
        AppDriver.waitUntil(what = "deleted on the server") { synchronized(Store) { Store.connections.keys.filter { it in ids } } == ids.drop(1) }
        AppDriver.waitUntil(what = "list after delete") { "Ada Lovelace" !in list.shownNames() }
    }

    /**
     * Selection mode chooses one of two contacts, the export screen lists it, and its export
     * button sends a CSV through the FileProvider. The file's header and row are then checked.
     */
    @Test
    fun selectedContactsAreExportedToACsvFileSharedThroughTheFileProvider() {
        val activity = launchLoggedIn().get()
        val ids = addContacts("Ada Lovelace", "Alan Turing")
        // The address given to the first contact has commas in its text, so the CSV must quote
        // that field for the row to keep its column count.
        synchronized(Store) { Store.cards[Store.connections[ids[0]]!!.contactCardId]!!.let { it.data = it.data.copy(postalAddress = stubserver.ApiPostalAddress("12 Clay Lane", city = "Bristol", postalCode = "BS1 4DJ")) } }
        val list = openContacts(activity)
        AppDriver.waitUntil(what = "contacts") { list.shownNames().size == 2 }

        moreMenu(activity, list, R.string.auto_exportSpreadsheetAction)
        list.clickName("Ada Lovelace")
        AppDriver.click(activity, "button_action")
        AppDriver.waitUntil(what = "export screen") { AppDriver.fragment<ExportFragment>(activity) != null }
        val export = AppDriver.fragment<ExportFragment>(activity)!!
        AppDriver.waitUntil(what = "contacts to export") { export.requireView().findViewById<ContactsList>(R.id.contacts).shownNames() == listOf("Ada Lovelace") }
        export.requireView().findViewById<View>(R.id.button_export).performClick()

        // The export starts the send intent from the activity, so it is read from the activity's
        // shadow. Its stream URI uses the package name as authority, and its last segment names
        // the file under filesDir/csv.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.packageName, uri.authority)
        val csv = java.io.File(app.filesDir, "csv/" + uri.lastPathSegment).readLines()
        // The header has no quoted commas, so a plain split on commas gives the true column count.
        assertEquals(17, csv[0].split(",").size)
        // A plain split is still correct for the first ten fields, because the quoted address sits
        // later, at index 12.
        assertEquals(listOf("Ada", "Lovelace", "", "", "", "ada@example.com", "", "", "", "+44 20 7946 0001"),
            csv[1].split(",").take(10))
        // The lookahead keeps a comma only if an even number of quotes follows it. In a,"b, c",d
        // the comma inside the quotes has one quote after it and is skipped, while the comma
        // before d has none and splits.
        val row = csv[1].split(Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) // commas outside quotes
        assertEquals(17, row.size)
        // The quotes stay in the field because the split only cuts and never unquotes.
        assertEquals("\"12 Clay Lane, Bristol, BS1 4DJ\"", row[12])
        // One header line plus one data line, since only one contact was selected.
        assertEquals(2, csv.size)
    }

    /**
     * PhoneBook must be registered and the contact permissions granted before the app starts, so
     * the sync prompt's positive answer can write there. Changing a card on the server and
     * refreshing then rewrites that contact.
     */
    @Test
    fun contactsAreAutoSavedToThePhoneBookUnderTheAppAccountAndRewrittenWhenChanged() {
        PhoneBook.register()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
        val activity = launchLoggedIn().get()
        val ids = addContacts("Ada Lovelace", "Alan Turing")
        val list = openContacts(activity)
        AppDriver.waitUntil(what = "sync prompt") { ShadowAlertDialog.getLatestDialog() is AlertDialog }
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // PhoneBook.names reads the data1 field of StructuredName rows, so this compares the
        // display names written by the app.
        AppDriver.waitUntil(what = "contacts in the phone book") { PhoneBook.names().toSet() == setOf("Ada Lovelace", "Alan Turing") }
        assertTrue(DataRepository.isSyncContactsEnabled)
        // Turning on sync is expected to add exactly one account of the app's sync type to
        // AccountManager.
        assertEquals(1, AccountManager.get(app).getAccountsByType(Sync.ACCOUNT_TYPE).size)
        // Rows without a mimetype are raw contacts in PhoneBook's model, and each of them must
        // carry the app's account type.
        assertTrue(synchronized(PhoneBook.rows) { PhoneBook.rows.toList() }.filter { it["mimetype"] == null }.all { it["account_type"] == Sync.ACCOUNT_TYPE })

        synchronized(Store) { Store.cards[Store.connections[ids[0]]!!.contactCardId]!!.let { it.data = it.data.copy(lastName = "King") } }
        pullToRefresh(list)
        // Set equality fails if the old name's row were left behind alongside the new one, so this
        // also checks that the changed contact's earlier row was removed.
        AppDriver.waitUntil(what = "changed contact rewritten") { PhoneBook.names().toSet() == setOf("Ada King", "Alan Turing") }
    }

    /**
     * A contact with an introducer, an event, a media photo, a profile image, a website and a
     * social account. Each of its actions is checked by the intent it starts, and the media and
     * introducer links by the screen they open.
     */
    @Test
    fun aContactsScreenShowsItsDetailsAndDialsMailsAndOpensLinksMediaIntroducerAndEvent() {
        val activity = launchLoggedIn().get()
        val (ada, alan) = addContacts("Ada Lovelace", "Alan Turing")
        // The first event that ServerState seeds; its title is compared with the label on the
        // contact's screen.
        val event = ServerState.seedEventIds.first()
        synchronized(Store) {
            // Marks the second contact as the introducer and attaches one media item whose file is
            // a small JPEG made by jpeg.
            Store.connections[ada]!!.apply { introducedById = alan; siteId = event; media += stubserver.ApiMediaItem(Store.newMediaId(), stubserver.ApiMedia(Cards.storeFile(jpeg()), 0)) }
            // The website is stored without a scheme; the opened URL has http prepended, which the
            // later check expects.
            Store.cards[Store.connections[ada]!!.contactCardId]!!.let { it.data = it.data.copy(website = "ada.example.com", image = Cards.storeFile(jpeg()),
                socialAccounts = listOf(stubserver.ApiSocialAccount(stubserver.ApiSocialAccountType("Twitter"), userId = "ada"))) }
        }
        val screen = openContact(activity, openContacts(activity), "Ada Lovelace")
        val view = screen.requireView()
        AppDriver.waitUntil(what = "introducer and event") { view.findViewById<TextView>(R.id.introducer_name).text.toString() == "Alan Turing" }
        assertEquals(synchronized(Store) { Store.events[event]!!.event.title }, view.findViewById<TextView>(R.id.label_event_name).text.toString())
        // Opening the screen is expected to set myWasOnceOpened on the connection's row in Room;
        // blockingGet reads it synchronously.
        assertTrue(DB_MainThread.connectionsDAO().get(ada).blockingGet()!!.myWasOnceOpened)
        // Both images count as loaded only once their ImageViews hold a BitmapDrawable; before
        // that they hold a placeholder or nothing.
        AppDriver.waitUntil(what = "photo and media loaded") { listOf(R.id.image, R.id.media).all { (view.findViewById<android.widget.ImageView>(it).drawable) is android.graphics.drawable.BitmapDrawable } }

        view.findViewById<ViewGroup>(R.id.phones).getChildAt(0).findViewById<View>(R.id.phone_clickable_area).performClick()
        // The dial intent's data is the tel URI of the first phone number that addContacts gave
        // this contact.
        assertEquals(Uri.parse("tel:+44 20 7946 0001"), shadowOf(activity).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); it.data })
        view.findViewById<View>(R.id.email).performClick()
        // The mail action starts an intent that carries the actual mail intent in EXTRA_INTENT, so
        // the test unwraps it and compares scheme plus scheme-specific part.
        assertEquals("mailto:ada@example.com", shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.let { it!!.scheme + ":" + it.schemeSpecificPart })
        view.findViewById<View>(R.id.website).performClick()
        // Website and social links are started from the application context rather than the
        // activity, so they are read from the application's shadow.
        assertEquals("http://ada.example.com", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        view.findViewById<ViewGroup>(R.id.socials).getChildAt(0).performClick()
        assertEquals("https://twitter.com/ada", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        view.findViewById<View>(R.id.media).performClick()
        AppDriver.waitUntil(what = "full image") { AppDriver.fragment<com.welrinix.cards.ui.screens.cards.full_image.Fragment>(activity) != null }
        // Back from the full image rebuilds the contact's screen, so the introducer is waited for
        // again on the new fragment before it is tapped.
        activity.onBackPressed()
        AppDriver.waitUntil(what = "back on the contact") { AppDriver.fragment<ContactFragment>(activity) != null }
        val back = AppDriver.fragment<ContactFragment>(activity)!!
        AppDriver.waitUntil(what = "introducer again") { back.requireView().findViewById<TextView>(R.id.introducer_name).text.toString() == "Alan Turing" }
        back.requireView().findViewById<View>(R.id.lay_introduced_by).performClick()
        AppDriver.waitUntil(what = "the introducer's screen") { AppDriver.fragment<ContactFragment>(activity)?.requireView()?.findViewById<TextView>(R.id.name)?.text?.toString() == "Alan Turing" }
    }

    /**
     * A tag picked through the location search screen and a typed note are both sent to the server
     * only when the contact's screen is left by its action bar's left icon.
     */
    @Test
    fun aNoteAndAWhereWeMetTagTypedOnTheContactsScreenAreSavedWhenItIsLeft() {
        val activity = launchLoggedIn().get()
        val (ada, alan) = addContacts("Ada Lovelace", "Alan Turing")
        // The tag is given to the other contact, so "Web Summit" appears on this contact's screen
        // only as a tag the server offers.
        synchronized(Store) { Store.connections[alan]!!.location = ApiLocation("Web Summit", null) }
        val view = openContact(activity, openContacts(activity), "Ada Lovelace").requireView()
        AppDriver.waitUntil(what = "the server's tags") { findAll(view.findViewById(R.id.lay_server_tags)).mapNotNull { (it as? TextView)?.text?.toString() } == listOf("Web Summit") }

        view.findViewById<View>(R.id.lay_top).performClick(); AppDriver.idle()
        // The location search is started for a result, and Robolectric does not run it. The test
        // builds it from the started intent, and tapping a result hands the choice back to the
        // contact's screen.
        val search = Robolectric.buildActivity(LocationSearchActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        search.findViewById<TextView>(R.id.location_query).text = "Expo Hall"
        // The first result row is taken after the query text is set; the idle lets the returned
        // choice reach the contact's location tag.
        search.findViewById<ViewGroup>(R.id.location_results).getChildAt(0).performClick(); AppDriver.idle()
        assertEquals("Expo Hall", view.findViewById<TextView>(R.id.location_tag).text.toString())
        view.findViewById<View>(R.id.tap_to_add_notes_button).performClick()
        view.findViewById<TextView>(R.id.edit_notes).text = "Met at the expo"

        view.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_left_icon).performClick()
        // Both values are compared as one pair, so the wait ends only when the tag and the note
        // have both reached the server.
        AppDriver.waitUntil(what = "tag and note on the server") { synchronized(Store) { Store.connections[ada]!!.let { it.location?.description to it.description } } == ("Expo Hall" to "Met at the expo") }
        AppDriver.waitUntil(what = "back on the list") { AppDriver.fragment<ContactsFragment>(activity) != null }
    }

    /** The action bar's up on a contact's screen (closeAsNavigateUp) saves a typed note before it leaves. */
    @Test
    fun upOnAContactsScreenSavesTheNote() {
        val activity = launchLoggedIn().get()
        val (ada) = addContacts("Ada Lovelace")
        val view = openContact(activity, openContacts(activity), "Ada Lovelace").requireView()
        view.findViewById<View>(R.id.tap_to_add_notes_button).performClick()
        view.findViewById<TextView>(R.id.edit_notes).text = "Met at the expo"
        // android.R.id.home is what the action bar's up button dispatches.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        AppDriver.waitUntil(what = "the note on the server") { synchronized(Store) { Store.connections[ada]!!.description } == "Met at the expo" }
        AppDriver.waitUntil(what = "back on the list") { AppDriver.fragment<ContactsFragment>(activity) != null }
    }

    /** Up on the separate contacts screen (the Cards screen's "Contacts") first leaves selection mode, then the screen. */
    @Test
    fun upOnTheContactsScreenLeavesSelectionModeThenTheScreen() {
        val activity = launchLoggedIn().get()
        addContacts("Ada Lovelace")
        // This menu item opens the contacts screen outside the bottom navigation, the screen whose
        // up handling is tested here.
        shadowOf(activity).clickMenuItem(R.id.action_contacts)
        AppDriver.waitUntil(what = "contacts screen") { AppDriver.fragment<ContactsFragment>(activity) != null }
        val screen = AppDriver.fragment<ContactsFragment>(activity)!!
        val list = screen.requireView().findViewById<ContactsList>(R.id.contacts)
        AppDriver.waitUntil(what = "contacts") { list.shownNames().isNotEmpty() }
        // A long click enters selection mode and shows the bottom bar for delete, export and
        // introduce.
        list.row("Ada Lovelace").performLongClick(); AppDriver.idle()
        val selectionBar = screen.requireView().findViewById<View>(R.id.bottom_lay_delete_export_intro)
        assertTrue(selectionBar.isShown)
        // The first up only leaves selection mode: the bar hides and the screen stays resumed.
        // Only the second up returns to the Cards screen.
        shadowOf(activity).clickMenuItem(android.R.id.home); AppDriver.idle()
        assertFalse(selectionBar.isShown)
        assertTrue(screen.isResumed)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        AppDriver.waitUntil(what = "the Cards screen") { AppDriver.fragment<MainFragment>(activity) != null }
    }

    /**
     * A contact added by hand has no source card, so editing it changes its own card; the new
     * surname must reach the server and the contact's screen.
     */
    @Test
    fun aManuallyAddedContactIsEditedFromItsScreen() {
        val activity = launchLoggedIn().get()
        // A null card and incoming = false make this a hand-made entry rather than an exchanged
        // card.
        val id = synchronized(Store) { stubserver.Contacts.add(Store.users[myUserId()]!!, null, ApiCard(firstName = "Ada", lastName = "Lovelace"), type = 0, incoming = false).id }
        contactMenu(openContact(activity, openContacts(activity), "Ada Lovelace"), R.string.auto_editAction)

        AppDriver.waitUntil(what = "the contact in the edit screen") { AppDriver.fragment<AddEditFragment>(activity)?.requireView()?.findViewById<EditableField>(R.id.name)?.text == "Ada Lovelace" }
        val edit = AppDriver.fragment<AddEditFragment>(activity)!!.requireView()
        // The single name field holds first and last name; the server check below expects the
        // second word to become the last name.
        edit.findViewById<EditableField>(R.id.name).text = "Ada King"
        edit.findViewById<View>(R.id.button_action).performClick()

        AppDriver.waitUntil(what = "the edit on the server") { synchronized(Store) { Store.cards[Store.connections[id]!!.contactCardId]!!.data.lastName } == "King" }
        AppDriver.waitUntil(what = "the contact's screen again") { AppDriver.fragment<ContactFragment>(activity)?.requireView()?.findViewById<TextView>(R.id.name)?.text?.toString() == "Ada King" }
    }

    /**
     * The contact's screen shares a link, saves to the phone book and deletes. Only WRITE_CONTACTS
     * is granted here, and there is no sync prompt.
     */
    @Test
    fun aContactIsSharedSavedToThePhoneBookAndDeletedFromItsScreen() {
        PhoneBook.register()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        val activity = launchLoggedIn().get()
        val (ada) = addContacts("Ada Lovelace", "Alan Turing")
        val list = openContacts(activity)
        val screen = openContact(activity, list, "Ada Lovelace")

        screen.requireView().findViewById<View>(R.id.button_share_new).performClick()
        bottomSheetView(activity, R.id.option_other).performClick()
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        // A contact made from another user's card shares the token of that source card, not the
        // token of its own contact card.
        val token = synchronized(Store) { Store.cards[Store.cards[Store.connections[ada]!!.contactCardId]!!.sourceCardId]!!.token }
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/rapidcard/c/$token"))

        screen.requireView().findViewById<View>(R.id.button_save_to_phone).performClick()
        // A list equal to one name means exactly one StructuredName row was written.
        AppDriver.waitUntil(what = "the contact in the phone book") { PhoneBook.names() == listOf("Ada Lovelace") }
        // The phone number is kept in a data row's data1 field.
        assertTrue(synchronized(PhoneBook.rows) { PhoneBook.rows.any { it["data1"] == "+44 20 7946 0001" } })

        screen.requireView().findViewById<View>(R.id.button_delete).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil(what = "deleted on the server") { synchronized(Store) { ada !in Store.connections } }
        AppDriver.waitUntil(what = "the list without it") { AppDriver.fragment<ContactsFragment>(activity)?.view?.findViewById<ContactsList>(R.id.contacts)?.shownNames() == listOf("Alan Turing") }
    }

    /** A contact added by hand is shared by its own link. */
    @Test
    fun aContactAddedByHandIsSharedByItsLink() {
        val activity = launchLoggedIn().get()
        val id = synchronized(Store) { stubserver.Contacts.add(Store.users[myUserId()]!!, null, ApiCard(firstName = "Ada", lastName = "King"), type = 0, incoming = false).id }
        openContact(activity, openContacts(activity), "Ada King").requireView().findViewById<View>(R.id.button_share_new).performClick()
        bottomSheetView(activity, R.id.option_other).performClick()
        val token = synchronized(Store) { Store.cards[Store.connections[id]!!.contactCardId]!!.token }
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/rapidcard/c/$token"))
    }

    /**
     * Adds a contact by hand with name, e-mail and a cropped photo, then checks the server has the
     * card and its image. After declining the phone-book prompt, a second hand-made contact is
     * saved as well.
     */
    @Test
    fun aContactAddedByHandWithAPhotoIsOnTheServer() {
        val activity = launchLoggedIn().get()
        openContacts(activity)
        AppDriver.click(activity, "button_add")
        bottomSheetView(activity, R.id.option_manual).performClick()
        AppDriver.waitUntil(what = "the add screen") { AppDriver.fragment<AddEditFragment>(activity) != null }
        val edit = AppDriver.fragment<AddEditFragment>(activity)!!.requireView()
        edit.findViewById<EditableField>(R.id.name).text = "Grace Hopper"
        edit.findViewById<EditableField>(R.id.email).text = "grace@example.com"
        edit.findViewById<View>(R.id.button_add_photo).performClick()
        // The photo button starts the cropper for a result; cropPhoto answers it, and the
        // change-photo button appears once the image arrives.
        cropPhoto(activity)
        AppDriver.waitUntil(what = "the photo shown") { edit.findViewById<View>(R.id.button_change_photo).visibility == View.VISIBLE }
        edit.findViewById<View>(R.id.button_action).performClick()

        // singleOrNull keeps waiting while none or more than one of the user's connections exist,
        // and it stops only once the single one has an image.
        AppDriver.waitUntil(what = "the contact with its photo on the server") { synchronized(Store) { Store.connections.values.singleOrNull { it.ownerId == myUserId() }?.let { Store.cards[it.contactCardId]!!.data.image } } != null }
        val card = synchronized(Store) { Store.cards[Store.connections.values.single { it.ownerId == myUserId() }.contactCardId]!!.data }
        assertEquals(listOf("Grace", "Hopper", "grace@example.com"), listOf(card.firstName, card.lastName, card.eMail))
        AppDriver.waitUntil(what = "back on the list") { AppDriver.fragment<ContactsFragment>(activity) != null }

        // The prompt appears after the first save; the negative button declines syncing so the
        // session can go on.
        AppDriver.waitUntil(what = "the phone-book prompt") { ShadowAlertDialog.getLatestDialog() is AlertDialog }
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppDriver.click(activity, "button_add") // a second contact of the session is saved too
        bottomSheetView(activity, R.id.option_manual).performClick()
        AppDriver.waitUntil(what = "the add screen again") { AppDriver.fragment<AddEditFragment>(activity) != null }
        AppDriver.fragment<AddEditFragment>(activity)!!.requireView().apply { findViewById<EditableField>(R.id.name).text = "Alan Turing"; findViewById<View>(R.id.button_action).performClick() }
        AppDriver.waitUntil(what = "the second contact on the server") { synchronized(Store) { Store.connections.values.count { it.ownerId == myUserId() } } == 2 }
    }

    /**
     * Contacts can be filtered by which of my cards went to them. Two of my cards, each exchanged
     * with one other user, plus one contact added by hand give three chips with a count of one
     * each.
     */
    @Test
    fun contactsAreFilteredByTheCardOfMineThatWentToThem() {
        val token = ServerApi.loggedInDevice("me@example.com")
        // The cards are made through the server API before the app starts. Their titles become the
        // chip labels, and each returned id is used in the exchange below.
        val (work, home) = listOf("Engineer", "Parent").map { org.json.JSONObject(ServerApi.call("POST", "cards", token, """{"firstName":"Me","title":"$it"}""")).getInt("id") }
        val activity = launchLoggedIn().get()
        synchronized(Store) {
            val me = Store.users[myUserId()]!!
            listOf("Ada" to work, "Alan" to home).forEach { (name, mine) ->
                val id = Store.newCardId()
                Store.cards[id] = CardRec(id, Store.newUser().id, CardKind.MY, ApiCard(id = id, firstName = name, lastName = "Other"), token = Cards.newToken())
                // Links one of my cards with the other user's card; type = 2 is the same value
                // addContacts uses for exchanged contacts.
                stubserver.Connect.exchange(me, Store.cards[mine]!!, Store.cards[id]!!, type = 2)
            }
            // This contact is linked to none of my cards, so it produces the "Not linked" chip.
            stubserver.Contacts.add(me, null, ApiCard(firstName = "Grace", lastName = "Hopper"), type = 0, incoming = false)
        }
        val list = openContacts(activity)
        AppDriver.waitUntil(what = "contacts") { list.shownNames().size == 3 }

        list.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_right_icon1).performClick(); AppDriver.idle()
        val chips = bottomSheetView(activity, R.id.items) as ViewGroup
        assertEquals(listOf("Engineer (1)", "Parent (1)", "Not linked to any card (1)"), (0 until chips.childCount).map { chips.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() })
        // Chip 1 is the second card's chip, so only the contact that received that card remains.
        chips.getChildAt(1).performClick()
        chips.rootView.findViewById<View>(R.id.button_apply).performClick()
        AppDriver.waitUntil(what = "contacts of that card") { list.shownNames() == listOf("Alan Other") }
    }

    /** D8/D15 as the code joins them: the send-back sheet follows a contact made from a scanned card (a hand-made one just closes). */
    @Test
    @org.robolectric.annotation.Config(shadows = [ScanJobsTest.CardCamera::class])
    fun aScannedContactIsSentMyCardFromTheSendBackSheet() {
        // A back-facing camera must be listed, and the CAMERA permission granted, for the scan
        // screen to open one; the shadowed CardCamera returns the picture set next.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ScanJobsTest.CardCamera.picture = paperCard("John Smith", "john.smith@acme.com")
        // My card exists before login, so there is a card for the send-back sheet to send.
        val mine = org.json.JSONObject(ServerApi.call("POST", "cards", ServerApi.loggedInDevice("me@example.com"), """{"firstName":"Me","lastName":"Myself"}""")).getInt("id")
        val activity = launchLoggedIn().get()
        AppDriver.click(activity, "item_scan")
        shoot(activity)
        AppDriver.waitUntil(timeoutMs = 30000, what = "the add screen with the photo") { AppDriver.fragment<AddEditFragment>(activity)?.view?.findViewById<View>(R.id.button_change_photo)?.visibility == View.VISIBLE }
        AppDriver.click(activity, "button_action")
        // Both the save and the scan get a longer timeout. A contact made from a scan is
        // recognized by the media its connection carries.
        AppDriver.waitUntil(timeoutMs = 30000, what = "the contact on the server") { synchronized(Store) { Store.connections.values.any { it.ownerId == myUserId() && it.media.isNotEmpty() } } }

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)) // the snackbar's pause
        AppDriver.waitUntil(what = "the send-back sheet") { AppDriver.fragment<com.welrinix.cards.ui.screens.cards.send_card_back.Fragment>(activity) != null }
        val sheet = AppDriver.fragment<com.welrinix.cards.ui.screens.cards.send_card_back.Fragment>(activity)!!.requireView()
        // The first field of the sheet is filled with the e-mail read from the photographed card.
        AppDriver.waitUntil(what = "the contact's e-mail to send to") { sheet.findViewById<View>(R.id.field1).findViewById<TextView>(R.id.edit).text.toString() == "john.smith@acme.com" }
        sheet.findViewById<View>(R.id.button_send).performClick()
        // The connection's myCardIds must hold exactly the one card created above.
        AppDriver.waitUntil(what = "my card sent") { synchronized(Store) { Store.connections.values.single { it.ownerId == myUserId() }.myCardIds.toList() } == listOf(mine) }
    }

    /**
     * A search term matches only at word starts, in the name or the company, and the highlight
     * covers just the matched word start.
     */
    @Test
    fun searchMatchesWordStartsAndHighlightsThem() {
        fun item(first: String, last: String, company: String? = null) =
            API_Connection(id = first.length, contact = API_Card(firstName = first, lastName = last, companyName = company)).contactItem()
        val items = listOf(item("Joan", "Smith"), item("Anna", "Brown"), item("Bob", "Ann", "Annex Ltd"))
        // "an" sits inside the first name of the first item but not at a word start, so it is left
        // out. The other two match, one on its first name and one on its last name or company.
        assertEquals(setOf("Anna Brown", "Bob Ann"), contactFilter(items, "an").map { it.name }.toSet())
        assertEquals(listOf("Anna Brown"), contactFilter(items, "anna brown").map { it.name }.take(1))
        val text = highlightedText("Joan Anna", "an", 0xff0000)
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        // In the highlighted string, "an" inside the first word is not a word start; the second
        // word begins at index 5, so the span runs from 5 to 7.
        assertEquals(5 to 7, text.getSpanStart(span) to text.getSpanEnd(span))
    }

    @Test
    fun theSyncHashIgnoresPhoneOrderAndChangesWithTheContactsData() {
        fun connection(email: String = "ada@example.com", title: String? = null, phones: List<String> = listOf("+44 1", "+44 2")) =
            API_Connection(id = 1, contact = API_Card(firstName = "Ada", lastName = "Lovelace", eMail = email, companyName = "Engines", title = title,
                phones = phones.map { API_Phone("Mobile", it) }.toTypedArray()))
        // Reordering the phones keeps the hash, while a different e-mail, title or number of
        // phones each changes it.
        val hash = connection().syncHash()
        assertEquals(hash, connection(phones = listOf("+44 2", "+44 1")).syncHash())
        assertNotEquals(hash, connection(email = "ada@engines.example").syncHash())
        assertNotEquals(hash, connection(title = "Analyst").syncHash())
        assertNotEquals(hash, connection(phones = listOf("+44 1")).syncHash())
    }

    // ---- helpers

    /** Taps a contact in the list and waits for its screen to show it. */
    private fun openContact(activity: Activity, list: ContactsList, name: String): ContactFragment {
        // The name must be shown before clickName runs, because row throws when no row carries
        // that name.
        AppDriver.waitUntil(what = "contact in the list") { name in list.shownNames() }
        list.clickName(name)
        // Waiting on the screen's name label also confirms that the screen loaded the contact that
        // was tapped.
        AppDriver.waitUntil(what = "contact screen") { AppDriver.fragment<ContactFragment>(activity)?.requireView()?.findViewById<TextView>(R.id.name)?.text?.toString() == name }
        return AppDriver.fragment<ContactFragment>(activity)!!
    }

    /** The contact screen's "more" menu, then the option with [text]. */
    private fun contactMenu(screen: ContactFragment, text: Int) {
        val view = screen.requireView()
        // The first right icon on a contact's screen opens its menu inside menu_holder.
        view.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_right_icon1).performClick(); AppDriver.idle()
        var item: View = findAll(view.findViewById(R.id.menu_holder)).first { it is TextView && it.text.toString() == app.getString(text) }
        // The label's TextView may carry no click listener itself, so the walk climbs to the first
        // ancestor that has one and clicks that.
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick(); AppDriver.idle()
    }

    /** Answers the cropper's start: the stand-in cropper crops a picked JPEG, and its result goes back to the app. */
    private fun cropPhoto(activity: Activity) {
        // The app's for-result intent starts the cropper. The cropper is run with a copy of that
        // intent whose data points to a picked JPEG file.
        val started = shadowOf(activity).nextStartedActivityForResult
        val picked = java.io.File.createTempFile("picked", ".jpg").apply { writeBytes(jpeg()) }
        val cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity::class.java, Intent(started.intent).setData(Uri.fromFile(picked))).setup()
        // The cropper's result code and intent are sent back to the activity, which is what
        // returning from a real cropper would deliver.
        shadowOf(activity).receiveResult(started.intent, shadowOf(cropper.get()).resultCode, shadowOf(cropper.get()).resultIntent)
        AppDriver.idle()
    }

    /** On the scan screen: the device makes the preview's surface (the camera opens), then the shutter is pressed. */
    private fun shoot(activity: Activity) {
        AppDriver.waitUntil(what = "scan screen") { AppDriver.fragment<com.welrinix.cards.ui.screens.cards.scan.Fragment>(activity) != null }
        val preview = AppDriver.view(activity, "camera_preview") as ViewGroup
        // The preview must hold exactly one SurfaceView; single throws otherwise.
        val surface = (0 until preview.childCount).map { preview.getChildAt(it) }.filterIsInstance<android.view.SurfaceView>().single()
        val holder = shadowOf(surface).fakeSurfaceHolder
        // The holder's callbacks are copied before surfaceCreated is called on each, which is what
        // the device does when the surface appears and lets the camera open.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        AppDriver.idle()
        AppDriver.click(activity, "lay_manual_photo")
    }

    /** A paper card, photographed: black text, large and clear, on white. */
    private fun paperCard(vararg lines: String): ByteArray {
        // A 1600 by 900 white image with 72-point black sans-serif text, one line every 150
        // pixels: the first line at y 150, the second at 300.
        val image = java.awt.image.BufferedImage(1600, 900, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, image.width, image.height); color = java.awt.Color.BLACK
            setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            font = java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 72)
            lines.forEachIndexed { i, line -> drawString(line, 100, 150 + i * 150) }
            dispose()
        }
        // The image is returned as JPEG bytes, the form in which the camera shadow hands it over.
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * A 64 by 48 image left at its initial pixels, encoded as JPEG: a small file that still
     * decodes as a bitmap.
     */
    private fun jpeg(): ByteArray = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** The app's start, then a login by e-mail code. */
    private fun launchLoggedIn(): ActivityController<Activity> {
        // Each step waits for the next screen before typing, because the fields belong to
        // fragments that appear only after the previous click.
        val controller = AppDriver.launch()
        val activity = controller.get()
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        AppDriver.click(activity, "login_email")
        AppDriver.waitUntil(what = "e-mail field") { AppDriver.fragment<EnterValueFragment>(activity) != null }
        AppDriver.type(activity, "content_data", "me@example.com")
        AppDriver.click(activity, "button_continue")
        // The code must exist on the server and the code hint must be visible; only then does the
        // same field take the code instead of the e-mail.
        AppDriver.waitUntil(what = "login code") {
            ServerState.loginCode("me@example.com") != null && AppDriver.view(activity, "hint_activation_code").visibility == View.VISIBLE
        }
        AppDriver.type(activity, "content_data", ServerState.loginCode("me@example.com")!!)
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "main screen") {
            // Login is complete only when the repository reports a logged-in user, the device
            // token is registered and the navigation fragment is shown.
            DataRepository.isLoggedIn() && DeviceTokenManager.isDeviceRegistered() && AppDriver.fragment<NavigationFragment>(activity) != null
        }
        return controller
    }

    /**
     * Maps the app's device token to a server user id. Both non-null assertions throw before
     * launchLoggedIn has finished.
     */
    private fun myUserId(): Int = ServerState.userIdOf(DeviceTokenManager.deviceToken!!)!!

    /** Other users' cards connected to mine, as if they had connected by code. */
    private fun addContacts(vararg names: String): List<Int> = synchronized(Store) {
        // Every contact gets a new server user who owns a card; connecting that card to me makes
        // it a contact, as an exchange by code would.
        val me = Store.users[myUserId()]!!
        names.mapIndexed { i, name ->
            val other = Store.newUser()
            val id = Store.newCardId()
            // Each name must have at least two words: the second destructured part throws on a
            // single word, and words after the second are ignored.
            val (first, last) = name.split(" ")
            val data = ApiCard(id = id, firstName = first, lastName = last, eMail = "${first.lowercase()}@example.com",
                phones = listOf(ApiPhone("Mobile", "+44 20 7946 000${i + 1}")))
            val card = CardRec(id, other.id, CardKind.MY, data, token = Cards.newToken())
            Store.cards[id] = card
            // Returns the connection ids in the order the names were given, which the tests index
            // and destructure.
            stubserver.Contacts.add(me, card, type = 2, incoming = true).id
        }
    }

    /** Ada Lovelace, Alan Turing and Grace Hopper, added on the server and shown on the contacts list. */
    private fun threeContactsListed(activity: Activity): Pair<List<Int>, ContactsList> {
        val ids = addContacts("Ada Lovelace", "Alan Turing", "Grace Hopper")
        val list = openContacts(activity)
        AppDriver.waitUntil(what = "contacts") { list.shownNames().size == 3 }
        return ids to list
    }

    /** The delete bar's action, confirmed. */
    private fun confirmDelete(activity: Activity) {
        AppDriver.click(activity, "button_action")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Switches to the contacts tab and returns the screen's ContactsList view; it does not wait
     * for any rows.
     */
    private fun openContacts(activity: Activity): ContactsList {
        AppDriver.click(activity, "item_contacts")
        AppDriver.waitUntil(what = "contacts screen") { AppDriver.fragment<ContactsFragment>(activity) != null }
        return AppDriver.fragment<ContactsFragment>(activity)!!.requireView().findViewById(R.id.contacts)
    }

    /**
     * Forces a layout 1080 wide and 20000 tall. A RecyclerView creates child views only for the
     * rows that fit, so this height turns every row of these short lists into a child.
     */
    private fun RecyclerView.laidOut(): RecyclerView = apply { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 20000) }

    private fun ContactsList.rows(): List<View> {
        // Pending main-thread work is run first, so the adapter's latest data is what gets laid
        // out.
        AppDriver.idle()
        val recycler = findViewById<RecyclerView>(R.id.recycler_view)!!.laidOut()
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Rows without a name view, such as group headers, are skipped.
     */
    private fun ContactsList.shownNames(): List<String> = rows().mapNotNull { it.findViewById<TextView>(R.id.name)?.text?.toString() }

    /**
     * Rows without a title view are skipped, so this yields only the header texts in order.
     */
    private fun ContactsList.shownGroups(): List<String> = rows().mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() }

    /**
     * first throws when no row shows the name.
     */
    private fun ContactsList.row(name: String): View = rows().first { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }

    private fun ContactsList.clickName(name: String) {
        row(name).performClick()
        AppDriver.idle()
    }

    /** The list's filter sheet: a sorting chip (0 name, 1 date, 2 tag), then Apply. */
    private fun applyFilterSheet(activity: Activity, list: ContactsList, sortChip: Int) {
        // The first right icon on the list opens the filter sheet; the idle lets the sheet build
        // before its chips are looked up.
        list.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_right_icon1).performClick(); AppDriver.idle()
        val sorting = bottomSheetView(activity, R.id.sorting) as ViewGroup
        sorting.getChildAt(sortChip).performClick()
        (sorting.rootView.findViewById<View>(R.id.button_apply)).performClick(); AppDriver.idle()
    }

    private fun moreMenu(activity: Activity, list: ContactsList, text: Int) {
        // The second right icon opens the list's "more" menu; the option is then found by its
        // label and clicked the same way contactMenu does.
        list.findViewById<View>(R.id.actionBar).findViewById<View>(R.id.option_right_icon2).performClick(); AppDriver.idle()
        val label = app.getString(text)
        var item: View = findAll(list.findViewById(R.id.menu_holder)).first { it is TextView && it.text.toString() == label }
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick(); AppDriver.idle()
    }

    /**
     * Depth-first, with each view listed before its children and the root included.
     */
    private fun findAll(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())

    private fun bottomSheetView(activity: Activity, id: Int): View {
        AppDriver.idle()
        // Dialogs of DialogFragments are tried first, then the latest plain dialog; failing both,
        // the error names the id's resource entry.
        return AppDriver.fragments(activity).mapNotNull { (it as? androidx.fragment.app.DialogFragment)?.dialog?.findViewById<View>(id) }.firstOrNull()
            ?: (org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<View>(id))
            ?: error("no bottom sheet with ${app.resources.getResourceEntryName(id)}")
    }

    /** What a pull on the list does: the layout's refresh listener (Robolectric has no gesture for it). */
    private fun pullToRefresh(list: ContactsList) {
        val layout = list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The listener lives in a private field, so it is read by reflection and called as a
        // finished pull would call it.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Cast fails if the latest dialog is not an AlertDialog; the idle afterwards lets the dialog
     * finish setting up its buttons before one is clicked.
     */
    private fun latestAlert(): AlertDialog = (ShadowAlertDialog.getLatestDialog() as AlertDialog).also { AppDriver.idle() }

    /** A phone book for Robolectric, which has no contacts provider: raw contacts and their data rows. */
    class PhoneBook : ContentProvider() {
        companion object {
            /**
             * Raw-contact rows have no mimetype, and each data row points at its raw contact
             * through raw_contact_id. Every access locks this list.
             */
            val rows = mutableListOf<MutableMap<String, Any?>>()
            /**
             * Ids run on across tests, since clearing rows does not reset this counter, so every
             * inserted row gets a new id.
             */
            private var next = 1L
            /**
             * Puts this provider at the contacts authority, so the app's resolver calls reach it.
             */
            fun register() { Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY) }
            fun names(): List<String> = synchronized(rows) {
                rows.filter { it["mimetype"] == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }.map { it["data1"] as String }
            }
                    }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = next++
            val row = values!!.keySet().associateWith { values.get(it) }.toMutableMap()
            row["_id"] = id
            // A raw contact is its own contact, with contact_id equal to its id and a deleted flag
            // of 0. A data row takes its raw contact's id as contact_id.
            if (uri.path!!.contains("raw_contacts")) { row["contact_id"] = id; row["deleted"] = 0 }
            else row["contact_id"] = row["raw_contact_id"]
            synchronized(rows) { rows += row }
            // The returned URI ends in the new id, so a caller can take the raw contact id from
            // it.
            return ContentUris.withAppendedId(uri, id)
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val list = synchronized(rows) { rows.toList() }
            val source = when {
                // raw_contacts is tested first; paths holding data give the data rows.
                uri.path!!.contains("raw_contacts") -> list.filter { it["mimetype"] == null }
                uri.path!!.contains("data") -> list.filter { it["mimetype"] != null }
                else -> list.filter { it["mimetype"] == null }.map { r -> mapOf("_id" to r["_id"], "display_name" to list.firstOrNull { it["raw_contact_id"] == r["_id"] && it["mimetype"] == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }?.get("data1"), "photo_uri" to null) }
            }
            // Only a single equality on one column is honoured. For "raw_contact_id = ?" with
            // argument "3", the column name is the text before the first space, and rows whose
            // value prints as "3" are kept; any other selection returns every row.
            val chosen = if (selection != null && selection.endsWith("= ?")) source.filter { "${it[selection.substringBefore(" ").trim()]}" == args!![0] } else source
            // Columns are returned in projection order; a column the row lacks comes back null.
            return MatrixCursor(projection).apply { chosen.forEach { r -> addRow(projection!!.map { r[it] }.toTypedArray()) } }
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = synchronized(rows) {
            // The first argument is a contact id; matching raw contacts are found regardless of
            // the URI or the selection text.
            val gone = rows.filter { it["mimetype"] == null && "${it["contact_id"]}" == args!![0] }.map { it["_id"] }
            // The matching raw contacts and all their data rows are removed together; the count
            // returned is the number of raw contacts.
            rows.removeAll { it["_id"] in gone || it["raw_contact_id"] in gone }
            gone.size
        }
    }
}
