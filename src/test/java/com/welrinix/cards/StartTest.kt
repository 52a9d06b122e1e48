/*
 * Drives the whole app from launch through AppDriver against the StubServer and checks the two
 * ways a start can go. A device with no login lands on onboarding; after Skip it gets registered
 * and can save a card made by hand on the server. A device whose token the server already knows as
 * logged in opens on the main screen and syncs its card into Room. Every test resets the server
 * state and clears Room first, because both live longer than one test.
 */
package com.welrinix.cards

import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.room.DB_MainThread
import android.view.View
import com.welrinix.cards.ui.screens.cards.addedit.Fragment as AddEditFragment
import com.welrinix.cards.ui.screens.cards.main.Fragment as MainFragment
import com.welrinix.cards.ui.screens.cards.main.nocards.NoCardsFragment
import com.welrinix.cards.ui.views.EditableField
import org.robolectric.shadows.ShadowDialog
import com.welrinix.cards.ui.screens.cards.onboarding.Fragment as OnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubserver.ServerState
import stubserver.Store

@RunWith(AppTestRunner::class)
class StartTest {
    @Before
    fun reset() { ServerState.reset(); DB_MainThread.clearAllTables() }   // Room is a top-level val: it outlives a test

    /** A4, then A2: a new install is logged out, so onboarding comes first; Skip registers the device, which keeps a card made by hand. */
    @Test
    fun loggedOutUserLandsOnOnboardingAndSkipRegistersTheDevice() {
        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "onboarding") { AppDriver.fragment<OnboardingFragment>(activity) != null }
        assertNull(AppDriver.fragment<MainFragment>(activity))

        AppDriver.click(activity, "button_skip")
        // Skip has to register a device with the server before the main screen is awaited. Store
        // is read under its own lock, as every read of Store in these tests is.
        AppDriver.waitUntil(what = "device registration") { synchronized(Store) { Store.devices.isNotEmpty() } }
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }

        AppDriver.waitUntil(what = "no cards yet") { AppDriver.fragment<NoCardsFragment>(activity) != null }
        AppDriver.fragment<NoCardsFragment>(activity)!!.requireView().findViewById<View>(R.id.big_button_add).performClick()
        AppDriver.idle()
        // The add button opened a dialog. The click goes to lay_button inside that dialog's
        // option_create row, not to the row itself.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.option_create).findViewById<View>(R.id.lay_button).performClick()
        AppDriver.waitUntil(what = "the add screen") { AppDriver.fragment<AddEditFragment>(activity) != null }
        AppDriver.fragment<AddEditFragment>(activity)!!.requireView().run {
            findViewById<EditableField>(R.id.name).text = "Sam Skipper"
            findViewById<View>(R.id.button_action).performClick()
        }
        // Passes only once a card whose firstName is Sam belongs to the user that the server maps
        // the device's current token to, so the full name typed into the name field reached the
        // server split into first and last name. The ?: guard stops the check from throwing while
        // the token is still unset.
        AppDriver.waitUntil(what = "the card on the server") {
            synchronized(Store) { Store.cards.values.any { it.data.firstName == "Sam" && it.ownerId == ServerState.userIdOf(DeviceTokenManager.deviceToken ?: "") } }
        }
    }

    /** A2 + A3: a user logged in on the server starts on the main screen; the first sync puts the card into Room. */
    @Test
    fun firstSyncOfALoggedInUserFillsRoom() {
        // Before launch, these lines set up what a previous run would have left: a device logged
        // in on the server with one card, and the app's token and logged-in flag set to match.
        // With that state the app has no reason to show onboarding.
        val token = ServerApi.loggedInDevice("ada@example.com")
        ServerApi.call("POST", "cards", token, """{"firstName":"Ada","lastName":"Lovelace","companyName":"Engines"}""")
        DeviceTokenManager.deviceToken = token   // prefs "PREFS", as a previous run left them
        DataRepository.loggedIn = true

        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<MainFragment>(activity) != null }
        // Room only gets the card through the first sync after launch, so this wait shows that the
        // sync ran and stored the server's card among the user's own cards.
        AppDriver.waitUntil(what = "the card in Room") {
            DB_MainThread.cardsDAO().getAllMy().blockingGet().any { it.firstName == "Ada" }
        }
        assertTrue(DataRepository.isLoggedIn())
        assertEquals(token, DeviceTokenManager.deviceToken)
        assertNull(AppDriver.fragment<OnboardingFragment>(activity))
    }
}
