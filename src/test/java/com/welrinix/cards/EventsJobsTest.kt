/*
 * Runs the app's event screens end to end under Robolectric and checks each result twice: on
 * screen and in the server's `Store`. Each test logs a user in by putting a server-issued token
 * into `DeviceTokenManager` and setting `DataRepository` flags. It then opens the events Activity
 * through the main screen's home icon or an event link. From there it waits with
 * `AppDriver.waitUntil` for fragments, rows or server state rather than asserting at once. Private
 * helpers find rows by their visible text, switch `ViewPager` tabs, and answer picker, option and
 * confirmation dialogs. They read follows, ratings and check-ins from `Store` inside
 * `synchronized(Store)` blocks.
 */
package com.welrinix.cards

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_EventDay
import com.welrinix.cards.data.models.API_Presentation
import com.welrinix.cards.data.models.API_ScheduleItem
import com.welrinix.cards.ui.screens.events.details.Fragment as DetailsFragment
import com.welrinix.cards.ui.screens.events.details.info.InfoFragment
import com.welrinix.cards.ui.screens.events.details.session.SessionDetailsFragment
import com.welrinix.cards.ui.screens.events.details.session.SessionFragment
import com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors.SponsorsFragment
import com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors.details.CompanyDetailsFragment
import com.welrinix.cards.ui.screens.events.enter_code.Fragment as EnterCodeFragment
import com.welrinix.cards.ui.screens.events.followers.Fragment as FollowersFragment
import com.welrinix.cards.ui.screens.events.full_image.Fragment as FullImageFragment
import com.welrinix.cards.ui.screens.events.upcoming.Fragment as UpcomingFragment
import org.robolectric.shadows.ShadowToast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.events.Activity as EventsActivity
import com.welrinix.cards.ui.screens.events.main.Fragment as EventsMainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubserver.ServerState
import stubserver.Store
import stubserver.StubServer
import org.robolectric.android.controller.ActivityController
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.widget.LinearLayout
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.screens.cards.contact.Fragment as ContactFragment
import com.welrinix.cards.ui.screens.cards.login.Fragment as LoginFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import com.welrinix.cards.ui.screens.cards.settings.Fragment as SettingsFragment
import com.welrinix.cards.ui.screens.events.addedit.Fragment as EventAddEditFragment
import com.welrinix.cards.ui.screens.events.organizer_events.Fragment as OrganizerEventsFragment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The events jobs (jobs.md E1-E10) from the app's start, against the stand-in server. */
@RunWith(AppTestRunner::class)
class EventsJobsTest {
    /**
     * Runs before each test. `ShadowLog.stream` sends Android log output to the console.
     * `ServerState.reset` is called so that each test's server calls start from the reset state,
     * not from what an earlier test followed, rated or created.
     */
    @Before
    fun resetServer() { ShadowLog.stream = System.out; ServerState.reset() }

    /** E1 + E2: the home icon opens my events; a swipe to the left unsubscribes after the question. */
    @Test
    fun myEventsAreListedAndASwipeUnsubscribes() {
        // The token comes back so that server-side checks can look up this user's id through
        // `ServerState.userIdOf`.
        val token = loggedIn()
        val event = ServerState.seedEventIds.first()
        // Follows the first seeded event directly through the server API before the app opens, so
        // "my events" has a row to swipe.
        ServerApi.call("POST", "events/$event", token)
        val events = openEvents()
        // `rows` yields the ids of the non-section rows (held in `Row.title`), so this compares
        // event ids, not titles.
        AppDriver.waitUntil(what = "my event in the list") { rows(events).any { it.title == event } }

        val main = AppDriver.fragment<EventsMainFragment>(events)!!
        val list = main.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Only attached children are searched, so `first` throws if the event's row is not laid
        // out.
        val holder = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
            .first { (it as EventsMainFragment.VH).data?.id == event }
        // The swipe alone does not unsubscribe; the app first asks in an `AlertDialog`, which the
        // next line confirms.
        swipeLeft(list, holder)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Success is read from the server's followed set, not from the list, so a row merely
        // hidden locally would not pass.
        AppDriver.waitUntil(what = "unsubscribed on the server") { followedOnServer(token).isEmpty() }
    }

    /** E3 (and the rule that a forced empty "my events" opens upcoming): follow, then unfollow an upcoming event. */
    @Test
    fun upcomingEventsAreFollowedAndUnfollowed() {
        // Nothing is followed here, which is what sends the events Activity to upcoming instead of
        // my events.
        val token = loggedIn()
        val events = openEvents()
        // Waiting for `UpcomingFragment` itself checks the rule that an empty "my events" opens
        // upcoming.
        AppDriver.waitUntil(what = "upcoming, as I follow nothing") { AppDriver.fragment<UpcomingFragment>(events) != null }
        // A lambda, so each use looks the RecyclerView up again through the current fragment
        // instead of keeping one view reference.
        val list = { AppDriver.fragment<UpcomingFragment>(events)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view) }
        AppDriver.waitUntil(what = "the upcoming events") { rowWithText(list(), "Northwind Tech Summit") != null }
        assertTrue(rowWithText(list(), "Tech Circle: Spring Meetup") == null) // 503 is past

