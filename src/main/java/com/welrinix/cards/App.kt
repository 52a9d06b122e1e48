/*
 * Sets up process-wide state when the application starts. onCreate first stores itself in the
 * companion so the static context, prefs and settings accessors work, then bumps a saved launch
 * counter and starts each analytics, logging, deep-link, rating, engagement, crash-report,
 * push-token and remote-config service in a fixed order. The companion also holds feature flags, a
 * Gson that can read back offline tasks as their concrete subtypes, and SharedPreferences-backed
 * flags and counters. Anything that reads context or prefs before onCreate has set instance fails,
 * because the lateinit field is still unset.
 */
package com.welrinix.cards

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.core.os.bundleOf
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryPerformance
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.threetenabp.AndroidThreeTen
import com.welrinix.cards.data.offline.misc.RuntimeTypeAdapterFactory
import com.welrinix.cards.data.offline.tasks.OfflineTask
import com.welrinix.cards.data.offline.tasks.OfflineTaskAddPhoto
import com.welrinix.cards.data.offline.tasks.OfflineTaskAttachMedia
import com.welrinix.cards.data.offline.tasks.OfflineTaskBusinessCardRecognition
import com.welrinix.cards.data.offline.tasks.OfflineTaskConnectBy
import com.welrinix.cards.data.offline.tasks.OfflineTaskCreateManual
import com.welrinix.cards.data.offline.tasks.OfflineTaskDeletePhoto
import com.welrinix.cards.data.offline.tasks.OfflineTaskEdit
import com.welrinix.cards.data.offline.tasks.OfflineTaskEditNotes
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.engagement.EngagementSequence
import com.welrinix.cards.engagement.EngagementStateMachine
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.RemoteConfig
import com.welrinix.cards.utils.logAction
import com.welrinix.cards.utils.sms.AppSignatureHelper
import com.vorlonsoft.android.rate.AppRate
import com.vorlonsoft.android.rate.OnClickButtonListener
import io.branch.referral.Branch
import java.util.Date
import org.jetbrains.anko.alert
import org.opencv.android.OpenCVLoader
import timber.log.Timber

class App : Application() {

