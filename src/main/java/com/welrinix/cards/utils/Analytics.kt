/*
 * Sends named analytics events to Firebase, Facebook, Flurry and App Center in one call, reports
 * screen names to Firebase and keeps simple in-memory timers. init must run before
 * logEventFirebase or setScreen, because both use lateinit loggers and throw if those are unset.
 * Timers share one map: a start call stores the current time, a yield call replaces it with the
 * elapsed milliseconds, and logEventFirebase with isTiming reads that value into the event's
 * parameters. The nested enums supply the category, action, screen and event names that are sent.
 */
package com.welrinix.cards.utils

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.facebook.appevents.AppEventsLogger
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber

object Analytics {
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var facebookLogger: AppEventsLogger
    /**
     * Keyed by an Action's value or a FirebaseEventName's enum name. Each entry holds a start
     * timestamp until it is yielded and an elapsed duration after that.
     */
    private val timings = HashMap<String, Long>()

    /**
     * Stores the Firebase instance and builds the Facebook logger from context. Calling it again
     * replaces both.
     */
    fun init(context: Context, analytics: FirebaseAnalytics) {
        this.analytics = analytics
        facebookLogger = AppEventsLogger.newLogger(context)
    }

    fun logEvent(
            category: Category,
            action: Action,
            label: String? = null,
            value: Long? = null,
            isTiming: Boolean = false
    ) {

    }

    //  ----- FIREBASE -----
    fun logEventFirebase(
            name: FirebaseEventName,
            params: Bundle = bundleOf(),
            isTiming: Boolean = false
    ) {
        // Adds the stored timing as duration_msec, which changes the caller's bundle. The value is
        // -1 if no timer ran, and the start timestamp if start ran without yield. Example: start
        // at 1000 and yield at 3500 store 2500, so duration_msec is 2500.
        if (isTiming)
            params.putLong("duration_msec", getTimingFirebase(name))
        // The enum constant's name is the event name sent to every service, so renaming a constant
        // changes the reported event.
        analytics.logEvent(name.name, params)//FirebaseAnalytics
        logEventFacebook(name.name, params)//FacebookAnalytics
        logEventFlurry(name.name, params)//FlurryAnalytics
        logEventAppCenter(name.name, params)//AppCenterAnalytics
    }

    private fun logEventFacebook(name: String, params: Bundle) {
        // A bundle whose only key is value is sent as Facebook's valueToSum, so value=3 becomes
        // valueToSum=3. Any other bundle goes through unchanged, including one with both value and
        // duration_msec.
        if (params.keySet().size == 1 && params.containsKey("value"))
            facebookLogger.logEvent(name,
                    bundleOf("valueToSum" to params["value"])
            )
        else facebookLogger.logEvent(name, params)
    }

    private fun logEventFlurry(name: String, params: Bundle) {
        val flurryParams = HashMap<String, String>()
        // Flurry takes only string parameters, so each value is converted with toString, and a
        // null value becomes the text null.
        params.keySet().forEach { key -> flurryParams[key] = params[key].toString() }
        FlurryAgent.logEvent(name, flurryParams)
    }

    private fun logEventAppCenter(name: String, params: Bundle) {
        val appCenterParams = HashMap<String, String>()
        // Uses the same string conversion as Flurry, because App Center event properties are
        // strings.
        params.keySet().forEach { key -> appCenterParams[key] = params[key].toString() }
        com.microsoft.appcenter.analytics.Analytics.trackEvent(name, appCenterParams)
    }


    fun setScreen(activity: AppCompatActivity, screen: Screen) {
        // Passing UNDEFINED reports nothing and leaves Firebase's current screen as it was.
        if (screen != Screen.UNDEFINED) {
            Timber.d("SET_SCREEN_NAME: ${screen.value}")
            // The screen's value string becomes the screen name. Null keeps the default screen
            // class.
            analytics.setCurrentScreen(activity, screen.value, null)
        }
    }

    fun startTiming(action: Action) {
        // Restarting a timer discards any earlier start or duration stored under the same key.
        timings.remove(action.value)
        timings[action.value] = System.currentTimeMillis()
    }

