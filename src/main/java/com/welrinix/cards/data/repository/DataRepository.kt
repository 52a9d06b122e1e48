/*
 * Central data gateway for the app, built once in init. It creates one shared HTTP client and the
 * service interfaces, exposes server calls as RxJava streams, and keeps app state in three forms:
 * plain in-memory fields, PublishSubjects that screens use to signal each other, and preference
 * entries read afresh on every access. Most calls send the request on the IO scheduler and deliver
 * results on the main thread. Some subscribe at once and report through callbacks, while others
 * return a cold Observable that does nothing until subscribed. Reads go through get or
 * getReturnObservable, which serve a DAO-cached value unless force is set, and otherwise fetch,
 * preprocess and store the server result before the callback runs. Writes go through
 * setReturnObservable, which stores the server's reply and then calls back.
 */
package com.welrinix.cards.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.welrinix.DeviceIdentityGenerator
import com.welrinix.base.joinAPICall
import com.welrinix.base.network.LoggingInterceptor
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_ActionDoResult
import com.welrinix.cards.data.models.API_BusinessCardRecognitionResult
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Config
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Device
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_GeoPoint
import com.welrinix.cards.data.models.API_Location
import com.welrinix.cards.data.models.API_MediaItem
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.API_RatingInfo
import com.welrinix.cards.data.models.API_ServerBCRResult
import com.welrinix.cards.data.models.API_SimpleEvent
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.models.Linkedin_TokenResponse
import com.welrinix.cards.data.models.Table_SubscribedEvents
import com.welrinix.cards.data.repository.api.ActionAPI
import com.welrinix.cards.data.repository.api.CardAPI
import com.welrinix.cards.data.repository.api.ConnectAPI
import com.welrinix.cards.data.repository.api.ContactAPI
import com.welrinix.cards.data.repository.api.DeviceAPI
import com.welrinix.cards.data.repository.api.EventAPI
import com.welrinix.cards.data.repository.api.LinkedinAuthAPI
import com.welrinix.cards.data.repository.api.LinkedinRequestsAPI
import com.welrinix.cards.data.repository.api.LoginAPI
import com.welrinix.cards.data.repository.api.OrganizerAPI
import com.welrinix.cards.data.repository.api.RecognitionAPI
import com.welrinix.cards.data.repository.api.ScheduleAPI
import com.welrinix.cards.data.room.DB
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.ui.screens.fullscreen.FullscreenAnimationState
import com.welrinix.cards.utils.DateDeserializer
import io.reactivex.CompletableTransformer
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.jetbrains.anko.connectivityManager
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import timber.log.Timber

/**
 * As a Kotlin object, init runs once, on the first access to any member. That first access
 * therefore needs App.context and App.prefs to be ready, and it builds every client before it
 * returns.
 */
object DataRepository {
    /**
     * One OkHttpClient is shared by every Retrofit instance below. AuthInterceptor,
     * LoggingInterceptor and the 30-second connect, write and read timeouts therefore apply alike
     * to recognition, backend and LinkedIn requests.
     */
    private val client: OkHttpClient
    private val gson: Gson
    private val retrofitForRecognitionServer1: Retrofit
    private val retrofitForRecognitionServer2: Retrofit

    /**
     * Assigned by updateRecognitionServer, which init calls once. It has to be called again after
     * the Russian language check changes, or recognition keeps using the previously chosen host.
     */
    private lateinit var recognitionAPI: RecognitionAPI

    private val deviceIdentityGenerator: DeviceIdentityGenerator

    /**
     * Read from string resources in init; the backend Retrofit appends /api/v1/u/ to it.
     */
    val BASE_URL: String

    private val loginAPI: LoginAPI
    private val deviceAPI: DeviceAPI
    private val cardAPI: CardAPI
    private val connectAPI: ConnectAPI
    private val contactAPI: ContactAPI
    private val eventAPI: EventAPI
    private val organizerAPI: OrganizerAPI
    private val scheduleAPI: ScheduleAPI
    private val actionAPI: ActionAPI

    private val linkedinAuthAPI: LinkedinAuthAPI
    private val linkedinRequestsAPI: LinkedinRequestsAPI


    /**
     * Fields with a plain backing field like this one live only in memory and reset when the
     * process restarts. The preference-backed properties are instead read from App.prefs on every
     * access.
     */
    var justConnected: API_Connection? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var navigationRuleIsJustLoggedIn = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Preference-backed and written with commit, so the write is synchronous and a read right
     * after the set sees the new value. Reads false when the entry has never been written.
     */
    internal var loggedIn: Boolean
        get() {
            return App.prefs.getBoolean(DataRepository.PREF_KEY_IS_LOGGED_IN, false)
        }
        set(value) {
            App.prefs.edit().putBoolean(DataRepository.PREF_KEY_IS_LOGGED_IN, value).commit()
        }

    /**
     * Null when unset; assigning null removes the entry, because putString with null behaves like
     * remove.
     */
    var deviceToken: String?
        get() {
            return App.prefs.getString(DataRepository.KEY_DEVICE_TOKEN, null)
        }
        set(value) {
            App.prefs.edit().putString(DataRepository.KEY_DEVICE_TOKEN, value).commit()
        }

    var hasAgreedToPrivacyPolicy: Boolean
        get() {
            return App.prefs.getBoolean(DataRepository.PREF_KEY_HAS_AGREED_TO_PRIVACY_POLICY, false)
        }
        set(value) {
            App.prefs.edit().putBoolean(
                DataRepository.PREF_KEY_HAS_AGREED_TO_PRIVACY_POLICY,
                value
            ).commit()
        }

    var rapidHelpBannerWasClosedOnce: Boolean
        get() {
            return App.prefs.getBoolean(DataRepository.PREF_KEY_RAPID_HELP_BANNER_CLOSED, false)
        }
        set(value) {
            App.prefs.edit().putBoolean(
                DataRepository.PREF_KEY_RAPID_HELP_BANNER_CLOSED,
                value
            ).commit()
        }

    var hasNavigatedToOnboarding = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var loginActionInvokedOnce = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var askedPrefillWithSocialOnce = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var forcePrefillWithSocial = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var prefilledCard: API_Card? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var currentConfig: API_Config? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Presence depends on the X key alone. The null branch removes only X, which is enough for the
     * getter to return null. A stored (1080, 1920) reads back as Point(1080, 1920), and Y falls
     * back to 0 if only X exists.
     */
    var contentFrameSize: Point?
        get() {
            return if (App.prefs.contains(PREF_KEY_CONTENT_FRAME_SIZE_X)) {
                Point(
                    App.prefs.getInt(PREF_KEY_CONTENT_FRAME_SIZE_X, 0),
                    App.prefs.getInt(PREF_KEY_CONTENT_FRAME_SIZE_Y, 0)
                )
            } else null
        }
        set(value) {
            if (value == null) {
                App.prefs.edit().remove(PREF_KEY_CONTENT_FRAME_SIZE_X).commit()
            } else {
                App.prefs.edit().putInt(PREF_KEY_CONTENT_FRAME_SIZE_X, value.x).commit()
                App.prefs.edit().putInt(PREF_KEY_CONTENT_FRAME_SIZE_Y, value.y).commit()
            }
        }

    /**
     * A non-null value is also copied to persistentReferrerUrl. Assigning null clears only this
     * in-memory field, so the persisted URL stays and is still passed to getDeviceIdentity.
     */
    var referrerUrl: String? = null
        get() {
            return field
        }
        set(value) {
            if (value != null) {
                persistentReferrerUrl = value
            }

            field = value
        }

    /**
     * This persisted copy, not referrerUrl, is what getDeviceIdentity hands to the identity
     * generator for registerDevice and updateDevice.
     */
    var persistentReferrerUrl: String?
        get() {
            return App.prefs.getString(PREF_KEY_REFERRER_URL, null)
        }
        set(value) {
            App.prefs.edit().putString(PREF_KEY_REFERRER_URL, value).commit()
        }

    /**
     * Reads -1 when nothing has been stored.
     */
    var persistentReferrerId: Int
        get() {
            return App.prefs.getInt(PREF_KEY_REFERRER_ID, -1)
        }
        set(value) {
            App.prefs.edit().putInt(PREF_KEY_REFERRER_ID, value).commit()
        }

    var askedToConnectBackReferrer: Boolean
        get() {
            return App.prefs.getBoolean(PREF_KEY_REFERRER_ASKED_CONNECT_BACK, false)
        }
        set(value) {
            App.prefs.edit().putBoolean(PREF_KEY_REFERRER_ASKED_CONNECT_BACK, value).commit()
        }

    /**
     * Written with apply, so the disk write is asynchronous while later reads already see the
     * value. getBadgeCount stores the server count here, and resetBadgeCount sets it to 0.
     */
    var contactsBadgeCount: Int
        get() {
            return App.prefs.getInt(PREF_KEY_CONTACTS_BADGE_COUNT, 0)
        }
        set(value) {
            App.prefs.edit().putInt(PREF_KEY_CONTACTS_BADGE_COUNT, value).apply()
        }

    /**
     * Reads 0 when unset; written with apply.
     */
    var lastUserCardPositionInPager: Int
        get() {
            return App.prefs.getInt(PREF_KEY_LAST_USER_CARD_POSITION_IN_PAGER,0)
        }
        set(value) {
            App.prefs.edit().putInt(
                    PREF_KEY_LAST_USER_CARD_POSITION_IN_PAGER,
                    value
            ).apply()
        }


    /**
     * Queried from the package manager on every access; the versionName becomes part of a
     * preference key below.
     */
    private val appVersion: String get() = App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionName.toString()

    /**
     * The key is PREF_KEY_IS_APP_VERSION_SENT_ followed by the current version name, so each
     * version name has its own flag. After an update that changes the name, this reads false until
     * setAppVersionSent runs again.
     */
    val appVersionSent: Boolean