    companion object {

        /**
         * Set once in onCreate. Reading context, prefs or isHWNCC before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: App

        val FEATURE_FLAG_MASSIVE_SET_TAG = false

        /**
         * Returns the Application, not an Activity, so activities started from it need
         * FLAG_ACTIVITY_NEW_TASK, as in openPrivacyPolicy.
         */
        val context: Context
            get() = App.instance

        /**
         * Shows the app signature hashes joined with ", " in a dialog with a single OK button. If
         * no hashes are returned, the message is empty. The given context must be one that can
         * show a dialog.
         */
        fun checkSMSHashCode(context: Context) {
            val hashes = AppSignatureHelper(context).getAppSignatures()
            context.alert {
                title = "SMS hash codes:"
                message = hashes.joinToString()
                positiveButton(R.string.auto_ok) {}
            }.show()
        }

        /**
         * This and the flags below default to false when the key is missing. Each write uses
         * commit(), which blocks the calling thread until the value is saved.
         */
        var isLoginPopupShownOnce: Boolean
            get() = prefs.getBoolean(KEY_LOGIN_POPUP_SHOWN_ONCE, false)
            set(value) { prefs.edit().putBoolean(KEY_LOGIN_POPUP_SHOWN_ONCE, value).commit() }

        var isOnboardingWearManyHatsShownOnce: Boolean
            get() = prefs.getBoolean(KEY_WEAR_MANY_HATS_SHOWN_ONCE, false)
            set(value) { prefs.edit().putBoolean(KEY_WEAR_MANY_HATS_SHOWN_ONCE, value).commit() }

        var isOnboardingShareButtonShownOnce: Boolean
            get() = prefs.getBoolean(KEY_SHARE_BUTTON_SHOWN_ONCE, false)
            set(value) { prefs.edit().putBoolean(KEY_SHARE_BUTTON_SHOWN_ONCE, value).commit() }

        var isOnboardingFullscreenShownOnce: Boolean
            get() = prefs.getBoolean(KEY_ONBOARDING_FULLSCREEN_SHOWN_ONCE, false)
            set(value) { prefs.edit().putBoolean(KEY_ONBOARDING_FULLSCREEN_SHOWN_ONCE, value)
                .commit() }

        /**
         * onCreate resets this to false on every start, so although it is saved, it only lasts for
         * one process.
         */
        var isTurnOnLocationSettingShowedInThisSession: Boolean
            get() = prefs.getBoolean(KEY_TURN_ON_LOCATION_SETTING_SHOWED_IN_THIS_SESSION, false)
            set(value) { prefs.edit()
                .putBoolean(KEY_TURN_ON_LOCATION_SETTING_SHOWED_IN_THIS_SESSION, value)
                .commit() }

        /**
         * Runs while the companion is initialised, which happens before onCreate uses instance, so
         * the OpenCV debug load happens once per process.
         */
        init {
            OpenCVLoader.initDebug()
        }

        /**
         * An in-memory copy of the push token. It starts as null on each process start and is
         * filled from prefs in checkAndInitFCM.
         */
        private var fcmPushToken: String? = null
        private var FLURRY_KEY_RELEASE = "YOUR_FLURRY_API_KEY"
        private val FLURRY_KEY_DEBUG = "YOUR_FLURRY_DEBUG_API_KEY"

        //ФИЧЕФЛАГ "Использовать AbbyML для распознавания визиток"
        public var USE_ABBY_BUSINESS_CARD_RECOGNITION = true
            private set

        //ФИЧЕФЛАГ "Немедленное принудительное обновление"
        public var BUILD_IMMEDIATE_FORCE_UPDATE = true
            private set

        /**
         * Unlike its neighbours, this flag has a public setter, so other code can change it at
         * runtime. It goes back to true on every process start.
         */
        public var USE_SERVER_BUSINESS_CARD_RECOGNITION = true

        var FEATURE_FLAG_LOGIN_USE_COUNTRY_CODE_SELECTOR_FOR_PHONE_NUMBER = true

        public var FEATURE_FLAG_CONTACTS_FILTER_BY_CARD = true
            private set

        //ФИЧЕФЛАГ - "Показывать кнопку/иконку отправки визитки в экране визитки контактов"
        //  FEATURE_FLAG_SHARE_BUTTON_IN_CONTACT == true - показать кнопка/иконка share
        //	FEATURE_FLAG_SHARE_BUTTON_IN_CONTACT == false - скрыть кнопка/иконка share
        public var FEATURE_FLAG_SHARE_BUTTON_IN_CONTACT = true
            private set

        public var FEATURE_FLAG_USE_EXCHANGE_URL_WITH_ALL_QR_CODES = true
            private set

        //  FEATURE_FLAG_MARK_NEW_CONTACTS_WITH_BLUE_DOT  - подсветить синими точками новые контакты
        var FEATURE_FLAG_MARK_NEW_CONTACTS_WITH_BLUE_DOT = true
            private set

        /**
         * True when the package name ends with that suffix. It reads context, so it is only valid
         * after onCreate.
         */
        val isHWNCC: Boolean
            get() = context.packageName.endsWith("hwncc")

        /**
         * Read-only outside the companion. initFlurry passes this value to the Flurry builder.
         */
        public var FLURRY_API_KEY = FLURRY_KEY_RELEASE
            private set

        // ============================================================================ //
        // ========================= FIREBASE CRASHLYTICS ============================= //
        // ============================================================================ //
        val crashlytics: FirebaseCrashlytics
            get() = FirebaseCrashlytics.getInstance()

        /**
         * Always 6; it is a getter, not a stored field.
         */
        val CODE_LENGTH: Int
            get() = 6

        /**
         * Opens the privacy-policy link in a new task, because context is the application.
         * startActivity throws ActivityNotFoundException if no app can handle the link.
         */
        fun openPrivacyPolicy() {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(context.getString(R.string.link_privacy_policy)))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /**
         * Defaults to 0. The setter is private, so only onCreate's increment changes it: the first
         * launch goes from 0 to 1.
         */
        var launchCount: Int
            get() = prefs.getInt(KEY_APP_LAUNCH_COUNT, 0)
            private set(value) { prefs.edit().putInt(KEY_APP_LAUNCH_COUNT, value).commit() }

        /**
         * Counters default to 0 and are saved with commit(); callers decide when to increase them.
         */
        var analyticsUserCreatedCard: Int
            get() = prefs.getInt(KEY_ANALYTICS_USER_CREATED_CARD, 0)
            set(value) { prefs.edit().putInt(KEY_ANALYTICS_USER_CREATED_CARD, value).commit() }

        var analyticsUserCreatedContact: Int
            get() = prefs.getInt(KEY_ANALYTICS_USER_CREATED_CONTACT, 0)
            set(value) { prefs.edit().putInt(KEY_ANALYTICS_USER_CREATED_CONTACT, value).commit() }

        /**
         * An OfflineTask can only be deserialised back into its concrete class if that subtype is
         * registered here, so any new offline task type must be added to this list.
         */
        private val offlineTypeAdapterFactory: RuntimeTypeAdapterFactory<OfflineTask> =
            RuntimeTypeAdapterFactory.of(OfflineTask::class.java)
                .registerSubtype(OfflineTaskCreateManual::class.java)
                .registerSubtype(OfflineTaskEdit::class.java)
                .registerSubtype(OfflineTaskConnectBy::class.java)
                .registerSubtype(OfflineTaskAddPhoto::class.java)
                .registerSubtype(OfflineTaskAttachMedia::class.java)
                .registerSubtype(OfflineTaskDeletePhoto::class.java)
                .registerSubtype(OfflineTaskBusinessCardRecognition::class.java)
                .registerSubtype(OfflineTaskEditNotes::class.java)

        /**
         * Built with the subtype factory, so it must be used wherever offline task lists are
         * written or read.
         */
        val gson: Gson = GsonBuilder()
            .registerTypeAdapterFactory(offlineTypeAdapterFactory)
            .create()


        // ============================================================================ //
        // ========================= PREFS ========================================= //
        // ============================================================================ //
        private var PREFS = "PREFS"
        /**
         * These string values are the stored preference keys. Changing one orphans the value
         * already saved under the old key.
         */
        private var KEY_FCM_PUSH_TOKEN = "KEY_FCM_PUSH_TOKEN"
        private var KEY_APP_LAUNCH_COUNT = "KEY_APP_LAUNCH_COUNT"
        private var KEY_ANALYTICS_USER_CREATED_CARD = "KEY_ANALYTICS_USER_CREATED_CARD"
        private var KEY_ANALYTICS_USER_CREATED_CONTACT = "KEY_ANALYTICS_USER_CREATED_CONTACT"
        private var KEY_LOGIN_POPUP_SHOWN_ONCE = "KEY_LOGIN_POPUP_SHOWN_ONCE"
        private var KEY_WEAR_MANY_HATS_SHOWN_ONCE = "KEY_WEAR_MANY_HATS_SHOWN_ONCE"
        private var KEY_SHARE_BUTTON_SHOWN_ONCE = "KEY_SHARE_BUTTON_SHOWN_ONCE"
        private var KEY_ONBOARDING_FULLSCREEN_SHOWN_ONCE = "KEY_ONBOARDING_FULLSCREEN_SHOWN_ONCE"
        private var KEY_TURN_ON_LOCATION_SETTING_SHOWED_IN_THIS_SESSION =
            "KEY_TURN_ON_LOCATION_SETTING_SHOWED_IN_THIS_SESSION"

        /**
         * Calls getSharedPreferences on each access. Android caches the instance by file name, so
         * repeated reads are cheap.
         */
        val prefs: SharedPreferences
            get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Created in onCreate. The three engagement functions below throw if they are called
         * before that.
         */
        private lateinit var engagementStateMachine: EngagementStateMachine

        fun initiatePrimaryEngagementSequence() {
            engagementStateMachine.tryInitiatingPrimarySequence()
        }

        fun initiateSecondaryEngagementSequence() {
            engagementStateMachine.tryInitiatingSecondarySequence()
        }

        /**
         * Passes the application instance as the context, so the state machine never holds an
         * Activity.
         */
        fun onEngagementTimeSlot(
            notificationNumber: Int,
            engagementSequence: EngagementSequence
        ) {
            engagementStateMachine.onTimeSlotArrived(
                context = instance,
                notificationNumber = notificationNumber,
                engagementSequence = engagementSequence
            )
        }
    }

