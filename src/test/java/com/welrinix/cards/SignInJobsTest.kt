package com.welrinix.cards

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.cards.data.offline.OfflineQueue
import com.welrinix.cards.data.offline.tasks.OfflineTaskEditNotes
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.data.social.LinkedinNetwork
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.LinkedinOAuthActivity
import com.welrinix.cards.ui.screens.cards.login.enter_value.Fragment as EnterValueFragment
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import com.welrinix.cards.ui.screens.cards.settings.Fragment as SettingsFragment
import com.welrinix.cards.ui.screens.cards.login.Fragment as LoginFragment
import com.welrinix.cards.ui.screens.cards.login.LoginPopupFragment
import com.welrinix.cards.ui.screens.cards.addedit.Fragment as AddEditFragment
import com.welrinix.cards.ui.screens.cards.contact.Fragment as ContactFragment
import com.welrinix.cards.ui.screens.cards.onboarding.create_first_card.Fragment as CreateFirstCardFragment
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubserver.ApiCard
import stubserver.CardKind
import stubserver.CardRec
import stubserver.Cards
import stubserver.ServerState
import stubserver.Store
import stubserver.StubServer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/** Sign-in, log-out and settings (jobs.md B1-B9, F1) from the app's start, against the stand-in server. */
@RunWith(AppTestRunner::class)
class SignInJobsTest {
    private val launched = mutableListOf<ActivityController<Activity>>()
    private val facebookExecutor: Executor = FacebookSdk.getExecutor()

    /** Earlier tests in this JVM leave their state behind; each piece this class relies on is set anew. */
    @Before
    fun reset() {
        ShadowLog.stream = System.out
        ServerState.reset()
        DB_MainThread.clearAllTables()            // Room is a top-level val: it outlives a test
        MainFragment.isLoginDialogShown = false   // "once per process"
        DataRepository.wasReferrerUrl = false     // an earlier test's opened link makes onboarding wait for the inviter
        DataRepository.referrerUrl = null
        DataRepository.resetInCaseNotStoppedOnBack()   // prefilled card and the "asked to prefill" flag
        // Earlier tests' screens are never destroyed: their NavigationFragments still listen for login changes
        // and would take the once-per-process trip to onboarding in their own (hidden) activities.
        detachAll(DataRepository.loginStateChangedSubject)
    }

    @After
    fun close() {
        FacebookSdk.setExecutor(facebookExecutor)
        AccessToken.setCurrentAccessToken(null)   // the Facebook and Google sessions are process-wide
        googleSession().clear()
        DataRepository.setRecognitionLanguageChecked("Russian", false)   // the server choice is static: back to #1
        DataRepository.updateRecognitionServer()
        launched.forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun launch(): Activity = AppDriver.launch().also { launched += it }.get()

    private fun onboarding(): Activity {
        val activity = launch()
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        return activity
    }

    /** From onboarding's e-mail or SMS button to the screen that asks for the code. */
    private fun askForCode(activity: Activity, button: String, value: String) {
        AppDriver.click(activity, button)
        AppDriver.waitUntil(what = "enter value") { AppDriver.fragment<EnterValueFragment>(activity) != null }
        AppDriver.type(activity, "content_data", value)
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "code mode") { AppDriver.view(activity, "hint_activation_code").isShown }
    }

    /** The code is sent; the main screen follows, and app and server hold the user as logged in. */
    private fun confirmCodeAndAwaitLogin(activity: Activity, identity: String) {
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        assertTrue(DataRepository.isLoggedIn())
        assertTrue(loggedInOnServer(identity))
    }

    private fun loggedInOnServer(identity: String) = synchronized(Store) {
        Store.identities[identity] != null && Store.identities[identity] == Store.devices[DeviceTokenManager.deviceToken!!]?.userId
    }