        get() {
            return App.prefs.getBoolean(PREF_KEY_IS_APP_VERSION_SENT_ + appVersion, false)
        }

    /**
     * Marks only the current version name as sent, using commit.
     */
    fun setAppVersionSent() {
        Timber.d("setAppVersion: key: ${PREF_KEY_IS_APP_VERSION_SENT_ + appVersion}")
        App.prefs.edit().putBoolean(PREF_KEY_IS_APP_VERSION_SENT_ + appVersion, true).commit()
    }


    var currentSharingCard: API_Card? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Null only while the key is absent. Once a value is written, the -1 default can't show,
     * because contains is checked first. The write uses apply, so it reaches disk asynchronously,
     * though the next getter call already sees it.
     */
    var userId: Int?
        get() {
            return if (App.prefs.contains(PREF_KEY_USER_ID)) {
                App.prefs.getInt(PREF_KEY_USER_ID, -1)
            } else null
        }
        set(value) {
            if (value == null) {
                App.prefs.edit().remove(PREF_KEY_USER_ID).apply()
            } else {
                App.prefs.edit().putInt(PREF_KEY_USER_ID, value).apply()
            }
        }


    /**
     * Same layout as contentFrameSize: the X key decides presence, and assigning null removes only
     * X.
     */
    var cardSize: Point?
        get() {
            return if (App.prefs.contains(PREF_KEY_CARD_SIZE_X)) {
                Point(
                    App.prefs.getInt(PREF_KEY_CARD_SIZE_X, 0),
                    App.prefs.getInt(PREF_KEY_CARD_SIZE_Y, 0)
                )
            } else null
        }
        set(value) {
            if (value == null) {
                App.prefs.edit().remove(PREF_KEY_CARD_SIZE_X).commit()
            } else {
                App.prefs.edit().putInt(PREF_KEY_CARD_SIZE_X, value.x).commit()
                App.prefs.edit().putInt(PREF_KEY_CARD_SIZE_Y, value.y).commit()
            }
        }

    /**
     * Cleared by resetInCaseNotStoppedOnBack.
     */
    var vCardCache: API_Card? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var fullscreenImageCached: Drawable? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Starts true. updateCard raises it again for the user's own cards, and
     * resetInCaseNotStoppedOnBack sets it back to true.
     */
    var isNeedUpdateMyCards = true
        get() {
            return field
        }
        set(value) {
            field = value
        }


    var needShowFullscreenFirstTime = true
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * A var holding a PublishSubject. Replacing it leaves existing subscribers attached to the old
     * instance, which receives nothing further. Like every PublishSubject here, it delivers only
     * values emitted after subscription.
     */
    var vCardDetected = PublishSubject.create<Boolean>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var onboardingHideWearManyHats = PublishSubject.create<Unit>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var onboardingCheckConditions = PublishSubject.create<Unit>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Starts at IDLE and is kept only in memory.
     */
    var fullscreenAnimationState = FullscreenAnimationState.IDLE
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Declared as val, so every subscriber always shares this one instance.
     */
    val closeFullscreenAction = PublishSubject.create<Boolean>()