        // Follow is pressed on the row's own button. The next wait ties the row titled "Northwind
        // Tech Summit" to event id 501 on the server.
        rowWithText(list(), "Northwind Tech Summit")!!.findViewById<View>(R.id.button_follow).performClick()
        AppDriver.waitUntil(what = "followed on the server") { followedOnServer(token) == setOf(501) }
        // Waits for the unfollow button to show in the same row before clicking it, so the click
        // lands on a visible button.
        AppDriver.waitUntil(what = "the unfollow button") { rowWithText(list(), "Northwind Tech Summit")!!.findViewById<View>(R.id.button_unfollow).isShown }
        rowWithText(list(), "Northwind Tech Summit")!!.findViewById<View>(R.id.button_unfollow).performClick()
        AppDriver.waitUntil(what = "unfollowed on the server") { followedOnServer(token).isEmpty() }
    }

    /** E5: from upcoming, organizers are followed and unfollowed. */
    @Test
    fun organizersAreFollowedAndUnfollowed() {
        val token = loggedIn()
        val events = openEvents()
        AppDriver.waitUntil(what = "upcoming") { AppDriver.fragment<UpcomingFragment>(events) != null }
        // `AppDriver.click` finds the view by its resource name; this row on upcoming opens the
        // organizers list.
        AppDriver.click(events, "lay_follow_organizers")
        AppDriver.waitUntil(what = "organizers") { AppDriver.fragment<FollowersFragment>(events) != null }
        val list = { AppDriver.fragment<FollowersFragment>(events)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view) }
        val northwind = { rowWithText(list(), "Northwind Conferences") }
        // A shown follow button means the organizer rows are loaded along with their follow state.
        AppDriver.waitUntil(what = "the organizer rows") { northwind()?.findViewById<View>(R.id.button_follow)?.isShown == true }

        // The same `follow_unfollow_clicks` view is clicked for both follow and unfollow. Which
        // action it takes shows only in which of the two buttons is visible.
        northwind()!!.findViewById<View>(R.id.follow_unfollow_clicks).performClick()
        // Organizer follows are connections in `Store`. The row "Northwind Conferences" maps to
        // contact card 1001.
        AppDriver.waitUntil(what = "followed on the server") { followedOrganizers(token) == setOf(1001) }
        AppDriver.waitUntil(what = "the unfollow button") { northwind()!!.findViewById<View>(R.id.button_unfollow).isShown }
        northwind()!!.findViewById<View>(R.id.follow_unfollow_clicks).performClick()
        AppDriver.waitUntil(what = "unfollowed on the server") { followedOrganizers(token).isEmpty() }
    }

    /** E4: the enter-code screen subscribes to the event of a code; a wrong code is told as not found. */
    @Test
    fun aCodeSubscribesToItsEventAndAWrongCodeIsNotFound() {
        val token = loggedIn()
        val events = openEvents()
        // Navigates straight to the code screen through the Activity's nav controller rather than
        // through a menu.
        events.nav.navigate(R.id.enter_code)
        AppDriver.waitUntil(what = "the code screen") { AppDriver.fragment<EnterCodeFragment>(events) != null }

        // Types by resource name. A code that matches no event must not subscribe.
        AppDriver.type(events, "code", "NOSUCH")
        AppDriver.click(events, "button_action")
        // Accepts either the not-found toast or any showing dialog, so either way of telling the
        // error passes.
        AppDriver.waitUntil(what = "the not-found message") {
            ShadowToast.getTextOfLatestToast() == events.getString(R.string.deprecated_error_event_not_found) ||
                (ShadowAlertDialog.getLatestDialog()?.isShowing == true)
        }
        // After the wrong code the followed set must still be empty.
        assertTrue(followedOnServer(token).isEmpty())

        // Asks the server for event 502's invitation code; `!!` fails the test if that event has
        // none.
        AppDriver.type(events, "code", ServerState.invitationCode(502)!!)
        AppDriver.click(events, "button_action")
        AppDriver.waitUntil(what = "subscribed on the server") { followedOnServer(token) == setOf(502) }
    }

    /** E1 by a link, then E7: the event link opens its details; the info tab shows the markdown description and the days; location, share and logo lead out. */
    @Test
    fun theInfoTabShowsTheEventAndLeadsToTheMapTheShareAndTheLogo() {
        // The token is kept to check the subscription that opening the link causes.
        val token = loggedIn()
        val main = launchMain()
        // Hands the main Activity a view intent for an event link on the local server's port. The
        // main Activity must then start the events Activity, read by `startedEvents`.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:${StubServer.port}/rapidcard/e/summit501")))
        val events = startedEvents(main.get())
        // A pager adapter with at least one page is the sign that the event's details have loaded.
        AppDriver.waitUntil(what = "the details") { (AppDriver.fragment<DetailsFragment>(events)?.view?.findViewById<ViewPager>(R.id.pager)?.adapter?.count ?: 0) > 0 }
        // Opening the link alone subscribes the user to event 501; no follow button is pressed.
        assertEquals(setOf(501), followedOnServer(token))
        // Tab 0 is Info, going by the tab order asserted in the sponsors test.
        selectTab(events, 0)
        val info = { AppDriver.fragment<InfoFragment>(events)!!.requireView() }
        // Waits on the title so that the description and days below are read after the event is
        // bound.
        AppDriver.waitUntil(what = "the event's info") { info().findViewById<TextView>(R.id.title).text == "Northwind Tech Summit" }

        // The description is read as rendered text, so any markdown markup must already be turned
        // into text. `trim` drops the line ends the rendering leaves.
        val description = info().findViewById<TextView>(R.id.text_markdown).text.toString()
        assertEquals("Two days of talks, workshops and an expo hall.", description.trim())
        val days = info().findViewById<ViewGroup>(R.id.lay_dates)
        // One child row per event day; this event has two.
        assertEquals(2, days.childCount)
        // Day times show in 12-hour form as start to end.
        assertEquals("9:00 AM - 5:00 PM", days.getChildAt(0).findViewById<TextView>(R.id.item_time).text.toString())
        assertEquals("9:30 AM - 3:30 PM", days.getChildAt(1).findViewById<TextView>(R.id.item_time).text.toString())

        info().findViewById<View>(R.id.location).performClick()
        // `nextStartedActivity` removes the intent it returns, so the share and map checks each
        // read only the intent their own click started.
        val map = shadowOf(events).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The location opens a maps search URL built from the event's location text.
        assertTrue(map.dataString!!.startsWith("https://www.google.com/maps/search/Convention"))

        info().findViewById<View>(R.id.fab_share).performClick()
        val share = shadowOf(events).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with the same event path used in the link that opened this screen.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/rapidcard/e/summit501"))

        // The logo image opens the full-image fragment.
        info().findViewById<View>(R.id.image).performClick()
        AppDriver.waitUntil(what = "the logo full screen") { AppDriver.fragment<FullImageFragment>(events) != null }
    }

    /** E8: from the list a session is rated in stars (another liked, by its scale) and checked in; on its details, checked out and rated again. */
    @Test
    fun sessionsAreRatedCheckedInAndOut() {
        val token = loggedIn()
        // Follows event 501 through the API so it is listed in my events, where `openDetails`
        // looks for it.
        ServerApi.call("POST", "events/501", token)
        val events = openEvents()
        // `openDetails` taps the row and waits for the pager, whose session tab is then found
        // through its fragment.
        openDetails(events, "Northwind Tech Summit")
        val list = { AppDriver.fragment<SessionFragment>(events)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view) }
        // Both the fragment and a known session row must exist before rows are used.
        AppDriver.waitUntil(what = "the sessions") { AppDriver.fragment<SessionFragment>(events) != null && rowWithText(list(), "Opening keynote") != null }
        // The sponsor's title must not appear as a session row.
        assertTrue(rowWithText(list(), "Acme Cloud") == null) // sponsors are not sessions
        // a rating updates the sessions' rating status, so that status is loaded first
        AppDriver.waitUntil(what = "the sessions' rating status") { AppDriver.fragment<SessionFragment>(events)!!.viewModel.ratingInfo.value != null }

        // The row's "more" button opens an `AlertDialog` list of rating and check-in choices.
        rowWithText(list(), "Opening keynote")!!.findViewById<View>(R.id.more_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) // three stars
        // The third item gives three stars and is stored as 0.6, so star ratings are sent as a
        // fraction of five (3 / 5).
        AppDriver.waitUntil(what = "the rating on the server") { ratingOf(token, 701) == 0.6f }
        // The row's rating view becomes visible once a rating is set.
        AppDriver.waitUntil(what = "three stars shown") { rowWithText(list(), "Opening keynote")!!.findViewById<View>(R.id.rating).isShown }

        rowWithText(list(), "Opening keynote")!!.findViewById<View>(R.id.more_button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6) // after five star rows and "clear": check in
        // Check-ins live in the user's `checkins` on the server; only session 701 must be there.
        AppDriver.waitUntil(what = "checked in on the server") { checkedIn(token) == setOf(701) }

        rowWithText(list(), "Building apps that work offline")!!.findViewById<View>(R.id.more_button).performClick()
        // Session 703 uses a like scale, so its dialog opens with "Like" at index 0, stored as 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // a like-scale session: "Like"
        AppDriver.waitUntil(what = "the like on the server") { ratingOf(token, 703) == 1f }

        // A plain tap on the row, not its "more" button, opens the session's details.
        rowWithText(list(), "Opening keynote")!!.performClick()
        AppDriver.waitUntil(what = "the session's details") { AppDriver.fragment<SessionDetailsFragment>(events) != null }
        // Waits for the check-out button, which shows only while this session is checked in.
        AppDriver.waitUntil(what = "the check-out button") { AppDriver.view(events, "button_checkout").isShown }
        AppDriver.click(events, "button_checkout")
        AppDriver.waitUntil(what = "checked out on the server") { checkedIn(token).isEmpty() }
        // The fifth star on the details screen stores 1, replacing the earlier 0.6.
        AppDriver.click(events, "rating_star5")
        AppDriver.waitUntil(what = "the new rating on the server") { ratingOf(token, 701) == 1f }
    }

    /** E9: the sponsors tab lists the sponsor, whose details show its text and its logo full screen. */
    @Test
    fun sponsorsAndExhibitorsHaveTheirTabsAndDetails() {
        val token = loggedIn()
        // Subscribes through the API so the event shows in my events for `openDetails`.
        ServerApi.call("POST", "events/501", token)
        val events = openEvents()
        openDetails(events, "Northwind Tech Summit")
        // This and later lookups go by resource name in the whole Activity; the first match is the
        // details pager.
        val pager = AppDriver.view(events, "pager") as ViewPager
        // The tab titles are compared in lower case, so the test checks the order and the names
        // but not their letter case.
        assertEquals(listOf("Info", "Session", "Sponsors", "Exhibitors").map { it.lowercase() },
            (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString().lowercase() })
        // Index 2 is the Sponsors tab, from the order just asserted.
        selectTab(events, 2)
        val sponsors = AppDriver.fragment<SponsorsFragment>(events)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Exactly one child: the event's single sponsor row.
        AppDriver.waitUntil(what = "the sponsor") { sponsors.childCount == 1 }
        sponsors.getChildAt(0).performClick()
        AppDriver.waitUntil(what = "the sponsor's details") { AppDriver.fragment<CompanyDetailsFragment>(events) != null }
        // `title` and `description` here resolve to the company details views now on screen.
        assertEquals("Acme Cloud", (AppDriver.view(events, "title") as TextView).text.toString())
        assertEquals("Gold sponsor.", (AppDriver.view(events, "description") as TextView).text.toString().trim())
        AppDriver.click(events, "image")
        AppDriver.waitUntil(what = "the logo full screen") { AppDriver.fragment<FullImageFragment>(events) != null }
    }

    /** E6: an organizer's profile, opened from the organizers, leads to the organizer's events and on to their details. */
    @Test
    fun anOrganizersProfileLeadsToItsEvents() {
        // The returned token is not needed; only the logged-in state matters for browsing
        // organizers.
        loggedIn()
        val events = openEvents()
        AppDriver.waitUntil(what = "upcoming") { AppDriver.fragment<UpcomingFragment>(events) != null }
        AppDriver.click(events, "lay_follow_organizers")
        // Returns null until the followers fragment and its view exist, so the wait below can poll
        // it safely.
        val organizers = { AppDriver.fragment<FollowersFragment>(events)?.view?.findViewById<RecyclerView>(R.id.recycler_view) }
        AppDriver.waitUntil(what = "the organizers") { organizers()?.let { rowWithText(it, "Blue Harbor Expo") } != null }
        // Tapping the row itself, not its follow control, opens the organizer's profile in
        // `ContactFragment`.
        rowWithText(organizers()!!, "Blue Harbor Expo")!!.performClick()

        val profile = { AppDriver.fragment<ContactFragment>(events)?.view }
        // A shown `organizer_events` entry means the profile has loaded as an organizer.
        AppDriver.waitUntil(what = "the organizer's profile") { profile()?.findViewById<View>(R.id.organizer_events)?.isShown == true }
        assertTrue(hasText(profile()!!, "Blue Harbor Expo"))
        profile()!!.findViewById<View>(R.id.organizer_events).performClick()
        val list = { AppDriver.fragment<OrganizerEventsFragment>(events)?.view?.findViewById<RecyclerView>(R.id.recycler_view) }
        AppDriver.waitUntil(what = "the organizer's events") { list()?.let { rowWithText(it, "Blue Harbor Makers Fair") } != null }
        // The list is filtered to this organizer, so another organizer's event must not appear.
        assertTrue(rowWithText(list()!!, "Northwind Tech Summit") == null)
        // Only the row's `lay_event` area opens the details; the wait below uses the same pager
        // check as `openDetails`.
        rowWithText(list()!!, "Blue Harbor Makers Fair")!!.findViewById<View>(R.id.lay_event).performClick()
        AppDriver.waitUntil(what = "the event's details") {
            (AppDriver.fragment<DetailsFragment>(events)?.view?.findViewById<ViewPager>(R.id.pager)?.adapter?.count ?: 0) > 0
        }
    }

    /** E10: my own event is made with a logo, a time zone picked by its name and a day that starts at noon. */
    @Test
    fun myOwnEventIsCreatedWithItsLogoTimeZoneAndDay() {
        // The token later finds this user's new event in `Store` by `creatorId`.
        val token = loggedIn()
        // Creates a card first, since the form needs a card of the user to act as organizer.
        myCard()
        val events = openEvents()
        AppDriver.waitUntil(what = "upcoming") { AppDriver.fragment<UpcomingFragment>(events) != null }
        // The create button on upcoming opens the add/edit fragment empty.
        AppDriver.click(events, "fab_create_simple")
        AppDriver.waitUntil(what = "the new event's screen") { AppDriver.fragment<EventAddEditFragment>(events) != null }
        val form = AppDriver.fragment<EventAddEditFragment>(events)!!.requireView()
        // The name is set on the `EditableField` directly rather than typed.
        form.findViewById<EditableField>(R.id.name).text = "Eve's launch"
        // Three days ahead keeps the event in the future. Dates use the threeten backport, as the
        // app does.
        val date = org.threeten.bp.LocalDate.now().plusDays(3)
        // `DatePickerDialog` months start at 0, hence `monthValue - 1`: March, month 3, is passed
        // as 2.
        pickIn<DatePickerDialog>(form, R.id.date) { it.updateDate(date.year, date.monthValue - 1, date.dayOfMonth) }
        // Noon to 14:30 is sent below as start "12:00:00" and duration "02:30:00".
        pickIn<TimePickerDialog>(form, R.id.from) { it.updateTime(12, 0) }
        pickIn<TimePickerDialog>(form, R.id.to) { it.updateTime(14, 30) }
        // The time zone field opens a picker dialog with a filter box and a grouped list.
        form.findViewById<EditableField>(R.id.timezone).findViewById<View>(R.id.content_clickable_area).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // the filter matches a zone's words from their start ("Asia", not "Tokyo"); every group shows open while filtering
        (picker.findViewById<TextView>(R.id.filter)).text = "Asia"
        // Idle lets the filter text update the list before it is measured.
        AppDriver.idle()
        val zones = picker.findViewById<RecyclerView>(R.id.recycler_view)
        // Measures and lays out a 1000 by 100000 pixel list, so every filtered row gets a child
        // view instead of only the rows that fit one screen.
        zones.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        zones.layout(0, 0, 1000, 100000)
        val rows = (0 until zones.childCount).map { zones.getChildAt(it) }
        // `indexOfFirst` gives -1 when no row shows "Asia/Tokyo", and then `subList(0, -1)`
        // throws.
        val tokyo = rows.indexOfFirst { hasText(it, "Asia/Tokyo") }
        // The nearest header above the Tokyo row, one whose title starts with "GMT", must be
        // "GMT+09:00". This checks that zones are grouped under their offset.
        assertTrue(hasText(rows.subList(0, tokyo).last { r -> (r.findViewById<TextView>(R.id.title)?.text ?: "").startsWith("GMT") }, "GMT+09:00"))
        rows[tokyo].performClick()
        // The photo button starts the cropper for a result, which `cropPhoto` answers.
        form.findViewById<View>(R.id.button_add_photo).performClick()
        cropPhoto(events)
        // Save sends the event and its logo to the server.
        AppDriver.click(events, "button_save")

        // The first event in `Store` created by this user; the user has no other events in this
        // test.
        val made = { synchronized(Store) { Store.events.values.firstOrNull { it.creatorId == ServerState.userIdOf(token) }?.event } }
        // Longer timeout, as the logo must also reach the server before `logo` is set.
        AppDriver.waitUntil(timeoutMs = 20000, what = "my event with its logo on the server") { made()?.logo != null }
        // The zone is stored by its name plus its offset. The day keeps 12:00 as start and the 2.5
        // hours as duration "02:30:00".
        assertEquals(listOf("Eve's launch", "Asia/Tokyo", "+09:00", "12:00:00", "02:30:00"),
            made()!!.let { listOf(it.title, it.timeZoneCode, it.timeZoneOffset, it.eventDays!![0].startTime, it.eventDays!![0].duration) })
        // The new event is listed in my events as well, since `openDetails` finds it there.
        openDetails(events, "Eve's launch")
        selectTab(events, 0)
        val days = { AppDriver.fragment<InfoFragment>(events)!!.requireView().findViewById<ViewGroup>(R.id.lay_dates) }
        AppDriver.waitUntil(what = "the day") { days().childCount == 1 }
        // The saved start and duration come back in 12-hour form as noon to 2:30 PM.
        assertEquals("12:00 PM - 2:30 PM", days().getChildAt(0).findViewById<TextView>(R.id.item_time).text.toString())
    }

    /** E10: my own event's "more" edits it, clones it to another day and deletes it. */
    @Test
    fun myOwnEventIsEditedClonedAndDeleted() {
        // The token later filters `Store` to this user's events.
        val token = loggedIn()
        // The card id becomes the event's `organizerId` in the JSON below.
        val card = myCard()
        // Five days ahead keeps the event upcoming; the clone is placed one day later.
        val day = org.threeten.bp.LocalDate.now().plusDays(5)
        // Creates the event straight on the server, starting at midnight in UTC and published.
        ServerApi.call("PUT", "events/CreateSimple", token, json = """{"title":"Eve's meetup","startDate":"${day}T00:00:00","timeZoneCode":"UTC","organizerId":$card,"published":true}""")
        // The user's events in `Store`'s order; the clone check below reads the second entry as
        // the clone.
        val mine = { synchronized(Store) { Store.events.values.filter { it.creatorId == ServerState.userIdOf(token) }.map { it.event } } }
        val events = openEvents()

        openDetails(events, "Eve's meetup")
        // Option 0 of the info tab's "more" sheet is edit.
        more(events, 0) // edit
        // Waits until the form is filled from the event, so the name set next replaces the loaded
        // one.
        AppDriver.waitUntil(what = "the filled form") { AppDriver.fragment<EventAddEditFragment>(events)?.view?.findViewById<EditableField>(R.id.name)?.text == "Eve's meetup" }
        AppDriver.fragment<EventAddEditFragment>(events)!!.requireView().findViewById<EditableField>(R.id.name).text = "Eve's big meetup"
        AppDriver.click(events, "button_save")
        // One event with the new title means the edit changed the event instead of adding one.
        AppDriver.waitUntil(what = "the new title on the server") { mine().map { it.title } == listOf("Eve's big meetup") }

        // After saving, the app returns to the details. The "more" button shows again only there.
        AppDriver.waitUntil(what = "back on the details") { AppDriver.fragment<InfoFragment>(events)?.view?.findViewById<View>(R.id.button_more)?.isShown == true }
        // Option 1 is clone.
        more(events, 1) // clone: the day is picked anew
        AppDriver.waitUntil(what = "the clone's form") { AppDriver.fragment<EventAddEditFragment>(events)?.view?.findViewById<EditableField>(R.id.name)?.text == "Eve's big meetup" }
        val form = AppDriver.fragment<EventAddEditFragment>(events)!!.requireView()
        // A cloned form starts with an empty date, so the user must pick the new day.
        assertEquals("", form.findViewById<EditableField>(R.id.date).text)
        pickIn<DatePickerDialog>(form, R.id.date) { day.plusDays(1).let { d -> it.updateDate(d.year, d.monthValue - 1, d.dayOfMonth) } }
        AppDriver.click(events, "button_save")
        // Two events of this user: the original plus the clone.
        AppDriver.waitUntil(what = "the clone on the server") { mine().size == 2 }
        // The clone keeps the midnight start time on the day after the original.
        assertEquals("${day.plusDays(1)}T00:00:00", mine()[1].startDate)

        // Both events share the title. `openDetails` opens the first matching row in my events.
        openDetails(events, "Eve's big meetup")
        AppDriver.waitUntil(what = "my event's more") { AppDriver.fragment<InfoFragment>(events)?.view?.findViewById<View>(R.id.button_more)?.isShown == true }
        // Option 2 is delete; the app asks for confirmation first.
        more(events, 2) // delete, after the question
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Exactly one event must remain after the delete.
        AppDriver.waitUntil(what = "deleted on the server") { mine().size == 1 }
    }

    /** Settings opened in the events (home icon at the root) log in, and after logging out lead to onboarding. */
    @Test
    fun settingsInTheEventsLogOutToOnboardingAndLogIn() {
        // Uses the token at once to follow 501, so my events has a row to wait for.
        ServerApi.call("POST", "events/501", loggedIn())
        val events = openEvents()
        AppDriver.waitUntil(what = "my events") { mainRow(events, "Northwind Tech Summit") != null }
        // The home icon at the root of the events Activity opens settings.
        events.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        AppDriver.waitUntil(what = "settings") { AppDriver.fragment<SettingsFragment>(events) != null }
        // The existing comment names this "log out"; the dialog after it is confirmed on the next
        // line.
        AppDriver.click(events, "option_right_text") // "log out"
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After logging out, onboarding shows inside the same Activity.
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(events) != null }
        // The logged-out state is checked on `DataRepository`, not only on screen.
        assertFalse(DataRepository.loggedIn)

        // logged out, with events mode on (as an event's link turns it on): settings offer to log in
        DataRepository.isEventsMode = true
        // A fresh events Activity is built directly, with events mode on but no login.
        val again = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
        AppDriver.waitUntil(what = "events main") { AppDriver.fragment<EventsMainFragment>(again) != null }
        // Dismisses whatever dialog appeared last, if any, so the home icon press is not blocked.
        ShadowDialog.getLatestDialog()?.dismiss()
        again.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        AppDriver.waitUntil(what = "settings") { AppDriver.fragment<SettingsFragment>(again) != null }
        // While logged out, settings show the log-in action in the same slot that showed log out.
        assertEquals(again.getString(R.string.auto_loginAction), (AppDriver.view(again, "option_right_text") as TextView).text.toString())
        // Tapping it opens the login fragment inside this events Activity.
        AppDriver.click(again, "option_right_text")
        AppDriver.waitUntil(what = "login") { AppDriver.fragment<LoginFragment>(again) != null }
    }

    /**
     * The rules under E2, E8 and E9: an event stays upcoming through its last day (not its start), upcoming ones
     * come oldest first and past ones newest first; a session's time runs start plus duration; the sponsor and
     * exhibitor tabs need an item of that type with an image, the session tab any regular or break item.
     */
    @Test
    fun eventDaysDecideUpcomingAndTheScheduleDecidesTheTabs() {
        // Every date below is relative to today, so the test does not go stale.
        val today = org.threeten.bp.LocalDate.now()
        // Builds a day at today plus `offset` days, 09:00 for two hours, with the given schedule
        // items.
        fun day(offset: Long, vararg items: API_ScheduleItem) =
            API_EventDay(date = "${today.plusDays(offset)}T00:00:00", startTime = "09:00:00", duration = "02:00:00", schedule = arrayOf(*items))
        // Started two days ago but has a day today, so it still counts as upcoming.
        val endsToday = API_Event(id = 1, startDate = "${today.minusDays(2)}T09:00:00", eventDays = arrayOf(day(-2), day(0)))
        // Its only day was yesterday, so it is past.
        val endedYesterday = API_Event(id = 2, startDate = "${today.minusDays(1)}T09:00:00", eventDays = arrayOf(day(-1)))
        // No days, only a start date 30 days away.
        val later = API_Event(id = 3, startDate = "${today.plusDays(30)}T09:00:00")
        // Input is in mixed order. The pair gives the section titles for upcoming and past.
        val rows = EventsMainFragment.EventItem.list(arrayOf(later, endedYesterday, endsToday), "up" to "past")
        // Rows: the "up" header, two upcoming events, the "past" header, one past event.
        assertEquals(listOf("up", "", "", "past", ""), rows.map { if (it.isSection) it.name else "" })
        // Headers carry id 0. Upcoming is 1 then 3, the earlier start first; past is just 2.
        assertEquals(listOf(0, 1, 3, 0, 2), rows.map { it.id })
        // `positionInList` counts header rows as well, so it runs from 0 to 4.
        assertEquals((0..4).toList(), rows.map { it.positionInList })

        val talk = API_ScheduleItem(id = 7, type = 0, startTime = "10:30:00", duration = "01:45:00")
        // 10:30 plus 1:45 ends at 12:15, shown in 12-hour form.
        assertEquals("10:30 AM - 12:15 PM", talk.timePeriod())

        val sponsorWithoutImage = API_ScheduleItem(type = 3, presentation = API_Presentation(title = "S"))
        val exhibitorWithImage = API_ScheduleItem(type = 2, presentation = API_Presentation(title = "E", image = "/e.jpg"))
        val coffee = API_ScheduleItem(type = 1)
        val event = API_Event(eventDays = arrayOf(day(1, sponsorWithoutImage, exhibitorWithImage)))
        // A sponsor without an image does not make a sponsors tab.
        assertFalse(event.hasSponsors())
        // An exhibitor with an image does make the exhibitors tab.
        assertTrue(event.hasExhibitors())
        // Sponsor and exhibitor items are not session items.
        assertFalse(event.hasSessionItemsToShow())
        // A type 1 item (the break) alone is enough for the session tab.
        assertTrue(API_Event(eventDays = arrayOf(day(1, coffee))).hasSessionItemsToShow())
    }

    /** A card of mine in the app (my events' organizer), made as the app makes it; returns its id. */
    private fun myCard(): Int {
        // Stays 0 until the create callback gives the new card's id.
        var id = 0
        // Creates the card through the app's own repository. The empty handlers only start the
        // call and ignore errors; the wait below catches a failure.
        DataRepository.createCard(API_Card(firstName = "Eve", lastName = "Organizer")) { id = it.id }.subscribe({}, {})
        // Waits for both the callback and the card reaching Room's "my cards", since later screens
        // read the card from Room.
        AppDriver.waitUntil(what = "my card in Room") { id != 0 && DB_MainThread.cardsDAO().getAllMy().blockingGet().isNotEmpty() }
        return id
    }

    /** Taps the field [fieldId] of [form], sets its picker dialog with [set] and confirms it. */
    private inline fun <reified D : AlertDialog> pickIn(form: View, fieldId: Int, set: (D) -> Unit) {
        // Each `EditableField` opens its dialog from its `content_clickable_area` child.
        form.findViewById<View>(fieldId).findViewById<View>(R.id.content_clickable_area).performClick()
        AppDriver.idle()
        // The cast fails with `ClassCastException` if the latest dialog is not of type `D`.
        val dialog = ShadowDialog.getLatestDialog() as D
        set(dialog)
        // The positive button confirms the value set above, as a user's OK would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
    }

    /** The info tab's "more" of my event, then the sheet's option [index] (edit, clone, delete). */
    private fun more(events: EventsActivity, index: Int) {
        // "more" is on the Info tab, so that tab is selected first.
        selectTab(events, 0)
        AppDriver.waitUntil(what = "my event's more") { AppDriver.fragment<InfoFragment>(events)?.view?.findViewById<View>(R.id.button_more)?.isShown == true }
        AppDriver.fragment<InfoFragment>(events)!!.requireView().findViewById<View>(R.id.button_more).performClick()
        AppDriver.idle()
        // The sheet's options are the children of its `root` layout, in the order edit, clone,
        // delete.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.root).getChildAt(index).performClick()
        AppDriver.idle()
    }

    /** Answers the cropper's start: the stand-in cropper crops a picked JPEG, and its result goes back to the app. */
    private fun cropPhoto(activity: EventsActivity) {
        // The intent the app started for a result, reused below as the cropper's input.
        val started = shadowOf(activity).nextStartedActivityForResult
        // A 500 by 500 JPEG at quality 90 in a temp file acts as the picked photo.
        val picked = File.createTempFile("logo", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Runs the real `CropImageActivity` on the app's intent with the file as its data, so it
        // produces a genuine result.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, Intent(started.intent).setData(Uri.fromFile(picked))).setup()
        // Hands the cropper's result code and intent back to the events Activity, as if the
        // cropper had returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(cropper.get()).resultCode, shadowOf(cropper.get()).resultIntent)
        AppDriver.idle()
    }

    /**
     * Searches only the list's attached children, so a row scrolled out of view is not found.
     */
    private fun rowWithText(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> hasText(row, text) }

    /**
     * Matches only a shown `TextView` whose whole text equals `text`, searching nested groups
     * recursively. Hidden views and partial matches do not count.
     */
    private fun hasText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.isShown && view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { hasText(view.getChildAt(it), text) }
        else -> false
    }

    /**
     * Null until my events' fragment has a view, which keeps polling in `waitUntil` safe.
     */
    private fun mainRow(events: EventsActivity, text: String): View? =
        AppDriver.fragment<EventsMainFragment>(events)?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.let { rowWithText(it, text) }

    /**
     * Waits for the row in my events, taps its `lay_event` area, then waits until the details
     * pager has pages.
     */
    private fun openDetails(events: EventsActivity, title: String) {
        AppDriver.waitUntil(what = "$title in my events") { mainRow(events, title) != null }
        mainRow(events, title)!!.findViewById<View>(R.id.lay_event).performClick()
        AppDriver.waitUntil(what = "the details of $title") {
            (AppDriver.fragment<DetailsFragment>(events)?.view?.findViewById<ViewPager>(R.id.pager)?.adapter?.count ?: 0) > 0
        }
    }

    /**
     * Sets the page directly instead of swiping. Idle lets the tab's fragment attach.
     */
    private fun selectTab(events: EventsActivity, index: Int) {
        (AppDriver.view(events, "pager") as ViewPager).currentItem = index
        AppDriver.idle()
    }

    /**
     * Both `!!` fail the test if the token has no user on the server.
     */
    private fun myUser(token: String) = Store.users[ServerState.userIdOf(token)!!]!!

    /**
     * Followed organizers are this user's connections with `follow` set, given as contact card
     * ids.
     */
    private fun followedOrganizers(token: String): Set<Int> = synchronized(Store) {
        val me = ServerState.userIdOf(token)
        Store.connections.values.filter { it.ownerId == me && it.follow }.map { it.contactCardId }.toSet()
    }

    /**
     * Null while the user has not rated `item`.
     */
    private fun ratingOf(token: String, item: Int): Float? = synchronized(Store) { myUser(token).ratings[item] }

    /**
     * The user's check-ins as a set, so their order does not matter.
     */
    private fun checkedIn(token: String): Set<Int> = synchronized(Store) { myUser(token).checkins.toSet() }

    /**
     * Holds an event id in `title`; `rows` fills it from view holder data.
     */
    private class Row(val title: Int)

    /**
     * Empty until my events' fragment and its list exist, so callers can poll it.
     */
    private fun rows(events: EventsActivity): List<Row> {
        val main = AppDriver.fragment<EventsMainFragment>(events) ?: return emptyList()
        val list = main.view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        /**
         * Holders without data are skipped, and section headers are dropped.
         */
        return (0 until list.childCount).mapNotNull { (list.getChildViewHolder(list.getChildAt(it)) as EventsMainFragment.VH).data }
            .filter { !it.isSection }.map { Row(it.id) }
    }

    private fun swipeLeft(list: RecyclerView, holder: RecyclerView.ViewHolder) {
        // The app's `ItemTouchHelper` is found among the list's item decorations; `first` throws
        // if there is none.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // Reads the helper's private `mCallback` by reflection to reach the app's swipe callback.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Calls `onSwiped` directly with `LEFT`, skipping touch events. Idle then lets the app's
        // reaction run.
        callback.onSwiped(holder, ItemTouchHelper.LEFT)
        AppDriver.idle()
    }

    /**
     * The user's followed event ids on the server; `!!` fails for an unknown token.
     */
    private fun followedOnServer(token: String): Set<Int> = synchronized(Store) {
        Store.users[ServerState.userIdOf(token)!!]!!.followedEvents.toSet()
    }

    /** A user logged in on the server, as a previous run of the app left it, with events mode on. */
    private fun loggedIn(): String {
        // Gets a logged-in device token from the server for a fixed test account.
        val token = ServerApi.loggedInDevice("eve@example.com")
        // The app reads its token from `DeviceTokenManager`, and these flags make it start as
        // logged in and in events mode.
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        DataRepository.isEventsMode = true
        return token
    }

    /** From the app's start, the main screen's home icon opens the events Activity (E1). */
    private fun openEvents(): EventsActivity {
        // Starts from the main cards Activity, as the app does.
        val activity = launchMain().get()
        // The home icon there starts the events Activity, which `startedEvents` picks up.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        val events = startedEvents(activity)
        // Either my events or upcoming may open first, depending on whether the user follows
        // anything.
        AppDriver.waitUntil(what = "events main") { AppDriver.fragments(events).any { it is EventsMainFragment || it is UpcomingFragment } }
        return events
    }

    private fun launchMain(): ActivityController<com.welrinix.cards.ui.screens.cards.Activity> {
        // Returns the controller, so callers can also send new intents to the main Activity.
        val controller = AppDriver.launch()
        // Waits until the main fragment is attached before the Activity is used.
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(controller.get()) != null }
        return controller
    }

    private fun startedEvents(activity: android.app.Activity): EventsActivity {
        // Peeking leaves the intent in place; the next line then takes it.
        AppDriver.waitUntil(what = "the events Activity started") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(activity).nextStartedActivity
        // The started intent must target the events Activity.
        assertEquals(EventsActivity::class.java.name, intent.component?.className)
        // Builds and sets up the events Activity with exactly that intent, since Robolectric does
        // not launch started Activities by itself.
        return Robolectric.buildActivity(EventsActivity::class.java, intent).setup().get()
    }
}