    /**
     * Tags crash reports with the user id and the device token. A missing token is written as the
     * literal text "null", so the key is always set.
     */
    private fun initCrashlytics(deviceToken: String?) {
        crashlytics.setUserId(DataRepository.userId.toString())
        crashlytics.setCustomKey("device_token", deviceToken ?: "null")
        logAction("[[[APP STARTED]]]")
    }

    override fun onCreate() {
        super.onCreate()

        // Must come first: every later step reaches context or prefs through instance.
        instance = this

        // Reads the saved count, adds one and writes it back synchronously.
        launchCount++

        Analytics.init(this, FirebaseAnalytics.getInstance(this))

        AndroidThreeTen.init(this)

        initTimber()

        Timber.w("TEST LOGIN DIALOG: App.onCreate() launchCount[$launchCount]")

        initBranch()

        initRateUs()

        initFlurry()

        // On the very first launch, lastStarted is 0, so prev is set equal to now. The gap is then
        // 0, and the flag below comes out false.
        val nowTimestamp = Date().time
        val prevTimestamp = if (DataRepository.lastStarted == 0L) nowTimestamp
        else DataRepository.lastStarted

        //a week (168 hours) or more since the previous launch
        DataRepository.shouldShiftNotifications =
            (nowTimestamp - prevTimestamp) / (60 * 60 * 1000L) >= 168L

        // Saved only after the comparison, so the next launch measures from this one.
        DataRepository.lastStarted = nowTimestamp

        engagementStateMachine = EngagementStateMachine()

        // Runs before deviceToken is read for Crashlytics and before checkAndInitFCM checks
        // registration, so both see the migrated state.
        DeviceTokenManager.migrateFromXamarin(this)

        initCrashlytics(DeviceTokenManager.deviceToken)

        checkAndInitFCM()

        initRemoteConfig()

        // Clears the flag so the location prompt can appear again in this process.
        isTurnOnLocationSettingShowedInThisSession = false

        Analytics.logEventFirebase(
            Analytics.FirebaseEventName.app_launches_number,
            params = bundleOf(
                "value" to launchCount
            )
        )
    }