    fun startTimingFirebase(name: FirebaseEventName) {
        timings.remove(name.name)
        timings[name.name] = System.currentTimeMillis()
    }

    fun yieldTiming(action: Action) {
        // Must follow the matching start. A missing start counts as 0, so the stored value would
        // be the current epoch time instead of an elapsed duration.
        val startTime = timings[action.value] ?: 0L
        timings[action.value] = System.currentTimeMillis() - startTime
    }

    fun yieldTimingFirebase(name: FirebaseEventName) {
        // Same rule as yieldTiming, but keyed by the enum name.
        val startTime = timings[name.name] ?: 0L
        timings[name.name] = System.currentTimeMillis() - startTime
    }

    /**
     * Returns -1 when no timer exists for the key. Between start and yield it returns the start
     * timestamp.
     */
    fun getTiming(action: Action): Long = timings[action.value] ?: -1L

    fun getTimingFirebase(name: FirebaseEventName): Long = timings[name.name] ?: -1L

    /**
     * value holds the display text for each category passed to logEvent.
     */
    enum class Category(val value: String) {
        Cards("Cards"),
        Connect("Connect"),
        Contacts("Contacts"),
        Presentation("Presentation"),
        Events("Events"),
        Login("Login"),
        Registration("Registration"),
    }

    /**
     * value is also the key that startTiming, yieldTiming and getTiming use for timers.
     */
    enum class Action(val value: String) {
        Card_created("Card created"),
        Card_edited("Card edited"),
        Card_deleted("Card deleted"),
        Card_cloned("Card cloned"),
        Card_swiped("Card swiped"),
        Before_first_card("Before first card"),
        First_card_created("First card created"),
        Switch_to_fullscreen_card("Switch to fullscreen card"),
        Connecting("Connecting"),
        Connected("Connected"),
        Send_card_attempt("Send card attempt"),
        Contact_created("Contact created"),
        Contact_edited("Contact edited"),
        Contact_deleted("Contact deleted"),
        Contact_note_updated("Contact note updated"),
        Contact_tags_updated("Contact tags updated"),
        Contacts_grouped_by("Contacts grouped by"),
        Contact_exported_to_phone("Contact exported to phone"),
        Contact_social_viewed("Contact social viewed"),
        Contact_details_action("Contact details action"),
        Contact_shared("Contact shared"),
        Search_started("Search started"),
        Search_stopped("Search stopped"),
        Successful_search("Successful search"),
        Failed_search("Failed search"),
        Find_by_scrolling("Find by scrolling"),
        Viewed_from_device_search("Viewed from device search"),
        Exported_contacts("Exported contacts"),
        Business_Card_scanned("Business Card scanned"),
        Business_Card_scan_failed("Business Card scan failed"),
        Introduce_contacts("Introduce contacts"),
        Scanned_card_added("Scanned card added"),
        Scanned_card_connected("Scanned card connected"),
        Checked_in("Checked in"),
        Checked_out("Checked out"),
        Presentation_rated("Presentation rated"),
        Presentation_rating_reset("Presentation rating reset"),
        Presentation_thumbs_up("Presentation thumbs up"),
        Subscribe("Subscribe"),
        Subscription_attempt("Subscription attempt"),
        Logged_in("Logged in"),
        Login_skipped("Login skipped"),
        App_reinstall("App reinstall"),
        Reset_device_id("Reset device id"),
        Reuse_device_id("Reuse device id"),
        User_registered_via_ad_campaign("User registered via ad campaign"),
    }

    /**
     * value is the screen name that setScreen gives to Firebase. UNDEFINED is filtered out there.
     */
    enum class Screen(val value: String) {
        UNDEFINED("UNDEFINED"),
        Cards("Cards"),
        EditCard("Edit Card"),
        ShareCard("Share Card (portrait)"),