    // My cards
    var cardsBuffer: Array<API_Card>? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }


    /**
     * Replaced in getMyCards' beforeInsert, on an IO thread, whenever the card list comes from the
     * API; a cache hit leaves it unchanged.
     */
    var cachedMyCards: Array<API_Card>? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    // Business Card Scanner Cache
    var lastBusinessCardImagePath: String? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }
    /**
     * Kept in memory with lastBusinessCardImagePath; neither is persisted.
     */
    var lastBusinessCard: BusinessCard? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * The setter is private. turnProductionLoggingOn sets it to true, and clearAllPrefs is the
     * other path that changes it, back to the false default.
     */
    var isProductionLoggingTurnedOn: Boolean
        get() = App.prefs.getBoolean(PREF_KEY_PRODUCTION_LOGS_HIDDEN, false)
        private set(value) {
            App.prefs.edit().putBoolean(PREF_KEY_PRODUCTION_LOGS_HIDDEN, value).commit()
        }

    /**
     * Preference-backed flag that defaults to false and is written with commit;
     * isEngagementSecondaryInitiated follows the same pattern.
     */
    var isEngagementPrimaryInitiated: Boolean
        get() = App.prefs.getBoolean(PREF_KEY_IS_ENGAGEMENT_PRIMARY_INITIATED, false)
        set(value) {
            App.prefs.edit().putBoolean(
                    PREF_KEY_IS_ENGAGEMENT_PRIMARY_INITIATED,
                    value
            ).commit()
        }

    var isEngagementSecondaryInitiated: Boolean
        get() = App.prefs.getBoolean(PREF_KEY_IS_ENGAGEMENT_SECONDARY_INITIATED, false)
        set(value) {
            App.prefs.edit().putBoolean(
                    PREF_KEY_IS_ENGAGEMENT_SECONDARY_INITIATED,
                    value
            ).commit()
        }


    /**
     * createCard sets this to true on the IO thread just before the created card is stored.
     */
    var hasCreatedCard: Boolean
        get() = App.prefs.getBoolean(PREF_KEY_HAS_CREATED_CARD, false)
        set(value) {
            App.prefs.edit().putBoolean(PREF_KEY_HAS_CREATED_CARD, value).commit()
        }

    /**
     * Stored as a Long; reads 0 when never written.
     */
    var lastStarted : Long
        get() = App.prefs.getLong(PREF_KEY_LAST_STARTED, 0)
        set(value) {
            App.prefs.edit().putLong(PREF_KEY_LAST_STARTED, value).commit()
        }
    var shouldShiftNotifications : Boolean
        get() = App.prefs.getBoolean(PREF_KEY_SHOULD_SHIFT_NOTIFICATIONS, false)
        set(value) {
            App.prefs.edit().putBoolean(PREF_KEY_SHOULD_SHIFT_NOTIFICATIONS, value).commit()
        }
    /**
     * Reads 0 when never written; written with commit.
     */
    var accumulatedNotificationShift : Int
        get() = App.prefs.getInt(PREF_KEY_ACCUMULATED_NOTIFICATION_SHIFT, 0)
        set(value) {
            App.prefs.edit().putInt(PREF_KEY_ACCUMULATED_NOTIFICATION_SHIFT, value).commit()
        }

    var testCVsubject = PublishSubject.create<Bitmap>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVHough = true
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVDownscale = true
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVGauss = true
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVseek1 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }


    var testCVseek2 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVseek3 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVseek4 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }


    var testCVseek5 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVseek6 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVseek7 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var testCVseek8 = PublishSubject.create<Int>()
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Starts at -1 and is kept only in memory.
     */
    var fullScreenPagerPosition: Int = -1
        get() {
            return field
        }
        set(value) {
            field = value
        }

    var currentCardForFullscreen: API_Card? = null
        get() {
            return field
        }
        set(value) {
            field = value
        }

    /**
     * A PublishSubject has no current value, so a screen that subscribes after an onNext misses
     * it. A val means the instance is never swapped.
     */
    val myCards: PublishSubject<Array<API_Card>> = PublishSubject.create()
        get() {
            return field
        }

    val myCardsPage: PublishSubject<Int> = PublishSubject.create()
        get() {
            return field
        }

    val refreshCardsFromDB: PublishSubject<Boolean> = PublishSubject.create()
        get() {
            return field
        }

    val hideContextMenus: PublishSubject<Boolean> = PublishSubject.create()
        get() {
            return field
        }

    val oauth2RedirectCode: PublishSubject<String> = PublishSubject.create()
        get() {
            return field
        }

    val smsCodeReceived: PublishSubject<String> = PublishSubject.create()
        get() {
            return field
        }

    val referrerUrlSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * In-memory flag, false at each process start.
     */
    var wasReferrerUrl: Boolean = false
        get() {
            return field
        }
        set(value) {
            field = value
        }

    val syncContactSwitchSubject = PublishSubject.create<Boolean>()

    val loginStateChangedSubject = PublishSubject.create<Boolean>()

    val navigationSetVisible = PublishSubject.create<Boolean>()

    /**
     * Obtained once from App.context through the anko extension; isConnected queries it on each
     * call.
     */
    private val connectivityManager =
        App.context.connectivityManager

    /**
     * Order matters here. gson and both recognition Retrofits must exist before
     * updateRecognitionServer runs, and every val declared without an initializer must be assigned
     * in this block.
     */
    init {
        client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .addInterceptor(LoggingInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // serializeNulls writes null fields explicitly, and setLenient accepts loosely formed
        // JSON. Date values pass through DateDeserializer in whatever direction it implements; the
        // setDateFormat pattern covers the rest.
        gson = GsonBuilder()
            .serializeNulls()
            .setLenient()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .registerTypeAdapter(Date::class.java, DateDeserializer())
            .create()


        // The two recognition hosts share the client and Gson; updateRecognitionServer decides
        // which one recognitionAPI talks to.
        retrofitForRecognitionServer1 = Retrofit.Builder()
            .baseUrl("https://bcr1.intsig.net/BCRService/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        retrofitForRecognitionServer2 = Retrofit.Builder()
            .baseUrl("https://bcr2.intsig.net/BCRService/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        deviceIdentityGenerator = DeviceIdentityGenerator()

        BASE_URL = App.context.getString(R.string.base_server_url)


        // The scalars converter is registered before Gson. Retrofit tries converters in order, so
        // String and primitive bodies and replies are handled as plain text, and everything else
        // as JSON.
        val retrofit = Retrofit.Builder()
            .baseUrl("${BASE_URL}/api/v1/u/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Token exchange parses JSON through Gson into Linkedin_TokenResponse.
        val retrofitForLinkedinAuth = Retrofit.Builder()
            .baseUrl("https://www.linkedin.com/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Only the scalars converter is set, so replies on this instance are read as raw strings
        // or primitives; linkedinGetProfile receives unparsed text.
        val retrofitForLinkedinAPI = Retrofit.Builder()
            .baseUrl("https://api.linkedin.com/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        // All backend interfaces share the one retrofit instance and therefore the same base path
        // and converters.
        loginAPI = retrofit.create(LoginAPI::class.java)
        deviceAPI = retrofit.create(DeviceAPI::class.java)
        cardAPI = retrofit.create(CardAPI::class.java)
        connectAPI = retrofit.create(ConnectAPI::class.java)
        contactAPI = retrofit.create(ContactAPI::class.java)
        eventAPI = retrofit.create(EventAPI::class.java)
        organizerAPI = retrofit.create(OrganizerAPI::class.java)
        scheduleAPI = retrofit.create(ScheduleAPI::class.java)
        actionAPI = retrofit.create(ActionAPI::class.java)

        // Must follow the recognition Retrofits. It also reads the language preferences, so
        // App.prefs has to be usable during init.
        updateRecognitionServer()


        linkedinAuthAPI = retrofitForLinkedinAuth.create(LinkedinAuthAPI::class.java)
        linkedinRequestsAPI = retrofitForLinkedinAPI.create(LinkedinRequestsAPI::class.java)

    }

    /**
     * Each read creates a new random UUID, so every recognizeABBYviaServer call sends a different
     * one.
     */
    private val NEW_GUID: String
        get() = UUID.randomUUID().toString()

    /**
     * Cold: no request is sent until the caller subscribes. The server's String reply goes to
     * action on the main thread before downstream subscribers see it. This does not set loggedIn;
     * sendConfirmationCode does that once the code is confirmed.
     */
    fun loginByEmail(email: String, action: (String) -> Unit): Observable<String> =
        loginAPI
            .requestConfirmationCodeNoSecret(LoginAPI.Type.EMAIL.toString(), email)
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)!!

    fun loginByPhone(phone: String, action: (String) -> Unit): Observable<String> =
        loginAPI
            .requestConfirmationCodeNoSecret(LoginAPI.Type.PHONE.toString(), phone)
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)!!

    /**
     * Subscribes immediately and returns Unit; the social variants share loginBySocialNetwork.
     */
    fun loginByFacebook(id: String, token: String, action: () -> Unit) =
        loginBySocialNetwork(LoginAPI.Type.FACEBOOK.toString(), id, token, action)

    fun loginByGoogle(id: String, token: String, action: () -> Unit) =
        loginBySocialNetwork(LoginAPI.Type.GOOGLE.toString(), id, token, action)

    fun loginByLinkedin(id: String, token: String, action: () -> Unit) =
        loginBySocialNetwork(LoginAPI.Type.LINKEDIN.toString(), id, token, action)

    /**
     * Subscribes immediately. doOnComplete commits loggedIn before the subscribe callback runs
     * afterLoginAction, so action already sees the logged-in state. On failure, error logs it and
     * action is never called.
     */
    private fun loginBySocialNetwork(
        type: String,
        id: String,
        token: String,
        action: () -> Unit
    ) {
        loginAPI
            .requestConfirmationCodeWithSecret(type, id, token)
            .compose(completableTransformer())
            .doOnComplete { loggedIn = true }
            .subscribe({ afterLoginAction(action) }, error)
    }

    /**
     * Stores the server's id on the main thread. A failure is only logged, and any stored userId
     * stays as it was.
     */
    fun updateUserId() {
        loginAPI.getUserId().compose(singleTransformer()).subscribe({
            userId = it
        }, error)
    }

    /**
     * The count is stored before action receives it. On failure, neither happens.
     */
    fun getBadgeCount(action: (Int) -> Unit) {
        contactAPI
            .getBadgeCount()
            .compose(singleTransformer())
            .subscribe({
                contactsBadgeCount = it
                action(it)
            }, error)
    }

    fun resetBadgeCount(action: () -> Unit) {
        contactAPI
            .resetBadgeCount()
            .compose(completableTransformer())
            .subscribe({
                contactsBadgeCount = 0
                action()
            }, error)
    }

    /**
     * action receives the server's Boolean only on success. On failure it isn't invoked and the
     * error is only logged.
     */
    fun updateLoginStatus(action: (Boolean) -> Unit) {
        // doOnSuccess comes after the transformer, so prefs and loginStateChangedSubject are
        // updated on the main thread. A failed request marks the user logged out; the device
        // token is kept either way.
        loginAPI
            .isLoggedIn()
            .compose(singleTransformer())
            .doOnSuccess(LoginStatusSetter)
            .doOnError {loggedIn = false}
            .subscribe(action, { Timber.e(it) })
    }

    /**
     * Cold counterpart of updateLoginStatus. A failure commits loggedIn = false and still reaches
     * the subscriber, because doOnError doesn't consume it.
     */
    fun updateLoginStatusObservable(): Observable<Boolean> {
        return loginAPI
            .isLoggedIn()
            .compose(singleTransformer())
            .doOnSuccess(LoginStatusObservableSetter)
            .doOnError {loggedIn = false}!!
            .toObservable()
    }

    /**
     * Cold Single: nothing is sent until subscription, and the String reply arrives on the main
     * thread.
     */
    fun registerDevice(context: Context): Single<String> =
        deviceAPI
            .registerDevice(getDeviceIdentity(context))
            .compose(singleTransformer())!!

    /**
     * doOnError only logs. The error still reaches the subscriber of the returned Completable.
     */
    fun updateDevice(context: Context) =
        deviceAPI
            .updateDevice(getDeviceIdentity(context))
            .compose(completableTransformer())
            .doOnError(error)!!

    /**
     * Passes the shared Gson and the persisted referrer URL to the generator. The in-memory
     * referrerUrl is not consulted.
     */
    private fun getDeviceIdentity(context: Context): API_Device =
        deviceIdentityGenerator.getDeviceIdentity(
            context,
            gson,
            persistentReferrerUrl
        )

    /**
     * Hands the config to action only; currentConfig isn't assigned here.
     */
    fun getConfig(action: (API_Config) -> Unit) {
        deviceAPI
            .getConfig()
            .compose(singleTransformer())
            .subscribe(action, error)
    }

    /**
     * Cold. On an IO thread, the speakers of the returned event are written as cards before the
     * event itself is inserted. action then runs on the main thread.
     */
    fun createUserEvent(
        data: API_SimpleEvent,
        action: (event: API_Event) -> Unit = {}
    ) = setReturnObservable<API_Event>(
        eventAPI.createUserEvent(data),
        daoInsert = DB.eventsDAO()::insertOne,
        action = action,
        doBeforeInsert = { putAllSpeakersOf(it) }
    )

    /**
     * A null token logs and returns, and actionDone never runs. The body is the token wrapped in
     * double quotes, so token abc is sent as "abc", a JSON string, with content type
     * application/json.
     */
    fun updatePushToken(pushToken: String?, actionDone: () -> Unit) {
        if (pushToken == null) {
            Timber.e("PUSH TOKEN is NULL")
            return
        }

        val pref = RequestBody
            .create(MediaType.parse("application/json"), "\"$pushToken\"")
        DataRepository.deviceAPI
            .updatePushToken(pref)
            .compose(completableTransformer())
            .subscribe({ actionDone() }, { Timber.e(it) })
    }


    /**
     * The server path uses data.id. Storage matches createUserEvent: speakers first, then the
     * event.
     */
    fun updateUserEvent(data: API_SimpleEvent, action: (event: API_Event) -> Unit = {}) =
        setReturnObservable(
            eventAPI.updateUserEvent(data.id, data),
            daoInsert = DB.eventsDAO()::insertOne,
            action = action,
            doBeforeInsert = { putAllSpeakersOf(it) }
        )

    /**
     * Cold. hasCreatedCard is committed on the IO thread before insertOne, and only when the
     * server call succeeds.
     */
    fun createCard(card: API_Card, action: (card: API_Card) -> Unit) =
        setReturnObservable(
            cardAPI.createCard(card),
            daoInsert = DB.cardsDAO()::insertOne,
            action = action,
            doBeforeInsert = { hasCreatedCard = true }
        )

    /**
     * MyCardFlagSetter(isMyCard) is applied to the returned card before it's stored. For the
     * user's own cards, isNeedUpdateMyCards is also raised. Both happen on the IO thread ahead of
     * insertOne.
     */
    fun updateCard(
        id: Int,
        card: API_Card,
        action: (card: API_Card) -> Unit,
        isMyCard: Boolean
    ) =
        setReturnObservable(
            cardAPI.updateCard(id, card),
            daoInsert = DB.cardsDAO()::insertOne,
            action = action,
            doBeforeInsert = {
                MyCardFlagSetter(isMyCard)(it)
                if (isMyCard) {
                    isNeedUpdateMyCards = true
                }
            }
        )

    /**
     * The result completes without emitting any item, because a Completable turned into an
     * Observable never calls onNext. Callers must react in onComplete or through action, which
     * runs on the main thread. Errors are logged and still passed on.
     */
    fun updateLocation(connectionId: Int, location: API_Location, action: () -> Unit): Observable<Unit> = connectAPI
        .updateLocation(connectionId, location)
        .compose(completableTransformer())
        .doOnError(error)
        .doOnComplete(action)!!
        .toObservable<Unit>()!!

    /**
     * Runs on the calling thread with no scheduler. blockingGet rethrows a failure as an
     * exception.
     */
    fun updateCardBlocking(id: Int, card: API_Card) =
        cardAPI.updateCard(id, card).blockingGet()!!

    /**
     * Cold. After the server confirms, the local card is deleted on the IO thread. The stream then
     * switches to the main thread, where action runs and the Observable emits the id once. If the
     * server call fails, the local card is kept.
     */
    fun deleteCard(id: Int, action: (id: Int) -> Unit) =
        cardAPI
            .deleteCard(id)
            .subscribeOn(Schedulers.io())
            .doOnComplete { DB.cardsDAO().delete(API_Card(id)) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { action(id) }
            .toSingleDefault(id)
            .toObservable()!!

    /**
     * Blocks the calling thread while the DB_MainThread DAO reads the user's cards.
     */
    fun getMyCardsCount() : Int {
        return DB_MainThread.cardsDAO().getAllMy().blockingGet().size
    }

    /**
     * Cold. On the API path, cachedMyCards is replaced and MyCardsClearMine runs on the whole list
     * before insert. A cache hit skips both.
     */
    fun getMyCards(action: (Array<API_Card>) -> Unit = {}, force: Boolean = false) =
        getReturnObservable(
            api = cardAPI.getCards(),
            daoGet = DB.cardsDAO().getAllMy(),
            daoInsert = DB.cardsDAO()::insert,
            action = action,
            force = force,
            beforeInsert = { cachedMyCards = it; MyCardsClearMine(it) }
        )

    /**
     * Null when the user has no stored cards; blocks the calling thread.
     */
    fun firstCardId(): Int? {
        val cards = DB_MainThread.cardsDAO().getAllMy().blockingGet()
        return cards?.firstOrNull()?.id
    }

    /**
     * Cold. On a cache hit, ConnectionLoader runs on the stored connection. From the API,
     * ConnectionContactSaver runs before insertOne.
     */
    fun getConnection(id: Int, action: (contact: API_Connection) -> Unit, force: Boolean = false) =
        getReturnObservable(
            api = contactAPI.get(id),
            daoGet = DB.connectionsDAO().get(id),
            daoInsert = DB.connectionsDAO()::insertOne,
            action = action,
            force = force,
            beforeInsert = ConnectionContactSaver,
            afterDaoGet = ConnectionLoader
        )

    /**
     * Unlike getConnectionsObservable, this starts at once and returns nothing. action is wrapped
     * in ConnectionsSyncAction, and failures go to errorAction, which only logs by default.
     */
    fun getConnections(
        action: (connections: Array<API_Connection>) -> Unit,
        force: Boolean = false,
        errorAction: (Throwable) -> Unit = { Timber.e(it) }
    ) =
        get(
            api = contactAPI.getAll(),
            daoGet = DB.connectionsDAO().getAll(),
            daoInsert = DB.connectionsDAO()::insert,
            action = ConnectionsSyncAction(action),
            force = force,
            beforeInsert = ConnectionsFirstOpenSaver,
            afterDaoGet = ConnectionContactsLoader,
            errorAction = errorAction
        )

    /**
     * daoGet is empty and force is true, so this always asks the API. The returned events are
     * inserted when the caller subscribes, and no callback runs.
     */
    fun getEventTitles(eventIds: List<Int>) =
        getReturnObservable(
            api = eventAPI.getAllWithIds(eventIds.joinAPICall()),
            daoGet = Maybe.empty(),
            daoInsert = DB.eventsDAO()::insert,
            action = {},
            force = true
        )

    /**
     * Blocks the calling thread. blockingFirst throws NoSuchElementException if the query
     * completes without a value.
     */
    fun getConnectionsOfflineObservableBlocking(): Array<API_Connection> =
        DB_MainThread.connectionsDAO()
            .getAllOffline()
            .toObservable()
            .doOnNext(ConnectionsOfflineObservableBlockingConsumer)
            .doOnNext { Timber.d("Offline connections: ${it.size}") }
            .blockingFirst()

    /**
     * The offline connections with their contacts, read on the calling thread.
     */
    fun getConnectionsOfflineObservable(): Observable<Array<API_Connection>> =
        DB_MainThread.connectionsDAO()
            .getAllOffline()
            .toObservable()
            .doOnNext(ConnectionsOfflineObservableBlockingConsumer)
            .doOnNext { Timber.d("Offline connections: ${it.size}") }

    /**
     * Cold counterpart of getConnections, using the Observable-specific wrappers for sync, saving
     * and loading.
     */
    fun getConnectionsObservable(
        action: (connections: Array<API_Connection>) -> Unit = {},
        force: Boolean = false,
        errorAction: (Throwable) -> Unit = { Timber.e(it) }
    ) =
        getReturnObservable(
            api = contactAPI.getAll(),
            daoGet = DB.connectionsDAO().getAll(),
            daoInsert = DB.connectionsDAO()::insert,
            action = ConnectionsObservableSyncAction(action),
            force = force,
            beforeInsert = ConnectionsObservableFirstOpenSaver,
            afterDaoGet = ConnectionsObservableContactsLoader,
            errorAction = errorAction
        )

    /**
     * Cold. Local rows are removed on the IO thread after the server call completes. A single Unit
     * is then emitted on the main thread, where action runs.
     */
    fun deleteConnections(connectionIds: List<Int>, action: () -> Unit): Observable<Unit> =
        contactAPI
            .delete(connectionIds.joinAPICall())
            .subscribeOn(Schedulers.io())
            .doOnComplete { DB.connectionsDAO().delete(connectionIds) }
            .observeOn(AndroidSchedulers.mainThread())
            .toSingleDefault(Unit)
            .toObservable()
            .doOnNext { action() }!!

    // Serves the cached value unless forced, otherwise loads from the API and stores it
    private fun <T> get(
        api: Single<T>,
        daoGet: Maybe<T>,
        daoInsert: (T) -> Unit,
        action: (T) -> Unit,
        force: Boolean,
        beforeInsert: (T) -> Unit = {},
        afterDaoGet: (T) -> Unit = {},
        errorAction: (Throwable) -> Unit = {}
    ) {
        isConnected()
        // With force false and a stored value, afterDaoGet runs and action gets that value. With
        // no stored value, the Maybe completes empty and switchIfEmpty subscribes to api, running
        // beforeInsert then daoInsert on the IO thread. With force true the query still runs, but
        // filter drops its result, so the API path is taken. The subscription starts here, and
        // action and errorAction run on the main thread.
        daoGet
            .subscribeOn(Schedulers.io())
            .filter { !force }
            .doOnSuccess(afterDaoGet)
            .switchIfEmpty(
                api
                    .doOnSuccess(beforeInsert)
                    .doOnSuccess(daoInsert)
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(action, { errorAction(it) })
    }

    private fun <T> getReturnObservable(
        api: Single<T>,
        daoGet: Maybe<T>,
        daoInsert: (T) -> Unit,
        action: (T) -> Unit,
        force: Boolean,
        beforeInsert: (T) -> Unit = {},
        afterDaoGet: (T) -> Unit = {},
        errorAction: (Throwable) -> Unit = {}
    ): Observable<T> {
        isConnected()
        // Same cache-or-API path as get, but cold and returned. Nothing runs until subscription,
        // action runs on the main thread for the single value, and failures go to the subscriber.
        return daoGet
            .subscribeOn(Schedulers.io())
            .filter { !force }
            .doOnSuccess(afterDaoGet)
            .switchIfEmpty(
                api
                    .doOnSuccess(beforeInsert)
                    .doOnSuccess(daoInsert)
            )
            .observeOn(AndroidSchedulers.mainThread())
            .toObservable()
            .doOnNext(action)!!
    }

    /**
     * Subscribes immediately: the result is stored on the IO thread, action runs on the main
     * thread, and failures are logged through error.
     */
    private fun <T> set(api: Single<T>, daoInsert: (T) -> Unit, action: (T) -> Unit) {
        api
            .subscribeOn(Schedulers.io())
            .doOnSuccess(daoInsert)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(action, error)
    }

    /**
     * Cold. doBeforeInsert and daoInsert run together on the IO thread, in that order, only when
     * the request succeeds; action then runs on the main thread. A failure skips all three and
     * reaches the subscriber.
     */
    private fun <T> setReturnObservable(
        api: Single<T>,
        daoInsert: (T) -> Unit,
        action: (T) -> Unit,
        doBeforeInsert: (T) -> Unit = {}
    ): Observable<T> =
        api
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                doBeforeInsert(it)
                daoInsert(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .toObservable()
            .doOnNext(action)!!

    fun hasMyEvents(): Boolean {
        // Parsed as (size ?: 0) > 0, because elvis binds tighter than comparison. True when at
        // least one event is stored as subscribed. Blocks the calling thread.
        return DB_MainThread.eventsDAO().getAllSubscribed().blockingGet()?.size ?: 0 > 0
    }

    fun isConnected(): Boolean {
        // False when there is no active network at all.
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }

    @Throws(Settings.SettingNotFoundException::class)
    fun isAirplaneMode(): Boolean {
        // getInt without a default throws SettingNotFoundException when the setting is missing;
        // any nonzero value counts as on.
        return Settings.Global.getInt(App.context.contentResolver, Settings.Global.AIRPLANE_MODE_ON) != 0
    }

    var animateNextCardCreatedWithScroll = false

    var justSavedCardId: Int? = null

    /**
     * Pairs each language name with its checked state, read fresh from preferences on every call.
     * The order matters because recognitionLanguageBits turns positions into bit indexes, so
     * reordering or inserting names changes what the server receives.
     */
    fun getRecognitionLanguagesAsPairs() = listOf(
        "English",
        "Chinese (Simplified)",
        "Chinese (Traditional)",
        "Japanese",
        "Korean",
        "French",
        "Spanish",
        "Portuguese",
        "German",
        "Italian",
        "Dutch",
        "Russian",
        "Swedish",
        "Finnish",
        "Danish",
        "Norwegian",
        "Hungarian"
    ).zip(
        listOf(
            "English",
            "Chinese (Simplified)",
            "Chinese (Traditional)",
            "Japanese",
            "Korean",
            "French",
            "Spanish",
            "Portuguese",
            "German",
            "Italian",
            "Dutch",
            "Russian",
            "Swedish",
            "Finnish",
            "Danish",
            "Norwegian",
            "Hungarian"
        ).map { isRecognitionLanguageChecked(it) }
    )


    /**
     * Bit i is set when the i-th language is checked. With English (index 0) and Russian (index
     * 11) checked, the result is 1 or 2048 = 2049. With only the default English checked, it is 1.
     */
    private val recognitionLanguageBits: Int
        get() {
            var bits = 0
            getRecognitionLanguagesAsPairs().forEachIndexed { idx, (_, value) ->
                if (value) {
                    bits = bits or (1 shl idx)
                }
            }
            return bits
        }

    /**
     * Names of the checked languages, in list order; the list is empty when none is checked.
     */
    fun getRecognitionLanguages() = getRecognitionLanguagesAsPairs()
        .filter { it.second }
        .map { it.first }

    @Throws(FileNotFoundException::class)
    fun recognizeABBYviaServer(file: File): Observable<BusinessCard> {
        val recognitionLanguages = getRecognitionLanguages()
        val req_file = RequestBody.create(MediaType.parse("image/jpeg"), file.readBytes())!!
        Timber.d("File size to upload: ${file.length()}")
        val languages = recognitionLanguages.joinAPICall()
        Timber.w("RECOGNITION LANGUAGES: $languages")
        return cardAPI
                .recognizeABBY(languages, NEW_GUID, req_file)
                .toObservable()
                .map(RecognizedCardMapper<API_ServerBCRResult, BusinessCard>(file))!!
    }

    /**
     * Uses the host chosen by updateRecognitionServer and the mask from recognitionLanguageBits.
     * The request body streams the file instead of reading it up front. action receives the result
     * and the same file on the main thread.
     */
    fun recognizeBusinessCard(
        file: File,
        action: (card: API_BusinessCardRecognitionResult, file: File) -> Unit
    ): Observable<API_BusinessCardRecognitionResult> = recognitionAPI
        .recognize(
            imageInJPEG = RequestBody.create(MediaType.parse("image/jpeg"), file),
            size = file.length(),
            lang = recognitionLanguageBits
        )
        .compose(singleTransformer())
        .toObservable()
        .doOnNext { action(it, file) }!!

    /**
     * Waits on the calling thread for a result that singleTransformer routes through the
     * main-thread scheduler. Errors are logged and then thrown by blockingFirst.
     */
    fun recognizeBusinessCardBlocking(file: File): API_BusinessCardRecognitionResult = recognitionAPI
        .recognize(
            imageInJPEG = RequestBody.create(MediaType.parse("image/jpeg"), file),
            size = file.length(),
            lang = recognitionLanguageBits
        )
        .compose(singleTransformer())
        .toObservable()
        .doOnError(error)
        .blockingFirst()


    /**
     * action runs on the IO thread, because its doOnNext comes before observeOn; only later
     * subscribers run on the main thread. The String passed on is the server's reply.
     */
    @Throws(FileNotFoundException::class)
    fun updateCardImage(
        cardId: Int,
        file: File,
        action: (path: String) -> Unit
    ): Observable<String> {
        val body = RequestBody.create(MediaType.parse("image/jpeg"), file.readBytes())
        Timber.d("File size to upload: ${file.length()}")
        return cardAPI
            .updateImage(cardId, body)
            .subscribeOn(Schedulers.io())
            .toObservable()
            .doOnNext {
                Timber.d("Image updated for card $cardId")
                action(it)
            }
            .observeOn(AndroidSchedulers.mainThread())!!
    }

    /**
     * No scheduler is applied, so the upload runs on the calling thread, and a failure is thrown
     * by blockingFirst.
     */
    @Throws(FileNotFoundException::class)
    fun updateCardImageBlocking(
        cardId: Int,
        file: File
    ) {
        val body = RequestBody.create(MediaType.parse("image/jpeg"), file.readBytes())
        Timber.d("File size to upload: ${file.length()}")
        cardAPI
            .updateImage(cardId, body)
            .toObservable()
            .doOnNext { Timber.d("Image updated for card $cardId") }
            .blockingFirst()
    }

    /**
     * Emits one Unit on the main thread once the server completes; local card data is not touched
     * here.
     */
    fun deleteCardImage(cardId: Int) = cardAPI
        .deleteImage(cardId)
        .subscribeOn(Schedulers.io())
        .toSingleDefault(Unit)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())!!


    /**
     * EventLogoUpdater(id, action) runs on the IO thread, before observeOn, so action is invoked
     * there as well.
     */
    @Throws(FileNotFoundException::class)
    fun updateEventLogo(
        id: Int,
        file: File,
        action: (path: String) -> Unit
    ): Observable<String> {
        val body = RequestBody.create(MediaType.parse("image/jpeg"), file.readBytes())
        Timber.d("File size to upload: ${file.length()}")
        return eventAPI
            .updateLogo(id, body)
            .subscribeOn(Schedulers.io())
            .toObservable()
            .doOnNext {
                Timber.d("Logo updated for event $id")
            }
            .doOnNext(EventLogoUpdater<String>(id, action))
            .observeOn(AndroidSchedulers.mainThread())!!
    }


    /**
     * After the server call completes, LogoutAction and then action run on the main thread. On
     * failure neither runs, and the error reaches the subscriber.
     */
    fun logout(
        action: (id: Unit) -> Unit = {}
    ) =
        loginAPI
            .logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(LogoutAction)
            .toSingleDefault(Unit)
            .toObservable()
            .doOnNext(action)!!

    /**
     * On success, on the main thread, loggedIn is committed before afterLoginAction runs action;
     * the Observable then emits one Unit.
     */
    fun sendConfirmationCode(code: String, action: () -> Unit) =
        loginAPI
            .confirmCode(code)
            .compose(completableTransformer())
            .doOnComplete {
                loggedIn = true
                afterLoginAction(action)
            }
            .toSingleDefault(Unit)
            .toObservable()!!

    /**
     * Shared by the social and code logins. It commits PREF_KEY_WAS_SET_OPENED_FIRST_TIME as
     * false, raises navigationRuleIsJustLoggedIn, and then calls the action if one was given.
     */
    internal fun afterLoginAction(
        originalAction: (() -> Unit)?
    ) {
        App.prefs.edit().putBoolean(PREF_KEY_WAS_SET_OPENED_FIRST_TIME, false).commit()
        navigationRuleIsJustLoggedIn = true
        originalAction?.invoke()
    }

    /**
     * Cold. action runs on the main thread when the server completes, and one Unit follows.
     */
    fun performAction(data: String, action: () -> Unit) = actionAPI
        .performAction(data)
        .compose(completableTransformer())
        .doOnComplete(action)
        .toSingleDefault(Unit)
        .toObservable()!!

    /**
     * action receives no argument; the API_ActionDoResult reaches only the subscriber. Errors are
     * logged and still propagated.
     */
    fun performActionDo(data: String, action: () -> Unit): Observable<API_ActionDoResult> = actionAPI
        .performActionDo(data)
        .compose(singleTransformer())
        .toObservable()
        .doOnNext { action() }
        .doOnError(error)!!



    /**
     * Subscribes immediately and passes the parsed token response to action on the main thread.
     * The token isn't stored here; setLinkedinToken does that when called.
     */
    fun linkedinAuth(
        code: String,
        client_id: String,
        client_secret: String,
        redirect_uri: String,
        action: (Linkedin_TokenResponse) -> Unit
    ) {
        linkedinAuthAPI.exchangeForToken(
            code,
            client_id,
            client_secret,
            redirect_uri
        )
            .compose(singleTransformer())
            .subscribe(action, error)
    }

    /**
     * Both requests run in parallel on IO threads, and zipWith pairs (profile, email) as raw
     * strings. If either fails the pair fails, and error only logs it.
     */
    fun linkedinGetProfile(
        action: (Pair<String, String>) -> Unit
    ) {
        linkedinRequestsAPI.getProfile()
            .subscribeOn(Schedulers.io())
            .zipWith(
                linkedinRequestsAPI.getEmail()
                    .subscribeOn(Schedulers.io())
            ) { profile, email -> Pair(profile, email) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(action, error)
    }

    fun storeEvent(event: API_Event) {
        // Fire-and-forget insert on a background thread through doAsync; callers get no completion
        // signal.
        doAsync { DB.eventsDAO().insertOne(event) }
    }

    fun checkIn(scheduleItemId: Int, action: () -> Unit) {
        // Subscribes immediately; action runs on the main thread after the server completes, and
        // failures are only logged. checkOut works the same way.
        scheduleAPI.checkIn(scheduleItemId)
            .compose(completableTransformer())
            .subscribe(action, error)
    }

    fun checkOut(scheduleItemId: Int, action: () -> Unit) {
        scheduleAPI.checkOut(scheduleItemId)
            .compose(completableTransformer())
            .subscribe(action, error)
    }


    /**
     * Returns a new array with item at the end. Null counts as empty, so appendToArray(null, x)
     * gives [x]. reified T lets toTypedArray build an Array<T>.
     */
    private inline fun <reified T> appendToArray(array: Array<T>?, item: T): Array<T> {
        val list: MutableList<T> =
            if (array == null) mutableListOf() else array.toMutableList()
        list.add(item)
        return list.toTypedArray()
    }

    /**
     * The file is read eagerly when the method is called, so a missing file throws before
     * subscription. action runs on the main thread, after the log line on the IO thread.
     */
    @Throws(FileNotFoundException::class)
    fun attachMediaToContact(
        connectionId: Int,
        file: File,
        action: (API_MediaItem) -> Unit
    ): Observable<API_MediaItem> =
        contactAPI
            .attachMedia(
                connectionId, RequestBody.create(
                    MediaType.parse("image/jpeg"), file.readBytes()
                )

            )
            .subscribeOn(Schedulers.io())
            .toObservable()
            .doOnNext { Timber.d("Media attached to connection $connectionId") }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(action)!!


    /**
     * No scheduler is applied, so the upload runs on the calling thread, and errors are thrown by
     * blockingFirst.
     */
    @Throws(FileNotFoundException::class)
    fun attachMediaToContactBlocking(
        connectionId: Int,
        file: File

    ) {
        contactAPI
            .attachMedia(
                connectionId, RequestBody.create(
                    MediaType.parse("image/jpeg"), file.readBytes()
                )

            )
            .toObservable()
            .doOnNext { Timber.d("Media attached to connection $connectionId") }
            .blockingFirst()
    }


    /**
     * Only a null point triggers a request; any non-null point yields an empty list at once.
     * Descriptions are deduplicated, keeping first-seen order, so [Office, Cafe, Office] becomes
     * [Office, Cafe].
     */
    fun getLocationTags(point: API_GeoPoint? = null): Observable<List<String>> = if (point == null) {
        connectAPI
            .getAllLocations()
            .compose(singleTransformer())
            .toObservable()
            .doOnError(error)
            .map { locations -> locations.map { it.description }.distinct() }!!
    } else {
        Observable.just(emptyList())
    }

    /**
     * Emits connectionId once. The log runs on the IO thread, and subscribers run on the main
     * thread.
     */
    fun deleteMedia(connectionId: Int, mediaId: Int) = contactAPI
        .deleteMedia(connectionId, mediaId)
        .subscribeOn(Schedulers.io())
        .toSingleDefault(connectionId)
        .toObservable()
        .doOnNext { Timber.d("Media deleted from connection $connectionId") }
        .observeOn(AndroidSchedulers.mainThread())!!

    /**
     * Returns the stored flag only; no server call is made.
     */
    fun isLoggedIn() = loggedIn

    val isAskedForContactsSync: Boolean
        get() = getPrefBoolean(PREF_KEY_ASKED_FOR_CONTACTS_SYNC)

    /**
     * One-way within this object: only true is ever written here, and only clearAllPrefs resets
     * it.
     */
    fun setAskedForContactsSync() = setPrefBoolean(PREF_KEY_ASKED_FOR_CONTACTS_SYNC, true)

    val isReferrerChecked: Boolean
        get() = getPrefBoolean(PREF_KEY_REFERRER_CHECKED)

    fun setReferrerChecked() = setPrefBoolean(PREF_KEY_REFERRER_CHECKED, true)

    /**
     * The getter writes. Without a Sync account it commits false, so sync stays off even after an
     * account appears, until setSyncContacts(true) is called.
     */
    val isSyncContactsEnabled: Boolean
        get() {
            return if (Sync.hasAccount()) {
                getPrefBoolean(PREF_KEY_SYNC_CONTACTS)
            } else {
                setPrefBoolean(PREF_KEY_SYNC_CONTACTS, false)
                false
            }
        }

    fun setSyncContacts(enabled: Boolean) = setPrefBoolean(PREF_KEY_SYNC_CONTACTS, enabled)

    /**
     * When unset, defaults to App.isHWNCC.
     */
    var isEventsMode: Boolean
        get() = getPrefBoolean(PREF_KEY_EVENTS_MODE, App.isHWNCC)
        set(enabled) {
            setPrefBoolean(PREF_KEY_EVENTS_MODE, enabled)
        }

    /**
     * Defaults to true when unset.
     */
    var isCodeMode: Boolean
        get() = getPrefBoolean(PREF_KEY_CODE_MODE, true)
        set(enabled) {
            setPrefBoolean(PREF_KEY_CODE_MODE, enabled)
        }

    /**
     * Default when nothing is stored: English true, Russian true only when the default locale's
     * ISO3 country is RUS, and every other language false. Each language has its own key, formed
     * from the prefix followed by the display name.
     */
    fun isRecognitionLanguageChecked(language: String) = when (language) {
        "English" -> getPrefBoolean(PREF_KEY_RECOGNITION_LANGUAGE_CHECKED_ + language, true)
        "Russian" -> getPrefBoolean(
            PREF_KEY_RECOGNITION_LANGUAGE_CHECKED_ + language,
            Locale.getDefault().isO3Country == "RUS"
        )
        else -> getPrefBoolean(PREF_KEY_RECOGNITION_LANGUAGE_CHECKED_ + language)
    }

    /**
     * Changing Russian doesn't switch hosts by itself; updateRecognitionServer has to run
     * afterwards.
     */
    fun setRecognitionLanguageChecked(language: String, checked: Boolean) {
        setPrefBoolean(PREF_KEY_RECOGNITION_LANGUAGE_CHECKED_ + language, checked)
    }

    /**
     * Russian checked selects the second host, and anything else selects the first. A new
     * interface is created on every call, and the bit log reads the preferences again.
     */
    fun updateRecognitionServer() {
        if (isRecognitionLanguageChecked("Russian")) {
            recognitionAPI = retrofitForRecognitionServer2.create(RecognitionAPI::class.java)
            Timber.w("Recognition server #2 selected")
        } else {
            recognitionAPI = retrofitForRecognitionServer1.create(RecognitionAPI::class.java)
            Timber.w("Recognition server #1 selected")
        }

        Timber.w("Recognition bits: $recognitionLanguageBits")
    }

    /**
     * Starts immediately. MyEventsSubscriber runs only on the API path, before insert, and
     * failures go to errorAction, which is error by default.
     */
    fun getMyEvents(
        action: (event: Array<API_Event>) -> Unit,
        force: Boolean = false,
        errorAction: (Throwable) -> Unit = error
    ) =
        get(
            api = eventAPI.getMy(),
            daoGet = DB.eventsDAO().getAllMine(),
            daoInsert = DB.eventsDAO()::insert,
            action = action,
            force = force,
            beforeInsert = MyEventsSubscriber,
            errorAction = errorAction
        )

    /**
     * Cold. On the API path, each event's speakers are stored as cards before the events are
     * inserted.
     */
    fun getMyEventsObservable(
        action: (event: Array<API_Event>) -> Unit = {},
        force: Boolean = false
    ) =
        getReturnObservable(
            api = eventAPI.getMy(),
            daoGet = DB.eventsDAO().getAllMine(),
            daoInsert = DB.eventsDAO()::insert,
            action = action,
            force = force,
            beforeInsert = { events -> events.forEach { putAllSpeakersOf(it) } }
        )

    /**
     * Always fetched from the API and never stored; errors are logged and still propagated.
     */
    fun getEventsForOrganizer(id: Int, action: (events: Array<API_Event>) -> Unit) =
        eventAPI.getEventsForOganizer(id)
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)
            .doOnError(error)!!

    /**
     * action and the local delete both run on the IO thread after the server completes, action
     * first. Only the emitted Unit is observed on the main thread.
     */
    fun deleteMyEvent(id: Int, action: () -> Unit): Observable<Unit> = eventAPI
        .delete(id)
        .subscribeOn(Schedulers.io())
        .doOnComplete(action)
        .doOnComplete { DB.eventsDAO().delete(id) }
        .toSingleDefault(Unit)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())!!

    /**
     * Same ordering as deleteMyEvent: action first, then the local delete, both on the IO thread.
     */
    fun deleteUserEvent(id: Int, action: () -> Unit = {}): Observable<Unit> = eventAPI
        .deleteUserEvent(id)
        .subscribeOn(Schedulers.io())
        .doOnComplete(action)
        .doOnComplete { DB.eventsDAO().delete(id) }
        .toSingleDefault(Unit)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())!!

    /**
     * Writes every non-null speaker of every schedule item as a card, replacing a null phones
     * array with an empty one first. Null eventDays, presentation or speakers lists are skipped.
     * It runs on the caller's thread, which is an IO thread for the stream-based callers.
     */
    internal fun putAllSpeakersOf(event: API_Event) {
        val days = event.eventDays
        days?.forEach { day ->
            day.schedule.forEach { scheduleItem ->
                scheduleItem.presentation?.speakers?.forEach { speaker ->
                    if (speaker != null) {
                        if (speaker.phones == null) {
                            speaker.phones = emptyArray<API_Phone>()
                        }
                        DB.cardsDAO().insertOne(speaker)
                    }
                }
            }
        }
    }

    /**
     * Starts immediately through get. Speakers are stored only when the event comes from the API.
     */
    fun getEvent(id: Int, action: (event: API_Event) -> Unit, force: Boolean = false) =
        get(
            api = eventAPI.get(id),
            daoGet = DB.eventsDAO().get(id),
            daoInsert = DB.eventsDAO()::insertOne,
            action = action,
            force = force,
            beforeInsert = { putAllSpeakersOf(it) }
        )

    fun getEventObservable(
        id: Int,
        action: (event: API_Event) -> Unit = {},
        force: Boolean = false
    ) =
        getReturnObservable(
            api = eventAPI.get(id),
            daoGet = DB.eventsDAO().get(id),
            daoInsert = DB.eventsDAO()::insertOne,
            action = action,
            force = force,
            beforeInsert = { putAllSpeakersOf(it) }
        )

    /**
     * The ids are joined into one request parameter by joinAPICall, and the results reach action
     * on the main thread.
     */
    fun getRatingInfo(ids: List<String>, action: (Array<API_RatingInfo>) -> Unit) {
        scheduleAPI.getRatingInfo(ids.joinAPICall())
            .compose(singleTransformer())
            .subscribe(action, error)
    }

    fun rateScheduleItem(id: Int, value: Float, action: (API_RatingInfo) -> Unit) {
        scheduleAPI.rate(id, value)
            .compose(singleTransformer())
            .subscribe(action, error)
    }

    /**
     * Cold. The returned event goes to action but isn't stored here; subscribeToEventByUrl behaves
     * the same way.
     */
    fun subscribeToEventByCode(code: String, action: (API_Event) -> Unit) =
        eventAPI.subscribeByCode(code)
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)!!

    fun subscribeToEventByUrl(url: String, action: (API_Event) -> Unit) =
        eventAPI.subscribeByUrl(url)
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)!!

    /**
     * Requests a one-id list and keeps the first organizer. An empty reply makes first() throw
     * NoSuchElementException, which reaches the subscriber as an error. The organizer is cached
     * through the cards DAO under its id.
     */
    fun getOrganizer(
        id: Int,
        action: (organizer: API_Card) -> Unit,
        force: Boolean = false
    ) =
        getReturnObservable(
            api = organizerAPI.get(listOf(id).joinAPICall())
                .map { it.first() },
            daoGet = DB.cardsDAO().get(id),
            daoInsert = DB.cardsDAO()::insertOne,
            action = action,
            force = force
        )

    /**
     * Always fetches from the API and doesn't store the result; getSuggestedOrganizers works the
     * same way.
     */
    fun getOrganizers(
        action: (organizers: Array<API_Card>) -> Unit,
        force: Boolean = false
    ) =
        organizerAPI.getAll()
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)
            .doOnError(error)!!

    fun getSuggestedOrganizers(
        action: (organizers: Array<API_Card>) -> Unit,
        force: Boolean = false
    ) =
        organizerAPI.getSuggested()
            .compose(singleTransformer())
            .toObservable()
            .doOnNext(action)
            .doOnError(error)!!

    /**
     * The count is logged on the IO thread, and action runs on the main thread. Nothing is stored.
     */
    fun getUpcomingEvents(
        action: (events: Array<API_Event>) -> Unit = {},
        force: Boolean = false
    ) =
        eventAPI.getUpcoming()
            .subscribeOn(Schedulers.io())
            .toObservable()
            .doOnNext { Timber.d("Upcoming events: ${it.size}") }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(action)
            .doOnError(error)!!

    /**
     * Starts immediately; failures go to errorAction, which is error by default.
     */
    fun getCard(
        id: Int,
        action: (card: API_Card) -> Unit,
        force: Boolean = false,
        errorAction: (Throwable) -> Unit = error
    ) = get(
        api = cardAPI.getCard(id),
        daoGet = DB.cardsDAO().get(id),
        daoInsert = DB.cardsDAO()::insertOne,
        action = action,
        force = force,
        errorAction = errorAction
    )

    /**
     * Cold counterpart of getCard with the same cache rules.
     */
    fun getCardObservable(
        id: Int,
        action: (card: API_Card) -> Unit,
        force: Boolean = false,
        errorAction: (Throwable) -> Unit = error
    ) = getReturnObservable(
        api = cardAPI.getCard(id),
        daoGet = DB.cardsDAO().get(id),
        daoInsert = DB.cardsDAO()::insertOne,
        action = action,
        force = force,
        errorAction = errorAction
    )

    /**
     * The connection ids are joined into a single parameter by joinAPICall. action runs on the
     * main thread, and then one Unit is emitted.
     */
    fun introduce(
        targetId: Int,
        note: String,
        connectionIds: ArrayList<Int>,
        action: () -> Unit
    ) =
        connectAPI
            .introduce(targetId, note, connectionIds.joinAPICall())
            .compose(completableTransformer())
            .doOnComplete(action)
            .toSingleDefault(Unit)
            .toObservable()!!


    /**
     * action receives the code first and the cardId second, so a caller can match codes to cards.
     */
    fun getConnectionCode(cardId: Int, action: (Int, Int) -> Unit) {
        connectAPI
            .getConnectionCode(cardId)
            .compose(singleTransformer())
            .subscribe({ action(it, cardId) }, error)
    }

    fun getConnectionCodeObs(cardId: Int, action: (Int) -> Unit) = connectAPI
        .getConnectionCode(cardId)
        .compose(singleTransformer())
        .toObservable()
        .doOnNext(action)!!

    /**
     * Cold. The resulting connection isn't stored, and justConnected isn't set here.
     */
    fun connectByCode(cardId: Int, code: Int, action: (API_Connection) -> Unit) =
        connectAPI
            .connectByCode(cardId, code)
            .compose(singleTransformer())
            .toObservable()!!
            .doOnNext(action)!!

    fun connectByCodeNoCard(code: Int, action: (API_Connection) -> Unit) =
        connectAPI
            .connectByCodeNoCard(code)
            .compose(singleTransformer())
            .toObservable()!!
            .doOnNext(action)!!

    /**
     * Reads the user's cards on the calling thread and uses the first id, or -1 when there is
     * none; the request is still sent in that case.
     */
    fun connectByUrlWithFirstCard(url: String, action: (API_Connection) -> Unit) =
        DB_MainThread.cardsDAO().getAllMy().blockingGet()?.firstOrNull()?.id.let {
            connectByUrl(it ?: -1, url, action)
        }

    fun connectByUrl(cardId: Int, url: String, action: (API_Connection) -> Unit) =
        connectAPI
            .connectByUrl(cardId, url)
            .compose(singleTransformer())
            .toObservable()!!
            .doOnNext(action)!!

    fun connectByPhone(
        cardId: Int,
        name: String,
        phone: String,
        action: (API_Connection) -> Unit
    ) =
        connectAPI
            .connectByPhone(cardId, name, phone)
            .compose(singleTransformer())
            .toObservable()!!
            .doOnNext(action)!!

    fun connectByEmail(
        cardId: Int,
        name: String,
        email: String,
        action: (API_Connection) -> Unit
    ) =
        connectAPI
            .connectByEmail(cardId, name, email)
            .compose(singleTransformer())
            .toObservable()!!
            .doOnNext(action)!!

    /**
     * Runs on the calling thread without callbacks or storage, and errors are thrown by
     * blockingFirst. connectByPhoneBlocking behaves the same way.
     */
    fun connectByEmailBlocking(cardId: Int, name: String, email: String) =
        connectAPI
            .connectByEmail(cardId, name, email)
            .toObservable()
            .blockingFirst()


    fun connectByPhoneBlocking(cardId: Int, name: String, phone: String) =
        connectAPI
            .connectByPhone(cardId, name, phone)
            .toObservable()
            .blockingFirst()


    fun sendContactData(
        cardId: Int,
        connectionId: Int,
        phone: String,
        email: String,
        action: (API_Connection) -> Unit
    ) =
        connectAPI
            .sendContactData(cardId, connectionId, phone, email)
            .compose(singleTransformer())
            .toObservable()!!
            .doOnNext(action)!!

    /**
     * The created connection goes to action on the main thread but isn't written through a DAO
     * here, unlike updateContact.
     */
    fun createContact(
        connection: API_Connection,
        action: (API_Connection) -> Unit
    ) =
        contactAPI
            .createManual(connection)
            .subscribeOn(Schedulers.io())
            .doOnSuccess { Timber.d("Contact created") }
            .observeOn(AndroidSchedulers.mainThread())
            .toObservable()!!
            .doOnNext { action(it) }!!


    /**
     * Runs on the calling thread, and errors are thrown by blockingFirst.
     */
    fun createContactBlocking(
        connection: API_Connection
    ) =
        contactAPI
            .createManual(connection)
            .doOnSuccess { Timber.d("Contact created") }
            .toObservable()!!
            .blockingFirst()

    /**
     * Cold. The server's updated connection is stored with insertOne on the IO thread before
     * action runs.
     */
    fun updateContact(
        connection: API_Connection,
        action: (API_Connection) -> Unit
    ) =
        setReturnObservable(
            contactAPI.update(connection),
            daoInsert = DB.connectionsDAO()::insertOne,
            action = action
        )


    /**
     * Counts down from 0 in preferences: the first call returns -1, the next -2, and so on. commit
     * makes each value durable before it is returned. clearAllPrefs restarts the sequence at -1.
     */
    fun getNextNegativeId(): Int {
        val nextId = App.prefs.getInt(PREF_KEY_LAST_NEGATIVE_ID, 0) - 1
        App.prefs.edit().putInt(PREF_KEY_LAST_NEGATIVE_ID, nextId).commit()
        return nextId
    }

    /**
     * Returns commit's Boolean result.
     */
    private fun setPrefBoolean(key: String, value: Boolean) =
        App.prefs.edit().putBoolean(key, value).commit()

    private fun setPrefString(key: String, value: String) =
        App.prefs.edit().putString(key, value).commit()

    private fun getPrefString(key: String) = App.prefs.getString(key, null)

    /**
     * Missing keys read as defaultValue, which is false unless a caller passes one.
     */
    private fun getPrefBoolean(key: String, defaultValue: Boolean = false) =
        App.prefs.getBoolean(key, defaultValue)

    /**
     * Shared failure handler that only logs. Streams subscribed with it end after logging, so
     * their success callbacks never run.
     */
    val error: (Throwable) -> Unit = { Timber.e(it) }

    // Runs the request on the IO scheduler and delivers the result on the main thread
    private fun <T> singleTransformer(): SingleTransformer<T, T> = SingleTransformer {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Completable counterpart of singleTransformer, so doOnComplete steps placed after compose run
     * on the main thread.
     */
    private fun completableTransformer(): CompletableTransformer = CompletableTransformer {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }


    /**
     * Clears in-memory state only, except contentFrameSize = null, which also removes the stored X
     * key. isNeedUpdateMyCards and needShowFullscreenFirstTime go back to true.
     */
    fun resetInCaseNotStoppedOnBack() {
        loginActionInvokedOnce = false
        askedPrefillWithSocialOnce = false
        prefilledCard = null
        currentConfig = null
        contentFrameSize = null

        vCardCache = null
        isNeedUpdateMyCards = true
        needShowFullscreenFirstTime = true

    }

    fun turnProductionLoggingOn() {
        isProductionLoggingTurnedOn = true
    }

    /**
     * Parsed as (count ?: 0) == 0. True only when no events are stored and no stored connection
     * has follow set. Both reads block the calling thread.
     */
    fun isEnableEventsSettingHidden() =
        ((DB_MainThread.eventsDAO().getAll().blockingGet()?.size ?: 0) == 0) && (DB_MainThread.connectionsDAO().getAll().blockingGet()?.count { it.follow } ?: 0 == 0)


    /**
     * Wipes every preference this object persists, including loggedIn, deviceToken, userId and the
     * negative id counter, so all of them read back their defaults.
     */
    internal fun clearAllPrefs() {
        App.prefs.edit().clear().commit()
    }

    /**
     * Null until setLinkedinToken stores a value.
     */
    val linkedinToken: String?
        get() = getPrefString(PREF_KEY_LINKEDIN_TOKEN)

    fun setLinkedinToken(token: String) = setPrefString(PREF_KEY_LINKEDIN_TOKEN, token)

    fun getQROnscreenHelpHidden() = getPrefBoolean(PREF_KEY_QR_HELP_HIDDEN)

    fun setQROnscreenHelpHidden() = setPrefBoolean(PREF_KEY_QR_HELP_HIDDEN, true)

    val loginType: String?
        get() = getPrefString(PREF_KEY_LOGIN_TYPE)

    fun setLoginType(type: String) = setPrefString(PREF_KEY_LOGIN_TYPE, type)

    /**
     * These strings are the stored keys; changing any of them leaves values saved under the old
     * string unreachable.
     */
    private val PREF_KEY_LAST_NEGATIVE_ID = "PREF_KEY_LAST_NEGATIVE_ID"
    private val PREF_KEY_EVENTS_MODE = "PREF_KEY_EVENTS_MODE"
    private val PREF_KEY_CODE_MODE = "PREF_KEY_CODE_MODE"
    private val PREF_KEY_LOGIN_TYPE = "PREF_KEY_LOGIN_TYPE"
    private val PREF_KEY_QR_HELP_HIDDEN = "PREF_KEY_QR_HELP_HIDDEN"
    private val PREF_KEY_LINKEDIN_TOKEN = "PREF_KEY_LINKEDIN_TOKEN"
    private val PREF_KEY_RECOGNITION_LANGUAGE_CHECKED_ = "PREF_KEY_RECOGNITION_LANGUAGE_CHECKED_"
    private val PREF_KEY_REFERRER_CHECKED = "PREF_KEY_REFERRER_CHECKED"
    private val PREF_KEY_ASKED_FOR_CONTACTS_SYNC = "PREF_KEY_ASKED_FOR_CONTACTS_SYNC"
    private val PREF_KEY_SYNC_CONTACTS = "PREF_KEY_SYNC_CONTACTS"
    private val PREF_KEY_IS_LOGGED_IN = "PREF_KEY_IS_LOGGED_IN"
    private val PREF_KEY_HAS_AGREED_TO_PRIVACY_POLICY = "PREF_KEY_HAS_AGREED_TO_PRIVACY_POLICY"
    private val PREF_KEY_RAPID_HELP_BANNER_CLOSED = "PREF_KEY_RAPID_HELP_BANNER_CLOSED"

    private val PREF_KEY_PRODUCTION_LOGS_HIDDEN ="PREF_KEY_PRODUCTION_LOGS_HIDDEN "

    private val PREF_KEY_IS_ENGAGEMENT_PRIMARY_INITIATED = "PREF_KEY_IS_ENGAGEMENT_PRIMARY_INITIATED,"
    private val PREF_KEY_IS_ENGAGEMENT_SECONDARY_INITIATED = "PREF_KEY_IS_ENGAGEMENT_SECONDARY_INITIATED,"

    private val PREF_KEY_HAS_CREATED_CARD = "PREF_KEY_HAS_CREATED_CARD"

    private val PREF_KEY_LAST_STARTED = "PREF_KEY_LAST_STARTED"
    private val PREF_KEY_SHOULD_SHIFT_NOTIFICATIONS = "PREF_KEY_SHOULD_SHIFT_NOTIFICATIONS"
    private val PREF_KEY_ACCUMULATED_NOTIFICATION_SHIFT = "PREF_KEY_ACCUMULATED_NOTIFICATION_SHIFT"

    private val PREF_KEY_CARD_SIZE_X = "PREF_KEY_CARD_SIZE_X_v5"
    private val PREF_KEY_CARD_SIZE_Y = "PREF_KEY_CARD_SIZE_Y_v5"
    private val PREF_KEY_CONTENT_FRAME_SIZE_X = "PREF_KEY_CONTENT_FRAME_SIZE_X_v5"
    private val PREF_KEY_CONTENT_FRAME_SIZE_Y = "PREF_KEY_CONTENT_FRAME_SIZE_Y_v5"
    private val PREF_KEY_USER_ID = "PREF_KEY_USER_ID"
    private val PREF_KEY_CONTACTS_BADGE_COUNT = "PREF_KEY_CONTACTS_BADGE_COUNT"
    private val PREF_KEY_REFERRER_URL = "PREF_KEY_REFERRER_URL"
    private val PREF_KEY_REFERRER_ID = "PREF_KEY_REFERRER_ID"
    private val PREF_KEY_REFERRER_ASKED_CONNECT_BACK = "PREF_KEY_REFERRER_ASKED_CONNECT_BACK"
    private val PREF_KEY_LAST_USER_CARD_POSITION_IN_PAGER = "PREF_KEY_LAST_USER_CARD_POSITION_IN_PAGER"
    /**
     * Used as a prefix, with the current version name appended.
     */
    private val PREF_KEY_IS_APP_VERSION_SENT_ = "PREF_KEY_IS_APP_VERSION_SENT_"
    /**
     * Internal so that code outside this object can use the same key that afterLoginAction resets.
     */
    internal val PREF_KEY_WAS_SET_OPENED_FIRST_TIME = "PREF_KEY_WAS_SET_OPENED_FIRST_TIME"
    private val KEY_DEVICE_TOKEN = "KEY_DEVICE_TOKEN"


    /**
     * Local delete only; no server call is made.
     */
    fun removeConnectionFromDBBlocking(id : Int) {
        DB.connectionsDAO().delete(listOf(id))
    }

    fun setFollowInDB(id : Int, set : Boolean) {
    }

    /**
     * Emits (id, true) on the main thread once the server has the follow; the event is then
     * stored as subscribed.
     */
    fun followEvent(id: Int): Observable<Pair<Int, Boolean>> = eventAPI
        .follow(id)
        .subscribeOn(Schedulers.io())
        .doOnComplete { DB.eventsDAO().setSubscribed(Table_SubscribedEvents(id)) }
        .toSingleDefault(id to true)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * Emits (id, false) on the main thread once the server has dropped the follow; the stored
     * subscription is cleared first.
     */
    fun unfollowEvent(id: Int): Observable<Pair<Int, Boolean>> = eventAPI
        .unfollow(id)
        .subscribeOn(Schedulers.io())
        .toSingleDefault(id to false)
        .toObservable()
        .doOnNext(UnfollowEventConsumer<Pair<Int, Boolean>>(id))
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * Emits (id, true) on the main thread once the server accepts the follow; setFollowInDB runs
     * before that, on the IO thread.
     */
    fun followOrganizer(id: Int): Observable<Pair<Int, Boolean>> = organizerAPI
        .follow(id)
        .subscribeOn(Schedulers.io())
        .doOnComplete { setFollowInDB(id, true) }
        .toSingleDefault(id to true)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * UnfollowOrganizerConsumer runs on the IO thread before (id, false) reaches the main thread.
     */
    fun unfollowOrganizer(id: Int): Observable<Pair<Int, Boolean>> = organizerAPI
        .unfollow(id)
        .subscribeOn(Schedulers.io())
        .toSingleDefault(id to false)
        .toObservable()
        .doOnNext(UnfollowOrganizerConsumer<Pair<Int, Boolean>>(id))
        .observeOn(AndroidSchedulers.mainThread())

    /**
     * Inserts the connection first and then, if it carries one, its contact card, both on the
     * calling thread.
     */
    fun createConnectionInDBBlocking(connection: API_Connection) {
        DB_MainThread.connectionsDAO().insertOne(connection)
        connection.contact?.let {
            DB_MainThread.cardsDAO().insertOne(it)
        }
    }

    /**
     * insertOne on the calling thread; updateConnectionInDBBlocking does the same for connections.
     */
    fun updateCardInDBBlocking(card : API_Card) {
        DB_MainThread.cardsDAO().insertOne(card)
    }

    fun updateConnectionInDBBlocking(connection: API_Connection) {
        DB_MainThread.connectionsDAO().insertOne(connection)
    }

    /**
     * A null id short-circuits to false. Maybe.blockingGet returns null for an empty result, which
     * also reads as false.
     */
    fun hasConnectionWithId(id: Int?) : Boolean {
        if (id == null) return false
        return DB.connectionsDAO().get(id).blockingGet() != null
    }
    /**
     * Same null handling as hasConnectionWithId, applied to cards.
     */
    fun hasCardWithId(id: Int?) : Boolean {
        if (id == null) return false
        return DB.cardsDAO().get(id).blockingGet() != null
    }

    /**
     * Expects the id to exist: an empty lookup leaves connection null, and the contact assignment
     * throws. The contact card is loaded by contact_id and attached before the connection is
     * returned.
     */
    fun getConnectionById(id : Int) : API_Connection {
        val connection = DB.connectionsDAO().get(id).blockingGet()
        connection.contact = DB.cardsDAO().get(connection.contact_id).blockingGet()
        return connection
    }
    /**
     * Same as getConnectionById but through the DB_MainThread DAOs.
     */
    fun getConnectionByIdBlocking(id : Int) : API_Connection {
        val connection = DB_MainThread.connectionsDAO().get(id).blockingGet()
        connection.contact = DB_MainThread.cardsDAO().get(connection.contact_id).blockingGet()
        return connection
    }
    /**
     * Returns whatever blockingGet yields; with no stored card, that is null behind a non-null
     * return type.
     */
    fun getCardById(id : Int) : API_Card {
        return DB.cardsDAO().get(id).blockingGet()
    }

    fun getCardByIdBlocking(id : Int) : API_Card {
        return DB_MainThread.cardsDAO().get(id).blockingGet()
    }

    /**
     * Counts every stored connection, blocking the calling thread.
     */
    fun getConnectionsCountBlocking() : Int {
        return DB_MainThread.connectionsDAO().getAll().blockingGet().size
    }
}
