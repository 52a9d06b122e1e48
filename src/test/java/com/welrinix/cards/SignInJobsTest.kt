package com.welrinix.cards

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.social.LinkedinNetwork
import com.welrinix.cards.ui.screens.cards.LinkedinOAuthActivity
import com.welrinix.cards.ui.screens.cards.login.enter_value.Fragment as EnterValueFragment
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import com.welrinix.cards.ui.screens.cards.settings.Fragment as SettingsFragment
import com.welrinix.cards.ui.screens.cards.login.Fragment as LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubserver.ServerState
import stubserver.Store

/** Sign-in, log-out and settings (jobs.md B1-B9, F1) from the app's start, against the stand-in server. */
@RunWith(AppTestRunner::class)
class SignInJobsTest {
    @Before
    fun resetServer() {
        ShadowLog.stream = System.out
        ServerState.reset()
        MainFragment.isLoginDialogShown = false
    }

    private fun onboarding(): com.welrinix.cards.ui.screens.cards.Activity {
        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        return activity
    }

    /** From onboarding's e-mail or SMS button to the screen that asks for the code. */
    private fun askForCode(activity: com.welrinix.cards.ui.screens.cards.Activity, button: String, value: String) {
        AppDriver.click(activity, button)
        AppDriver.waitUntil(what = "enter value") { AppDriver.fragment<EnterValueFragment>(activity) != null }
        AppDriver.type(activity, "content_data", value)
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "code mode") { AppDriver.view(activity, "hint_activation_code").isShown }
    }

    private fun loggedInOnServer(identity: String) = synchronized(Store) {
        Store.identities[identity] == Store.devices[DeviceTokenManager.deviceToken!!]?.userId
    }

    /** B2: e-mail, the code the server sent, and the app is logged in with its cards loaded. */
    @Test
    fun logInByEmailCode() {
        val activity = onboarding()
        askForCode(activity, "login_email", "ada@example.com")
        AppDriver.type(activity, "content_data", ServerState.loginCode("ada@example.com")!!)
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        assertTrue(DataRepository.isLoggedIn())
        assertTrue(loggedInOnServer("email:ada@example.com"))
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
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        assertTrue(DataRepository.isLoggedIn())
        assertTrue(loggedInOnServer("phone:+14155550100"))
    }

    /** B2 branch: a wrong code (the server's 404) leaves the user logged out on the code screen. */
    @Test
    fun wrongCodeKeepsTheUserLoggedOut() {
        val activity = onboarding()
        askForCode(activity, "login_email", "bob@example.com")
        val right = ServerState.loginCode("bob@example.com")!!
        AppDriver.type(activity, "content_data", if (right == "111111") "222222" else "111111")
        AppDriver.click(activity, "button_continue")
        AppDriver.waitUntil(what = "the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(DataRepository.isLoggedIn())
        assertTrue(AppDriver.fragment<EnterValueFragment>(activity) != null)
        assertFalse(loggedInOnServer("email:bob@example.com"))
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

    /** B9 + F1: settings' log-out deletes the user on the server, clears the app's data, and shows onboarding. */
    @Test
    fun logOutFromSettings() {
        val token = ServerApi.loggedInDevice("eve@example.com")
        val user = ServerState.userIdOf(token)
        DeviceTokenManager.deviceToken = token
        DataRepository.loggedIn = true
        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        AppDriver.fragment<MainFragment>(activity)!!.requireView().findViewById<View>(R.id.option_right_icon1).performClick()
        AppDriver.waitUntil(what = "settings") { AppDriver.fragment<SettingsFragment>(activity) != null }
        AppDriver.fragment<SettingsFragment>(activity)!!.requireView().findViewById<View>(R.id.option_right_text).performClick()
        AppDriver.idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        assertNotEquals(user, ServerState.userIdOf(token))
        assertFalse(DataRepository.isLoggedIn())
        assertNull(DeviceTokenManager.deviceToken)
    }
}