        Contacts("Contacts"),
        EditContact("Edit Contact"),
        ContactDetails("Contact Details"),
        Events("Events"),
        EventSchedule("Event Schedule"),
        EventDetails("Event Details (from schedule)"),
        PresentationDetails("Presentation Details"),
        SpeakerProfile("Speaker Profile"),
        IntroduceRecipient("Introduce Recipient"),
        IntroduceCompletion("Introduce Completion"),
        EnterConnectCode("Enter Connect Code"),
        ShareConnectCode("Share Connect Code"),
        ScanCard("Scan Card"),
        ExportContacts("Export Contacts"),
        Settings("Settings"),

        Welcome("Welcome"),
        Login("Login"),
        CreateAccount("Create Account"),
        EnterLoginEmail("Enter Login Email"),
        EnterLoginSMS("Enter Login SMS"),
        EnterEmailCode("Enter Email Code"),
        EnterSMSCode("Enter SMS Code"),
        FullscreenCard("Fullscreen Card"),
        EditScannedContact("Edit Scanned Contact"),
        SendCardAfterScan("Send Card After Scan"),

        CreateYourFirstCard("Create Your First Card"),
        PickCloneCard("Pick Clone Card"),

        ShareCardSMS("Share Card SMS"),
        ShareCardMail("Share Card Mail"),
        ShareCardOther("Share Card Other"),
        ShareCardLink("Share Card Link"),
    }

    /**
     * Constants are lowercase with underscores because their names are sent verbatim as event
     * names and are also used as timing keys.
     */
    enum class FirebaseEventName {
        card_created,
        card_edited,
        card_deleted,
        card_cloned,
        card_swiped,
        before_first_card,
        first_card_created,
        switch_to_fullscreen_card,
        connected,
        contact_created,
        contact_edited,
        contact_deleted,
        contact_note_updated,
        contact_tags_updated,
        contacts_grouped_by,
        contact_exported_to_phone,
        contact_social_viewed,
        contact_details_action,
        contact_shared,
        contact_search_started,
        contact_search_stopped,
        contact_search_successful,
        contact_search_failed,
        contact_find_by_scrolling,
        contact_viewed_from_device_search,
        exported_contacts,
        business_card_scanned,
        business_card_scan_failed,
        introduce_contacts,
        scanned_card_added,
        scanned_card_connected,
        presentation_checked_in,
        presentation_checked_out,
        presentation_rated,
        presentation_rating_reset,
        presentation_thumbs_up,
        event_subscribe,
        event_subscription_attempt,
        event_viewed_from_device_search,
        logged_in,
        logged_out,
        login_skipped,
        app_reinstall,
        reset_device_id,
        reuse_device_id,
        user_registered_via_ad_campaign,
        card_picker_swiped,
        welcome_login_action,
        welcome_start_action,
        welcome_have_code_action,
        login_email_action,
        login_phone_action,
        login_social_action,
        create_first_card_scan_action,
        create_first_card_make_action,
        create_first_card_close_action,
        cards_share_card_action,
        cards_scan_card_action,
        cards_code_action,
        cards_edit_action,
        cards_settings_action,
        cards_events_action,
        cards_contacts_action,
        scan_qr_mode,
        scan_card_mode,
        scan_take_picture_action,
        scan_take_picture_auto,
        scan_card_flash_action,
        add_new_card_action,
        add_new_card_clone_action,
        add_new_card_scan_action,
        add_new_card_from_scratch_action,
        add_new_card_cancel_action,
        pick_clone_select_action,
        pick_clone_cancel_action,
        contact_list_select_contacts_action,
        contact_list_scan_paper_card_action,
        contact_list_add_manually_action,
        contact_list_export_action,
        contact_list_introduce_action,
        contact_list_delete_action,
        app_review_requested,
        app_review_user_liked_action,
        app_review_user_disliked_action,
        skip_login_try_action,
        skip_login_cancel,
        skip_login_confirm,
        app_launches_number,
        created_cards_number,
        created_contacts_number,
        card_share_link_selected,
        card_share_email_selected,
        card_share_sms_selected,
        card_share_code_selected,
        card_share_link_open_web_action,
        card_share_link_copy_action,
        card_share_link_share_action,
        share_card_sms_send_action,
        share_card_mail_send_action,
        share_card_create_contact_action,
        share_card_skip_create_contact_action,
    }

}