    /** B2: e-mail, the code the server sent, and the app is logged in with its cards loaded. */
    @Test
    fun logInByEmailCode() {
        val activity = onboarding()
        askForCode(activity, "login_email", "ada@example.com")
        AppDriver.type(activity, "content_data", ServerState.loginCode("ada@example.com")!!)
        confirmCodeAndAwaitLogin(activity, "email:ada@example.com")
    }

    /** B3: a phone number through the country-code picker; the code comes by the SMS retriever's broadcast. */
    @Test
    fun logInBySmsCodeFromTheRetrieversBroadcast() {
        val activity = onboarding()
        askForCode(activity, "login_sms", "4155550100")
        val code = ServerState.loginCode("+14155550100")!!   // the picker put the country code before the digits
        activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is $code\nFA+9qCX9VSu")
        }))
        AppDriver.idle()
        assertEquals(code, (AppDriver.view(activity, "content_data") as TextInputEditText).text.toString())
        confirmCodeAndAwaitLogin(activity, "phone:+14155550100")
    }

    /**
     * B2 branches: a wrong code (the server's 404) says so and leaves the user logged out on the code screen;
     * so does the right code sent after the server forgot the device (its 401).
     */
    @Test
    fun aWrongCodeOrAnExpiredDeviceKeepTheUserLoggedOut() {
        val activity = onboarding()
        askForCode(activity, "login_email", "bob@example.com")
        val right = ServerState.loginCode("bob@example.com")!!
        AppDriver.type(activity, "content_data", if (right == "111111") "222222" else "111111")
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogText().contains(activity.getString(R.string.auto_incorrectConfirmationCodeAppError)))
        ShadowDialog.getLatestDialog().dismiss()
        assertFalse(DataRepository.isLoggedIn())

        synchronized(Store) { Store.devices.remove(DeviceTokenManager.deviceToken!!) }
        AppDriver.type(activity, "content_data", right)
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "the second error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(dialogText().contains(activity.getString(R.string.auto_incorrectConfirmationCodeAppError)))
        assertFalse(DataRepository.isLoggedIn())
        assertNotNull(AppDriver.fragment<EnterValueFragment>(activity))
        assertTrue(synchronized(Store) { Store.identities["email:bob@example.com"] == null })
    }

    /** B4 (LinkedIn): the OAuth web page's redirect is caught and its code handed back to the login. */
    @Test
    fun linkedinRedirectReturnsTheCode() {
        val activity = onboarding()
        AppDriver.click(activity, "login_linkedin")
        var started: Intent? = null
        AppDriver.waitUntil(what = "LinkedIn's page") {
            started = shadowOf(activity).nextStartedActivity; started?.component?.className == LinkedinOAuthActivity::class.java.name
        }
        assertTrue(started!!.data.toString().contains("oauth/v2/authorization"))
        val oauth = Robolectric.buildActivity(LinkedinOAuthActivity::class.java, started).setup().get()
        val web = oauth.findViewById<WebView>(R.id.webview)
        val redirect = LinkedinNetwork.V2_REDIRECT_URI + "?code=abc123&state=counterNum0"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        assertTrue(oauth.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(oauth).resultCode)
        assertEquals("abc123", shadowOf(oauth).resultIntent.getStringExtra("code"))
    }

    /**
     * B4 (Facebook): from the SDK's answer on, the app logs in with type 3, the Facebook user id and token.
     * The profile is then asked of Facebook's Graph API, a sign-in service that is not rebuilt: nothing is sent.
     */
    @Test
    fun facebooksAnswerLogsTheUserIn() {
        FacebookSdk.setExecutor { }
        val activity = onboarding()
        AppDriver.click(activity, "login_facebook")
        val sent = startedForResult(activity, "Facebook's login") { it.hasExtra("com.facebook.LoginFragment:Request") }
        val request = sent.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-user-7", listOf("public_profile", "email"),
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(activity).receiveResult(sent.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))
        AppDriver.waitUntil(what = "logged in") { DataRepository.isLoggedIn() }
        assertTrue(loggedInOnServer("social:3:fb-user-7"))
    }

    /** B4 (Google): from the sign-in's answer on: POST user type 4, and the account's names become the prefilled card. */
    @Test
    fun googlesAnswerLogsTheUserInAndPrefillsTheFirstCard() {
        val activity = onboarding()
        AppDriver.click(activity, "login_google")
        val sent = startedForResult(activity, "Google's sign-in") { it.component?.className?.contains("SignInHubActivity") == true }
        val account = GoogleSignInAccount.zab("g-user-9", "g-id-token", "gina@example.com", "Gina Green", "Gina", "Green",
            null, System.currentTimeMillis() / 1000 + 3600, "obfuscated", HashSet())
        // what Google's sign-in activity does before it answers: it keeps the account as the last signed-in one
        googleSession().zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
        shadowOf(activity).receiveResult(sent.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        AppDriver.waitUntil(what = "the prefilled card") { DataRepository.prefilledCard != null }
        assertTrue(DataRepository.isLoggedIn())
        assertTrue(loggedInOnServer("social:4:g-user-9"))
        assertEquals(listOf("Gina", "Green", "gina@example.com"),
            DataRepository.prefilledCard!!.let { listOf(it.firstName, it.lastName, it.eMail) })
    }

    /** B9 + F1: settings' log-out (after a "No" that keeps the changes not sent yet) deletes the user on the server, clears the app's data, and shows onboarding. */
    @Test
    fun logOutFromSettings() {
        val token = ServerApi.loggedInDevice("eve@example.com")
        val user = ServerState.userIdOf(token)
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        val activity = launch()
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        AppDriver.fragment<MainFragment>(activity)!!.requireView().findViewById<View>(R.id.option_right_icon1).performClick()
        AppDriver.waitUntil(what = "settings") { AppDriver.fragment<SettingsFragment>(activity) != null }
        val pending = OfflineQueue().apply { addTask(OfflineTaskEditNotes(1, null, 7, 7)) }   // a change not sent yet
        OfflineQueue.writeQueue(pending)
        fun answer(button: Int) {
            AppDriver.fragment<SettingsFragment>(activity)!!.requireView().findViewById<View>(R.id.option_right_text).performClick()
            AppDriver.idle()
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(button).performClick()
            AppDriver.idle()
        }
        answer(android.app.AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, OfflineQueue.readQueue().size)   // "No" keeps it
        answer(android.app.AlertDialog.BUTTON_POSITIVE)
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        assertNotEquals(user, ServerState.userIdOf(token))
        assertFalse(DataRepository.isLoggedIn())
        assertNull(DeviceTokenManager.deviceToken)
    }

    /**
     * B1: a device that came by someone's link has that person as its first connection; when the welcome
     * screen is shown after the link was handled (here: back from the e-mail login), it shows their card.
     */
    @Test
    fun theWelcomeScreenShowsTheInvitingPersonsCard() {
        DeviceTokenManager.deviceToken = ServerApi.call("POST", "devices", null, "{}")
        DataRepository.referrerUrl = othersCardLink("Ivy", "Inviter")
        val activity = onboarding()
        AppDriver.waitUntil(what = "the inviter as a connection") { DB_MainThread.connectionsDAO().getAll().blockingGet().isNotEmpty() }
        AppDriver.click(activity, "login_email")
        AppDriver.waitUntil(what = "enter value") { AppDriver.fragment<EnterValueFragment>(activity) != null }
        activity.onBackPressed()
        AppDriver.waitUntil(what = "the inviter's card") {
            AppDriver.fragment<OnboardingFragment>(activity) != null && AppDriver.view(activity, "lay_invitation_card").isShown
        }
        assertTrue((AppDriver.view(activity, "welcome_line1") as TextView).text.contains("Ivy Inviter"))
    }

    /** F1: settings of a user who skipped sign-in offer "log in", which signs in; settings then offer "log out". */
    @Test
    fun settingsWhenLoggedOutOfferToLogIn() {
        val activity = onboarding()
        AppDriver.click(activity, "button_skip")
        val settings = openSettings(activity)
        val logIn = settings.requireView().findViewById<TextView>(R.id.option_right_text)
        assertEquals(activity.getString(R.string.auto_loginAction), logIn.text.toString())
        logIn.performClick()
        AppDriver.waitUntil(what = "login screen") { AppDriver.fragment<LoginFragment>(activity) != null }
        askForCode(activity, "login_email", "sam@example.com")
        AppDriver.type(activity, "content_data", ServerState.loginCode("sam@example.com")!!)
        confirmCodeAndAwaitLogin(activity, "email:sam@example.com")
        assertEquals(activity.getString(R.string.auto_logoutAction),
            openSettings(activity).requireView().findViewById<TextView>(R.id.option_right_text).text.toString())
    }

    /** F1: the recognition languages are kept (Russian picks the second server); rate and privacy open their pages. */
    @Test
    fun settingsKeepTheRecognitionLanguagesAndOpenTheRateAndPrivacyPages() {
        val activity = onboarding()
        AppDriver.click(activity, "button_skip")
        val view = openSettings(activity).requireView()
        view.findViewById<View>(R.id.card_recognition_language).performClick()
        AppDriver.idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val russian = DataRepository.getRecognitionLanguagesAsPairs().indexOfFirst { it.first == "Russian" }
        dialog.listView.performItemClick(dialog.listView, russian, russian.toLong())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertTrue(DataRepository.isRecognitionLanguageChecked("Russian"))
        assertTrue(DataRepository.isRecognitionLanguageChecked("English"))

        view.findViewById<View>(R.id.card_rate).performClick()
        assertEquals("market://details?id=com.welrinix.cards", shadowOf(activity).nextStartedActivity.data.toString())
        view.findViewById<View>(R.id.link_privacy_policy).performClick()
        assertEquals(activity.getString(R.string.link_privacy_policy),
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString())
    }

    /**
     * B6: a user who skipped sign-in and has a card gets the login pop-up on a later start,
     * once: its e-mail button leads to the e-mail login; the next start (a new process) shows it no more.
     */
    @Test
    fun theLoginPopUpIsShownOnceToALoggedOutUserWithACard() {
        val activity = loginPopUp().get()
        popUp(activity)!!.requireView().findViewById<View>(R.id.login_email).performClick()
        AppDriver.waitUntil(what = "e-mail login") { AppDriver.fragment<EnterValueFragment>(activity) != null }
        assertEquals(activity.getString(R.string.auto_emailTitle),
            (AppDriver.view(activity, "content_field") as com.google.android.material.textfield.TextInputLayout).hint.toString())

        MainFragment.isLoginDialogShown = false   // a new process
        val again = onboarding()
        AppDriver.click(again, "button_skip")
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(again) != null }
        val end = System.currentTimeMillis() + 2500
        AppDriver.waitUntil(what = "a while") { System.currentTimeMillis() > end }
        assertNull(popUp(again))
    }

    /** B6: a rotation re-creates the screen; the pop-up, whose callbacks can't come back with it, closes. */
    @Test
    fun aRotationClosesTheLoginPopUp() {
        val controller = loginPopUp()
        controller.recreate()
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(controller.get()) != null }
        AppDriver.idle()
        assertNull(popUp(controller.get()))
    }

    /** B7 + B8: a user who skipped sign-in is offered "Create an account" on a contact's screen; Skip, confirmed, leads to making the first card. */
    @Test
    fun aContactsScreenOffersALoggedOutUserToCreateAnAccountAndSkipLeadsToCreatingTheFirstCard() {
        val activity = onboarding()
        AppDriver.click(activity, "button_skip")
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        val end = System.currentTimeMillis() + 2500
        AppDriver.waitUntil(what = "the start's login check") { System.currentTimeMillis() > end }
        ShadowChoreographer.setPaused(true)   // the contact screen animates forever: frames only as the clock moves
        launched.last().newIntent(Intent().putExtra("type", "introduce").putExtra("contact", 1))   // a push message's tap
        awaitWithClock(what = "the contact's screen") { AppDriver.fragment<ContactFragment>(activity) != null }
        val createAccount = AppDriver.fragment<ContactFragment>(activity)!!.requireView().findViewById<View>(R.id.button_close)
        assertTrue(createAccount.isShown)
        createAccount.performClick()
        awaitWithClock(what = "create account") { AppDriver.fragment<LoginFragment>(activity) != null }
        assertTrue(AppDriver.view(activity, "mode_create_label").isShown)

        AppDriver.view(activity, "button_skip_login").performClick()
        awaitWithClock(what = "the question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        awaitWithClock(what = "create your first card") { AppDriver.fragment<CreateFirstCardFragment>(activity) != null }
        AppDriver.view(activity, "button_add_manually").performClick()
        awaitWithClock(what = "a new card by hand") { AppDriver.fragment<AddEditFragment>(activity) != null }
    }

    /** Like AppDriver.waitUntil, but lets the clock run on a little each round (for a paused choreographer). */
    private fun awaitWithClock(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(25)
        }
    }

    private fun othersCardLink(first: String, last: String): String = synchronized(Store) {
        val id = Store.newCardId()
        val token = Cards.newToken()
        Store.cards[id] = CardRec(id, Store.newUser().id, CardKind.MY, ApiCard(id = id, firstName = first, lastName = last), token = token)
        Store.tokens[token] = id
        "http://localhost:${StubServer.port}/rapidcard/c/$token"
    }

    /** A user who skipped sign-in on an earlier start and has a card starts again: the login pop-up shows. */
    private fun loginPopUp(): ActivityController<Activity> {
        val token = ServerApi.call("POST", "devices", null, "{}")   // skipped sign-in on an earlier start
        ServerApi.call("POST", "cards", token, """{"firstName":"Lou","lastName":"Loggedout"}""")
        DeviceTokenManager.deviceToken = token
        App.prefs.edit().putInt("KEY_APP_LAUNCH_COUNT", 2).commit()   // not the first start
        val controller = AppDriver.launch().also { launched += it }
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(controller.get()) != null }
        AppDriver.click(controller.get(), "button_skip")
        AppDriver.waitUntil(what = "the login pop-up") { popUp(controller.get()) != null }
        return controller
    }

    private fun popUp(activity: Activity) =
        AppDriver.fragments(activity).filterIsInstance<LoginPopupFragment>().firstOrNull { it.isResumed }

    private fun openSettings(activity: Activity): SettingsFragment {
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        AppDriver.fragment<MainFragment>(activity)!!.requireView().findViewById<View>(R.id.option_right_icon1).performClick()
        AppDriver.waitUntil(what = "settings") { AppDriver.fragment<SettingsFragment>(activity) != null }
        return AppDriver.fragment<SettingsFragment>(activity)!!
    }

    /** The activity that the app started for a result and that [which] picks out. */
    private fun startedForResult(activity: Activity, what: String, which: (Intent) -> Boolean): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var found: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        AppDriver.waitUntil(what = what) {
            generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { which(it.intent) }?.also { found = it } != null
        }
        return found!!
    }

    /** play-services-auth 17.0.0's keeper of the last signed-in Google account. */
    private fun googleSession() = com.google.android.gms.auth.api.signin.internal.zzp.zzd(RuntimeEnvironment.getApplication())

    private fun dialogText(): String {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        fun texts(v: View): List<String> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        return texts(root).joinToString(" ")
    }

    /** Drops the observers that earlier tests' screens left on a subject of the app's process-wide state. */
    private fun detachAll(subject: PublishSubject<*>) {
        val subscribers = PublishSubject::class.java.getDeclaredField("subscribers").apply { isAccessible = true }
        val empty = PublishSubject::class.java.getDeclaredField("EMPTY").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        (subscribers.get(subject) as AtomicReference<Any>).set(empty)
    }
}