    /**
     * Initialises Firebase and reads two remote-config values, which are only logged here.
     */
    private fun initRemoteConfig() {
        FirebaseApp.initializeApp(this)

        val useLongConnectCode: Boolean = RemoteConfig.useLongConnectCode()
        val useMinVersionCheck: Boolean = RemoteConfig.useMinVersionCheck()
        Timber.d("USE_LONG_CODE: '$useLongConnectCode'")
        Timber.d("USE_MIN_VERSION_CHECK: '$useMinVersionCheck'")
    }

    /**
     * Logs the installed versionName from the package manager.
     */
    private fun testAppVersion() {
        Timber.d("=== AppVersion: ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}")
    }

    /**
     * Builds the Flurry agent with verbose logging, capture of uncaught exceptions, all
     * performance metrics, and background sessions counted in its metrics.
     */
    private fun initFlurry() {
        FlurryAgent.Builder()
            .withLogEnabled(true)
            .withCaptureUncaughtExceptions(true)
            .withIncludeBackgroundSessionsInMetrics(true)
            .withLogLevel(Log.VERBOSE)
            .withPerformanceMetrics(FlurryPerformance.ALL)
            .build(this, FLURRY_API_KEY)
    }

    /**
     * Uses one day as the time unit: the prompt waits 3 units after install and 7 after a
     * reminder. setLaunchTimes(0) adds no launch-count condition, and there is no later button.
     * monitor() records this launch.
     */
    private fun initRateUs() {
        // 86400000 ms = 1 day
        AppRate.with(instance)
            .setTimeToWait(86_400_000L, 3)
            .setLaunchTimes(0)
            .setRemindTimeToWait(86_400_000L, 7)
            .setShowLaterButton(false)
            .setOnClickButtonListener(object : OnClickButtonListener {
                // which arrives as a Byte and is widened to Int to compare with the
                // DialogInterface constants. Any other button, such as neutral, is only logged.
                override fun onClickButton(which: Byte) {
                    Timber.e("click: $which")

                    when (which.toInt()) {
                        DialogInterface.BUTTON_NEGATIVE -> {
                            Analytics.logEventFirebase(Analytics.FirebaseEventName.app_review_user_disliked_action)
                        }

                        DialogInterface.BUTTON_POSITIVE -> {
                            Analytics.logEventFirebase(Analytics.FirebaseEventName.app_review_user_liked_action)
                        }
                    }
                }
            })
            .monitor()
    }

    /**
     * Turns on Branch logging and creates the auto instance tied to this application.
     */
    private fun initBranch() {
        Branch.enableLogging()
        Branch.getAutoInstance(this)
    }

    /**
     * Skips the whole flow until the device is registered. After that, a token already in prefs
     * stops any new request, so Firebase is asked only while no token has been saved.
     */
    private fun checkAndInitFCM() {
        if (!DeviceTokenManager.isDeviceRegistered()) {
            Timber.w("RRR: skip registering FCM - the device not registered yet")
            return
        }

        // The memory copy is null after each process start, so the saved value is loaded here
        // before deciding whether to ask Firebase.
        if (fcmPushToken == null) {
            fcmPushToken = prefs.getString(KEY_FCM_PUSH_TOKEN, null)
        }

        if (fcmPushToken == null) {
            val firebase: FirebaseInstanceId = FirebaseInstanceId.getInstance()
            firebase.instanceId
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult?> { task ->
                    if (task.isSuccessful == false) {
                        Timber.e("PUSH TOKEN retrieving error")
                        return@OnCompleteListener
                    } else {
                        // The token is saved to prefs only inside actionDone, so if
                        // updatePushToken never calls it, the next launch with a registered device
                        // asks Firebase again.
                        val result = task?.result
                        val token = result?.token
                        DataRepository.updatePushToken(
                            pushToken = token,
                            actionDone = {
                                prefs.edit().putString(KEY_FCM_PUSH_TOKEN, token).apply()
                            }
                        )
                        return@OnCompleteListener
                    }
                })
        }
    }

    /**
     * Plants a debug tree whose tag is "__RS [" plus the default class tag, a dot, the method name
     * and "]", so log lines can be filtered by that prefix.
     */
    private fun initTimber() {
        Timber.plant(object : Timber.DebugTree() {
            override fun createStackElementTag(element: StackTraceElement): String {
                return "__RS [%s.%s]".format(super.createStackElementTag(element), element.methodName)
            }
        })

        Timber.w("App started")
    }
}
