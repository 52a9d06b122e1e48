/*
 * Drives the app's background and app-level work against StubServer: deep links, the install
 * referrer, Branch install params, FCM pushes, engagement notifications scheduled through
 * WorkManager, and the offline queue replayed by BypassThroughQueue. The test reads StubServer's
 * Store and ServerState directly. reset() clears server state, WorkManager and DataRepository
 * flags before each test. Most tests then log a device in through ServerApi and launch the main
 * Activity. await() steps the main looper's clock while polling Room, Store or notifications,
 * because the work finishes asynchronously. goOffline() and UriFront.reopen() bracket the offline
 * cases, and replay() runs the queue worker on another thread and checks the Result it returns.
 */
package com.welrinix.cards

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.OPTION_PHONE
import com.welrinix.cards.data.models.API_ActionDoResult
import com.welrinix.cards.data.offline.BypassThroughQueue
import com.welrinix.cards.data.offline.OfflineQueue
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredJob
import com.welrinix.cards.engagement.EngagementNotificationWorker
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.service.FCMService
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.contact.Fragment as ContactFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import com.welrinix.cards.ui.screens.cards.send_one_card.ViewModel as SendOneCardViewModel
import io.branch.referral.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkInfo
import stubserver.ApiCard
import stubserver.CardKind
import stubserver.CardRec
import stubserver.Cards
import stubserver.ServerState
import stubserver.Store
import stubserver.StubServer
import stubserver.UriFront
import timber.log.Timber
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors

/** The app's background and app-level jobs (jobs.md A5-A10, G2, G3) against the stand-in server. */
@RunWith(AppTestRunner::class)
class BackgroundJobsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Root URL of StubServer; othersCardLink builds /rapidcard/c/<token> links under it.
     */
    private val base get() = "http://localhost:${StubServer.port}"

    @Before
    fun reset() {
        // frames only when the clock moves, so that an endless animation can't keep idle() busy
        ShadowChoreographer.setPaused(true)
        ServerState.reset()
        WorkManager.getInstance(app).cancelAllWork().result.get()   // WorkManager outlives a test
        // pruneWork drops finished and cancelled WorkSpecs, so scheduled() and engagementWork()
        // see only this test's work.
        WorkManager.getInstance(app).pruneWork().result.get()
        DataRepository.hasNavigatedToOnboarding = false   // once per process; the sandbox outlives a test
        // A referrer left from an earlier test would otherwise be handled again by this test's
        // launch.
        DataRepository.referrerUrl = null
        DataRepository.wasReferrerUrl = false
    }

    /** The screens a test started; they are closed after it, so that none of them takes the next test's referrer. */
    private val launched = mutableListOf<ActivityController<Activity>>()

    /**
     * Each controller is recorded so that serverBack() can destroy it.
     */
    private fun launch() = AppDriver.launch().also { launched += it }

    @After
    fun serverBack() {
        // runCatching keeps a controller that fails while tearing down from skipping the others
        // and the cleanup below.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        WorkManager.getInstance(app).cancelAllWork().result.get()
        OfflineQueue.idMapping.clear()   // static: the next test's negative ids start again at -1
        // Undoes goOffline's close, so the next test starts with the server reachable.
        UriFront.reopen()
        // Clears the Branch answer stored by branchsAnswerRegistersTheDeviceWithItsLink.
        PrefHelper.getInstance(app).setInstallParams(PrefHelper.NO_STRING_VALUE)
    }

    @Test
    fun aLinkOpenedInTheAppConnectsTheCardAndOpensTheNewContact() {
        val controller = launchPastOnboarding()
        val link = othersCardLink("Ada", "Lovelace")

        // newIntent hands the VIEW link to the already running Activity, as when a link opens
        // while the app is up.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

        val contact = awaitContactScreen(controller.get())
        // Server data is always read under synchronized(Store) here; this picks the connections
        // owned by the logged-in user.
        val myContacts = synchronized(Store) { Store.connections.values.filter { it.ownerId == myUserId() } }
        assertEquals(listOf(myContacts.single().id), listOf(contact.requireArguments().getInt(ARG_CONNECTION_ID)))
        // the refresh that action/do asked for (contacts) brought the new contact into Room
        await(what = "contact in Room") { DB_MainThread.connectionsDAO().get(myContacts.single().id).blockingGet() != null }
    }

    @Test
    fun theInstallReferrerIsHandledAndItsContactKeptAsReferrer() {
        val controller = launchPastOnboarding()
        val link = othersCardLink("Grace", "Hopper")

        // The card link is URI-encoded inside the url parameter of the referrer string; setPackage
        // limits the broadcast to the app.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source=share&url=" + Uri.encode(link)))

        await(what = "server connection") { synchronized(Store) { Store.connections.values.any { it.ownerId == myUserId() } } }
        val connectionId = synchronized(Store) { Store.connections.values.single { it.ownerId == myUserId() }.id }
        // The referrer id must become the id of the connection the server created for this user.
        await(what = "referrer id") { DataRepository.persistentReferrerId == connectionId }
        await(what = "contact in Room") { DB_MainThread.connectionsDAO().get(connectionId).blockingGet() != null }
        assertEquals(connectionId, awaitContactScreen(controller.get()).requireArguments().getInt(ARG_CONNECTION_ID))
    }

    @Test
    fun branchsAnswerRegistersTheDeviceWithItsLink() {
        val link = "https://welrinix.app.link/Ab12"
        // The same JSON is stored in PrefHelper and passed to the listener, so both places agree.
        val params = JSONObject().put("~referring_link", link).put("+clicked_branch_link", true)
        PrefHelper.getInstance(app).setInstallParams(params.toString())   // as Branch keeps its answer

        Activity.branchListener.onInitFinished(params, null)   // a new install: no device yet

        await(what = "device registration") { DeviceTokenManager.isDeviceRegistered() }
        val device = synchronized(Store) { Store.devices.getValue(DeviceTokenManager.deviceToken!!).info }
        // The server keeps the registration's data as a JSON string; its branchUrl must be the
        // referring link.
        assertEquals(link, JSONObject(device.data!!).getString("branchUrl"))
    }

    @Test
    fun aPushMessageMakesANotificationThatOpensTheContact() {
        val controller = launchPastOnboarding()
        val connectionId = newContact("Alan", "Turing")

        // Each push builds a fresh FCMService and delivers a message whose id data field is the
        // connection id.
        fun push(id: Int) = Robolectric.buildService(FCMService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("gcm.n.e", "1")
                .addData("gcm.notification.title", "Alan Turing")
                .addData("gcm.notification.body", "wants to connect")
                .addData("id", "$id")
                .build()
        )
        push(connectionId)

        val notification = notifications().single()
        assertEquals("Alan Turing", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("wants to connect", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // savedIntent is the Intent inside the notification's PendingIntent; passing it to
        // newIntent stands for the user's tap.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Activity::class.java.name, tap.component?.className)
        controller.newIntent(tap)
        assertEquals(connectionId, awaitContactScreen(controller.get()).requireArguments().getInt(ARG_CONNECTION_ID))
        // a second message's notification opens its own contact
        push(connectionId + 1)
        // Both notifications stay posted, each with its own contact extra, so the set must hold
        // both ids.
        assertEquals(setOf(connectionId, connectionId + 1), notifications().map { shadowOf(it.contentIntent).savedIntent.getIntExtra("contact", 0) }.toSet())
    }

    @Test
    fun theEngagementSequenceIsScheduledAndItsWorkerPostsTheNotification() {
        launchPastOnboarding()
        // Entries read "sequence step delayMinutes"; 60 minutes is the hour after the main screen
        // started the sequence.
        assertEquals(listOf("PRIMARY 0 60"), scheduled())   // started by the main screen, an hour on

        fire(0, "PRIMARY")

        val notification = notifications().single()
        assertEquals(app.getString(R.string.notification_01), notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.notification_01_text), notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString())
        assertEquals(Activity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        // Step 0 having run, step 1 is due 1380 minutes on: a day of 1440 minutes minus the 60
        // already waited.
        assertTrue("PRIMARY 1 1380" in scheduled())
    }

    @Test
    fun aContactCreatedWhileTheServerIsUnreachableIsKeptLocallyAndSentWhenItIsBack() {
        launchPastOnboarding()
        goOffline()

        val viewModel = SendOneCardViewModel()
        viewModel.viewReady(android.os.Bundle().apply { putString(ARG_1, OPTION_PHONE) })
        assertTrue(viewModel.clickSend("Katherine Johnson", "+14155550123"))
        // Offline, the new contact is kept in Room under a negative temporary id.
        await(what = "local contact") { localConnections().any { it.id < 0 } }
        val local = localConnections().single { it.id < 0 }
        // a photo for the new contact, queued as the add/edit screen queues it (to be sent last)
        DeferredJob.uploadPhoto(local.contact_id, photo("face").absolutePath, pushToBeginOfQueue = true)

        UriFront.reopen()
        // Back online, the replay sends the queued contact and then its photo.
        replay()
        val created = {
            synchronized(Store) {
                Store.connections.values.filter { it.ownerId == myUserId() }
                    .mapNotNull { Store.cards[it.contactCardId]?.data?.firstName }
            }
        }
        assertEquals(listOf("Katherine Johnson"), created())
        val serverId = synchronized(Store) { Store.connections.values.single { it.ownerId == myUserId() }.id }
        // The row with the temporary id is removed once the server's id is known.
        await(what = "local row replaced") { DB_MainThread.connectionsDAO().get(local.id).blockingGet() == null }
        val stored = DataRepository.getConnectionByIdBlocking(serverId)
        assertEquals("Katherine Johnson", stored.contact?.firstName)
        // The card's image names a key in Store.files; its bytes must be the text that photo()
        // wrote.
        assertEquals("face", synchronized(Store) { String(Store.files.getValue(Store.cards.getValue(stored.contact_id).data.image!!)) })
    }

    @Test
    fun theAppRunsOnWhenNoUpdateIsOffered() {
        val controller = launchPastOnboarding()
        // Pausing and resuming runs the resume-time logic again; the Activity must not finish.
        controller.pause().resume()
        AppDriver.idle()
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun manyFastTapsOnOnboardingTurnOnHttpLogging() {
        val activity = launch().get()
        await(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        val logged = mutableListOf<String>()
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { synchronized(logged) { logged += message } }
        }
        Timber.plant(tree)
        try {
            // 21 quick clicks on fastclicks; AppDriver.click runs the main looper after each one.
            repeat(21) { AppDriver.click(activity, "fastclicks") }
            DataRepository.getConfig {}   // the app's next request
            // The request getConfig makes must show up in the log as a line starting with ">>> "
            // and naming devices/config.
            await(what = "logged request") { synchronized(logged) { logged.any { it.startsWith(">>> ") && "devices/config" in it } } }
        } finally {
            // In finally, so that a timed-out wait does not leave the tree planted for later
            // tests.
            Timber.uproot(tree)
        }
    }

    /** G2: a notes edit that fails online stays in the queue and is sent by a later run. */
    @Test
    fun aNotesEditThatTheServerDidNotGetStaysQueuedUntilItIsBack() {
        launchPastOnboarding()
        val connectionId = newContact("Alan", "Turing")
        // force = true fetches the contact from the server so that it is in Room before the
        // network goes.
        DataRepository.getConnection(connectionId, {}, force = true).subscribe()
        await(what = "contact in Room") { DB_MainThread.connectionsDAO().get(connectionId).blockingGet() != null }
        goOffline()
        DeferredJob.updateNotes(DataRepository.getConnectionByIdBlocking(connectionId).apply { description = "Met at the expo" })

        // The first replay runs while offline: the edit fails, the worker returns retry and the
        // job stays queued.
        replay(ListenableWorker.Result.retry())
        UriFront.reopen()
        // The second replay, with the server back, sends the notes.
        replay()
        assertEquals("Met at the expo", synchronized(Store) { Store.connections[connectionId]!!.description })
    }

    // ---- the rules these jobs rest on

    @Test
    fun actionDoRefreshBitsChooseWhatIsFetchedAgain() {
        // Bits as the asserts show: 1 events, 2 cards, 4 contacts; 0b0011 gives events and cards,
        // 4 contacts only, and null nothing.
        val bits = { refresh: Int? -> API_ActionDoResult(refresh).run { listOf(needRefreshEvents(), needRefreshCards(), needRefreshContacts()) } }
        assertEquals(listOf(true, true, false), bits(0b0011))
        assertEquals(listOf(false, false, true), bits(4))
        assertEquals(listOf(false, false, false), bits(null))
    }

    @Test
    fun engagementStepsFollowTheTimeSlotsAndShiftAfterAWeekUnused() {
        App.initiatePrimaryEngagementSequence()
        App.initiatePrimaryEngagementSequence()   // started once only
        assertEquals(listOf("PRIMARY 0 60"), scheduled())

        fire(0, "PRIMARY")
        assertTrue("PRIMARY 1 1380" in scheduled())   // 1 day minus the first hour
        assertEquals(app.getString(R.string.notification_01), titles().single())

        App.initiateSecondaryEngagementSequence()
        assertTrue("SECONDARY 0 60" in scheduled())
        val before = scheduled().size
        fire(0, "SECONDARY")
        assertEquals(before, scheduled().size)   // one slot only: the chain ends
        assertTrue(app.getString(R.string.notification_04) in titles())

        // Six days since the last start is less than a week, so App.onCreate keeps the plan.
        restartAfterDays(6)
        fire(1, "PRIMARY")
        assertTrue("PRIMARY 2 1440" in scheduled())   // no shift: day 2 minus day 1

        // Eight days unused is more than a week, so App.onCreate shifts the sequence.
        restartAfterDays(8)
        fire(2, "PRIMARY")
        assertTrue("PRIMARY 3 1380" in scheduled())   // shifted: the sequence goes on from its second slot
    }

    @Test
    fun theQueueReplaysFromItsEndAndADeletedPhotoCancelsTheUploadsBeforeIt() {
        val cardId = launchWithMyCard()
        goOffline()
        val old = photo("old"); val new = photo("new")
        DeferredJob.uploadPhoto(cardId, old.absolutePath)
        // The queue holds upload old, delete, upload new, in that order.
        DeferredJob.deletePhoto(cardId)
        DeferredJob.uploadPhoto(cardId, new.absolutePath)
        assertEquals(new.absolutePath, DB_MainThread.cardsDAO().get(cardId).blockingGet().image)   // done locally at once
        // All three jobs wait in the queue; none has reached the server.
        assertEquals(3, OfflineQueue.readQueue().size)

        UriFront.reopen()
        replay()
        val uploaded = synchronized(Store) { Store.cards[cardId]!!.data.image!!.let { Store.files[it]!! } }
        assertEquals("new", String(uploaded))
        // Only one file outside the seed set reached the server: the delete cancelled the upload
        // of old queued before it.
        assertEquals(1, synchronized(Store) { Store.files.keys.count { !it.startsWith("/files/seed/") } })
        assertTrue(OfflineQueue.readQueue().isEmpty())
    }

    // ---- helpers

    /** A user logged in on the server starts the app on the main screen (as StartTest does). */
    private fun launchPastOnboarding(): ActivityController<Activity> {
        // The token and logged-in flag are set before launch, so the app starts logged in and
        // reaches the main screen.
        val token = ServerApi.loggedInDevice("bg@example.com")
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        val controller = launch()
        await(what = "main screen") { AppDriver.fragment<MainFragment>(controller.get()) != null }
        return controller
    }

    private fun scheduled(): List<String> {
        val db = WorkManagerImpl.getInstance(app).workDatabase
        val ids = engagementWork().map { it.id.toString() }
        // Room refuses queries on the main thread, which under Robolectric is the test thread, so
        // the WorkSpecs are read on an executor.
        return Executors.newSingleThreadExecutor().submit<List<String>> {
            // initialDelay is in milliseconds, so /60000 gives minutes; a missing step reads -1,
            // and sorting gives a stable order.
            ids.map { db.workSpecDao().getWorkSpec(it)!! }
                .map { "${it.input.getString("ENGAGEMENT_SEQUENCE")} ${it.input.getInt("NOTIFICATION_NUMBER", -1)} ${it.initialDelay / 60000}" }
                .sorted()
        }.get()
    }

    /** Runs EngagementNotificationWorker for one step, as WorkManager does when the slot arrives. */
    private fun fire(number: Int, sequence: String) {
        val input = Data.Builder().putInt("NOTIFICATION_NUMBER", number).putString("ENGAGEMENT_SEQUENCE", sequence).build()
        // doWork runs directly on the test thread; WorkManager's scheduling and constraints play
        // no part.
        assertEquals(ListenableWorker.Result.success(), EngagementNotificationWorker(app, parameters(input)).doWork())
        AppDriver.idle()
    }

    /**
     * Built by hand: a random id, no tags, attempt 0, its own background executor, WorkManager's
     * task executor, and progress and foreground updaters whose futures are never completed.
     */
    private fun parameters(input: Data) = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0,
        Executors.newSingleThreadExecutor(), WorkManagerImpl.getInstance(app).workTaskExecutor,
        WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
    )

    /** The process starts again [days] after the last start (App.onCreate decides about the shift). */
    private fun restartAfterDays(days: Long) {
        // Days as milliseconds in Long arithmetic: 6 days is 518,400,000 ms before now.
        DataRepository.lastStarted = System.currentTimeMillis() - days * 24 * 3600 * 1000
        (app as App).onCreate()
    }

    /** A logged-in user with one card on the server, started on the main screen; returns the card id. */
    private fun launchWithMyCard(): Int {
        val token = ServerApi.loggedInDevice("bg@example.com")
        // The card is created on the server before launch, so the app's first sync brings it into
        // Room.
        ServerApi.call("POST", "cards", token, """{"firstName":"Ada","lastName":"Lovelace"}""")
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        val activity = launch().get()
        await(what = "my card in Room") { DB_MainThread.cardsDAO().getAllMy().blockingGet().isNotEmpty() }
        return DB_MainThread.cardsDAO().getAllMy().blockingGet().single().id.also { activity.hashCode() }
    }

    /**
     * The file's bytes are the given text; tests compare them with the bytes the server stored.
     */
    private fun photo(text: String) = File(app.cacheDir, "$text.jpg").apply { writeText(text) }

    /** BypassThroughQueue's run, off the main thread as WorkManager runs it. */
    private fun replay(expected: ListenableWorker.Result = ListenableWorker.Result.success()) {
        val result = Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> {
            // doWork runs on its own thread while await keeps stepping the main looper, so
            // main-thread work the worker waits on can run.
            BypassThroughQueue(app, parameters(Data.EMPTY)).doWork()
        }
        // A longer limit than the default 15 s, since one replay sends every queued job.
        await(timeoutMs = 30000, what = "replay") { result.isDone }
        assertEquals(expected, result.get())
    }

    /** Like AppDriver.waitUntil, but lets the clock run on a little each round. */
    private fun await(timeoutMs: Long = 15000, what: String = "condition", done: () -> Boolean) {
        // The deadline uses the monotonic clock, which does not follow changes to the wall clock.
        val end = System.nanoTime() / 1000000 + timeoutMs
        while (true) {
            // idleFor moves the looper's clock 20 ms and runs what is due, so delayed posts and
            // frames from the paused Choreographer go through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            if (System.nanoTime() / 1000000 > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(25)
        }
    }

    /** The server can't be reached; the network is down too, so WorkManager leaves the queue to replay(). */
    private fun goOffline() {
        UriFront.close()
        // A Wi-Fi NetworkInfo in the DISCONNECTED state as the active network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
    }

    /**
     * Both !! fail if no device is logged in or the server has no user for the token.
     */
    private fun myUserId(): Int = ServerState.userIdOf(DeviceTokenManager.deviceToken!!)!!

    private fun newCard(owner: Int, first: String, last: String): CardRec {
        // Callers hold the Store lock; the card gets a fresh id and share token and is indexed by
        // that token in Store.tokens.
        val id = Store.newCardId()
        val token = Cards.newToken()
        return CardRec(id, owner, CardKind.MY, ApiCard(id = id, firstName = first, lastName = last), token = token)
            .also { Store.cards[id] = it; Store.tokens[token] = id }
    }

    /** A contact of mine on the server: someone else's card that came in; returns the connection id. */
    private fun newContact(first: String, last: String): Int = synchronized(Store) {
        // The card belongs to a new user and becomes an incoming connection of the logged-in user,
        // with type 1.
        stubserver.Contacts.add(Store.users[myUserId()]!!, newCard(Store.newUser().id, first, last), type = 1, incoming = true).id
    }

    /**
     * The link resolves through the card's share token, so anyone holding it reaches that card.
     */
    private fun othersCardLink(first: String, last: String): String = synchronized(Store) {
        "$base/rapidcard/c/" + newCard(Store.newUser().id, first, last).token
    }

    private fun awaitContactScreen(activity: Activity): ContactFragment {
        await(what = "contact screen") { AppDriver.fragment<ContactFragment>(activity) != null }
        return AppDriver.fragment<ContactFragment>(activity)!!
    }

    private fun titles() = notifications().map { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString() }

    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun engagementWork(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag("ENGAGEMENT_WORK").get()

    /**
     * getAll may yield null; orEmpty turns that into an empty list.
     */
    private fun localConnections() = DB_MainThread.connectionsDAO().getAll().blockingGet()?.toList().orEmpty()
}
