/*
 * A custom view that lets the user pick a location name for a connection, offering suggestions as
 * tappable chips and saving the chosen name together with the last known coordinates. init resets
 * the view and loads suggestions from DataRepository, plus nearby places from the Places API once
 * a position is known. Both tapped chips and tagSelectedStream go through setState, which switches
 * the header between the empty and the set look. A hint row shows progress and errors, tracked by
 * HintTag tokens so it hides only after all pending work ends. The clients, the suggestion list
 * and the selection streams live in the companion object and are shared by every instance. init
 * must run before any hint is shown, and setup before testNeedSaveLocationAndDoAfter.
 */
package com.welrinix.cards.ui.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseCustomView
import com.welrinix.base.hideAnimated
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_GeoPoint
import com.welrinix.cards.data.models.API_Location
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.LocationSearchActivity
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.PublishSubject

import org.jetbrains.anko.dip
import org.jetbrains.anko.setTextColorResource

import timber.log.Timber

/**
 * When LOCATION_FEATURE_ENABLED is false an empty layout is inflated, and most methods return at
 * once so that no lookups into the location layout run.
 */
class LocationView(context: Context, attributeSet: AttributeSet?): BaseCustomView(context, attributeSet, if (LOCATION_FEATURE_ENABLED) R.layout.view_location_select else R.layout.view_empty) {

    /**
     * Runs the save request that updateLocation builds from DataRepository.updateLocation.
     */
    val locationUpdate = LiveRequest<Unit>(obs)

    /**
     * Given to the save request as its completion, or invoked directly by
     * testNeedSaveLocationAndDoAfter when nothing changed.
     */
    private var locationSavedAction: () -> Unit = {}

    /**
     * Starts as 0 and is replaced by setup; if null, updateLocation logs and skips the save, so
     * locationSavedAction is not run either.
     */
    private var connectionId: Int? = 0

    /**
     * In NO_TAG, getLocationTag returns null whatever text the label shows.
     */
    var state = ViewState.NO_TAG

    /**
     * Tokens of progress hints still pending; created in init, so showing a hint before init
     * throws.
     */
    lateinit var hintTags: HashSet<HintTag>
    /**
     * While true, setHint ignores new hints, and resetHint keeps the hint row visible unless
     * resetErrors is passed.
     */
    var wasError = false

    enum class Divider {
        NO,
        TOP,
        BOTTOM
    }

    enum class ViewState {
        NO_TAG,
        TAG_SET
    }

    private fun styleDefault() {

        if (!LOCATION_FEATURE_ENABLED) return

        styleDividers(Divider.NO)
    }

    /**
     * NO hides both dividers, while TOP or BOTTOM only shows the matching one without hiding the
     * other. The same dp value, 40 by default, is then used for the header's left padding, the
     * spacer width and both divider margins.
     */
    fun styleDividers(style: Divider, paddingLeftDP: Int = 40) {

        if (!LOCATION_FEATURE_ENABLED) return

        val dividers = arrayOf(
            findViewById<View>(R.id.location_divider_contractedwidth_bottom) to Divider.BOTTOM,
            findViewById<View>(R.id.location_divider_contractedwidth_top) to Divider.TOP
        )

        when (style) {
            Divider.NO -> dividers.forEach {
                it.first.visible(false)
            }
            else -> dividers.filter { it.second == style }.firstOrNull()?.first?.visible(true)
        }

        findViewById<LinearLayout>(R.id.lay_top).setPadding(context.dip(paddingLeftDP), 0, 0, 0)
        findViewById<View>(R.id.padding_view).layoutParams.width = context.dip(paddingLeftDP)

        dividers.forEach {
            (it.first.layoutParams as LinearLayout.LayoutParams).apply {
                leftMargin = context.dip(paddingLeftDP)
                rightMargin = context.dip(paddingLeftDP)
            }
        }
    }

    /**
     * placesClient is shared, so the SDK is initialised and the client created only while it is
     * still null.
     */
    private fun initPlacesAPI(activity: BaseActivity) {
        if (placesClient == null) {
            Places.initialize(activity, GOOGLE_PLACES_API_KEY)
            placesClient = Places.createClient(activity)
        }
    }

    /**
     * Order matters: obs.clear() disposes earlier subscriptions, so the tagSelectedStream
     * subscription is added after it. Clearing the shared tagsList empties the list for every
     * instance.
     */
    override fun init(activity: BaseActivity) {
        super.init(activity)

        if (!LOCATION_FEATURE_ENABLED) return

        findViewById<ImageView>(R.id.button_location_arrow).visible(true)
        findViewById<ImageView>(R.id.button_location_cancel).visible(false)

        styleDefault()

        // Created once from the first activity and kept for later instances.
        if (locationClient == null) locationClient = LocationServices.getFusedLocationProviderClient(activity)

        state = ViewState.NO_TAG
        wasError = false
        findViewById<LinearLayout>(R.id.lay_recent_tags).removeAllViews()
        findViewById<LinearLayout>(R.id.lay_server_tags).removeAllViews()
        obs.clear()
        hintTags = hashSetOf()
        tagsList.clear()
        // The stream emits the same list object, which addToList later mutates.
        tagsStream.onNext(tagsList)

        addToList(recentLocations(), true)

        initPlacesAPI(activity)
        updateLocationTags(null)
        // Empty names are ignored, so the stream cannot clear a set tag.
        obs += tagSelectedStream.filter{ it.name.isNotEmpty() }.subscribe { setState(ViewState.TAG_SET, it) }

        initActions()
    }

    /**
     * isGranted only checks the current grant and asks for nothing. Without it, an error hint is
     * shown and false returned. With it, suggestions reload without a point, which also drops the
     * stored coordinates, then reload again once askLocation delivers a position.
     */
    private fun actionOnPermission(tag: HintTag): Boolean {
        val granted = checkPermission()

        resetHint(tag, true)

        if (!granted) {
            setHint(resources.getString(R.string.deprecated_no_location_permission), true)
            return false
        } else {
            updateLocationTags(null)
            obs += askLocation().doOnError {  }.subscribe { updateLocationTags(it) }
        }

        return true
    }

    private fun checkPermission() =
            RxPermissions(activity).isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Returns the label text only in TAG_SET.
     */
    fun getLocationTag(): String? {
        return when (state) {
            ViewState.NO_TAG -> null
            else -> findViewById<TextView>(R.id.location_tag).text.toString()
        }
    }

    /**
     * Removing the last token hides the row only when no error is shown; resetErrors clears the
     * error and hides the row even if tokens remain.
     */
    private fun resetHint(tag: HintTag, resetErrors: Boolean = false) {

        if (!LOCATION_FEATURE_ENABLED) return

        if (hintTags.contains(tag)) {
            hintTags.remove(tag)
            if (hintTags.isEmpty() && !wasError) findViewById<LinearLayout>(R.id.lay_hint).visible(false)
        }

        if (resetErrors) {
            wasError = false
            findViewById<LinearLayout>(R.id.lay_hint).visible(false)
        }
    }

    /**
     * Returns a fresh token each call. While an error is shown nothing changes and the token is
     * not tracked. Error hints are never tracked and go away only through resetErrors, e.g. with
     * loading hint A pending, an error arrives, then resetHint(A) leaves the error visible.
     */
    fun setHint(hint: String, isError: Boolean = false): HintTag {
        val thisTag = HintTag()

        if (wasError) return thisTag

        findViewById<LinearLayout>(R.id.lay_hint).visible(true)
        findViewById<TextView>(R.id.hint_label).text = hint
        if (isError) {
            findViewById<ProgressBar>(R.id.hint_progress).visible(false)
            findViewById<TextView>(R.id.hint_label).setTextColorResource(R.color.RD_red)
        } else {
            findViewById<ProgressBar>(R.id.hint_progress).visible(true)
            findViewById<TextView>(R.id.hint_label).setTextColorResource(R.color.RD_text_gray)
        }

        if (!isError) hintTags.add(thisTag)
        if (isError) wasError = true

        return thisTag
    }

    /**
     * Once set, taps on the header skip the permission step and open the search screen.
     */
    private var onceAskedForPermission = false

    /**
     * Stores the point even when null, clears server chips and shows a loading hint until the
     * repository answers. Null names become empty and are dropped by addToList; on failure only
     * the hint is removed. Places results are appended to the same row, in no fixed order.
     */
    private fun updateLocationTags(point: API_GeoPoint?) {

        if (!LOCATION_FEATURE_ENABLED) return

        lastLocationGeoPoint = point
        findViewById<LinearLayout>(R.id.lay_server_tags).removeAllViews()

        val listLoadingHint = setHint(resources.getString(R.string.deprecated_label_retrieving_locations_list))

        obs += DataRepository.getLocationTags(point).observeOn(AndroidSchedulers.mainThread()).subscribe({
            resetHint(listLoadingHint)
            addToList(it.map { LocationTag(it ?: "") })
        }, {
            resetHint(listLoadingHint)
        })

        point?.let {
            addNearestBusinessLocations(it)
        }
    }

    /**
     * The point is only logged; the request itself carries just the name and address fields.
     * Nothing is requested without the fine location grant.
     */
    private fun addNearestBusinessLocations(point: API_GeoPoint) {
        val placeFields: List<Place.Field> = listOf(Place.Field.NAME, Place.Field.ADDRESS)
        val request = FindCurrentPlaceRequest.newInstance(placeFields)

        Timber.d("_GPA: Requesting Google Places API nearest businesses for point: $point")

        // Call findCurrentPlace and handle the response (first check that the user has granted permission).
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // If placesClient is null no request is made.
            val placeResponse: Task<FindCurrentPlaceResponse>? = placesClient?.findCurrentPlace(request)

            placeResponse?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val response: FindCurrentPlaceResponse? = task.result

                    Timber.d("_GPA: FOUND ${response?.placeLikelihoods?.size} places:")

                    response?.placeLikelihoods?.forEach {
                        Timber.d("_GPA: Place \'${it.place.name}\' with address \'${it.place.address}\' has coordinates: ${it.place.latLng}")
                    }

                    // A place without a name becomes an empty tag and is dropped by addToList; the
                    // address is kept but chips show only the name.
                    val locationTags = response?.placeLikelihoods?.map {
                        LocationTag(it.place.name ?: "", it.place.address)
                    }

                    locationTags?.let { addToList(it) }

                } else {
                    Timber.e("_GPA: ${task.exception}")
                }
            }
        }
    }

    /**
     * Sends the label text as the search query, mapping the placeholder text to an empty query;
     * the result returns to the activity under REQUEST_CODE_SEARCH_LOCATIONS.
     */
    private fun showLocationSelectionScreen() {

        if (!LOCATION_FEATURE_ENABLED) return

        activity.startActivityForResult(Intent(activity, LocationSearchActivity::class.java).apply {
            val query = findViewById<TextView>(R.id.location_tag).text.toString()
            putExtra(
                PARAM_QUERY,
                when(query) {
                    context.getString(R.string.auto_addTagField) -> ""
                    else -> query
                }
            )

        }, REQUEST_CODE_SEARCH_LOCATIONS)
    }

    /**
     * First tap without permission: the asking hint is reset by actionOnPermission, which shows an
     * error and returns false; the next setHint is then ignored and returns an untracked token,
     * resetHint with resetErrors clears the error, and the search screen opens. With permission,
     * the flag is set and the location is asked instead.
     */
    private fun clickOnTop() {

        if (!LOCATION_FEATURE_ENABLED) return

        if (!onceAskedForPermission) {
            if (actionOnPermission(setHint(resources.getString(R.string.deprecated_label_asking_for_permissions)))) {
                onceAskedForPermission = true
            } else {
                resetHint(
                    setHint(resources.getString(R.string.deprecated_label_asking_for_permissions)),
                    true
                )
                showLocationSelectionScreen()
            }
        } else {
            // Later taps clear any hint or error and go straight to search.
            resetHint(setHint(resources.getString(R.string.deprecated_label_asking_for_permissions)), true)
            showLocationSelectionScreen()
        }
    }

    /**
     * Puts the placeholder text into the label in NO_TAG, so getLocationTag returns null.
     */
    private fun actionClearTag() {

        if (!LOCATION_FEATURE_ENABLED) return

        setState(ViewState.NO_TAG, LocationTag(context.getString(R.string.auto_addTagField)))
    }

    /**
     * The header row and the arrow both lead to clickOnTop.
     */
    private fun initActions() {

        if (!LOCATION_FEATURE_ENABLED) return

        findViewById<LinearLayout>(R.id.lay_top).setOnClickListenerWithLogging {
            clickOnTop()
        }

        findViewById<ImageView>(R.id.button_location_arrow).setOnClickListenerWithLogging {
            clickOnTop()
        }

        findViewById<ImageView>(R.id.button_location_cancel).setOnClickListenerWithLogging {
            actionClearTag()
        }
    }

    /**
     * The hint is shown when this is called, not on subscription. The Observable emits at most one
     * point and never completes. When there is no last location, testLocation is started and
     * reports through updateLocationTags instead of this Observable.
     */
    private fun askLocation(): Observable<API_GeoPoint> {
        val locationLoadingHint = setHint(resources.getString(R.string.deprecated_label_asking_for_location))
        return Observable.create {
            if (locationClient == null) {
                resetHint(locationLoadingHint)
                setHint("Location services are unavailable", true)
            } else {
                locationClient?.lastLocation?.addOnSuccessListener { location ->
                    resetHint(locationLoadingHint)
                    if (location == null) {
                        testLocation()
                    } else {
                        it.onNext(API_GeoPoint(location.latitude.toFloat(), location.longitude.toFloat()))
                    }
                }
            }

        }
    }

    /**
     * Kept so the active update can be removed before a new request and on detach.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Removes any previous callback first so only one is active; the callback removes itself after
     * the first non-empty result, making it one-shot. Results arrive on the main looper, where the
     * views are updated.
     */
    private fun startLocationUpdates(mLocationRequest: LocationRequest) {

        if (!LOCATION_FEATURE_ENABLED) return

        locationCallback?.let { locationClient?.removeLocationUpdates(it) }
        locationClient?.requestLocationUpdates(mLocationRequest, object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {

                locationResult?.let {
                    val location = it.locations.firstOrNull()
                    if (location != null) {
                        locationClient?.removeLocationUpdates(this)
                        locationCallback = null
                        updateLocationTags(API_GeoPoint(location.latitude.toFloat(), location.longitude.toFloat()))
                    }
                }
            }
        }.also { locationCallback = it }, Looper.getMainLooper())
    }

    /**
     * Requests high-accuracy updates every 10 s, at most every 5 s. A resolvable settings failure
     * shows the system dialog at most once per session, through the flag in App.
     */
    fun testLocation() {

        if (!LOCATION_FEATURE_ENABLED) return

        LocationRequest.create()?.let { mLocationRequest ->

            mLocationRequest.interval = 10000
            mLocationRequest.fastestInterval = 5000
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).also { builder ->

                val task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())

                task.addOnSuccessListener {
                }

                task.addOnFailureListener { e ->
                    if (e is ResolvableApiException) {
                        try {
                            if (!App.isTurnOnLocationSettingShowedInThisSession) {
                                App.isTurnOnLocationSettingShowedInThisSession = true
                                e.startResolutionForResult(activity, TURN_ON_LOCATION_RESOLUTION_REQUEST)
                            }
                        } catch (sendEx: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    }
                }

                // Updates are requested without waiting for the settings check.
                startLocationUpdates(mLocationRequest)
            }
        }
    }

    /**
     * Chips are added without checking the row for duplicates, while tagsList keeps one entry per
     * name and emits after each addition. A tapped chip sets only the name, not the address.
     */
    private fun addToList(tags: List<LocationTag>, isRecent: Boolean = false) {

        if (!LOCATION_FEATURE_ENABLED) return

        tags.filterNotNull().filter { it.name.isNotEmpty() }.forEach {
            View.inflate(context, R.layout.layout_location_tag_item, null).apply {
                findViewById<TextView>(R.id.tag_name).text = it.name
                setOnClickListenerWithLogging {
                    setState(ViewState.TAG_SET, LocationTag(it.name))
                }

                this@LocationView.findViewById<LinearLayout>(if (isRecent) R.id.lay_recent_tags else R.id.lay_server_tags).addView(this)
            }

            if (!tagsList.map{ it.name }.contains(it.name)) {
                tagsList.add(it)
                tagsStream.onNext(tagsList)
            }
        }
    }

    private fun recentLocations(): List<LocationTag> {
        return emptyList()
    }

    /**
     * Both buttons are hidden first, then the one for the new state is shown; the suggestion
     * scroller shows only in NO_TAG.
     */
    fun setState(newState: ViewState, tag: LocationTag) {

        if (!LOCATION_FEATURE_ENABLED) return

        state = newState

        findViewById<ImageView>(R.id.button_location_arrow).visible(false)
        findViewById<ImageView>(R.id.button_location_cancel).visible(false)
        when (state) {
            ViewState.NO_TAG -> {
                findViewById<HorizontalScrollView>(R.id.scroll_all_tags).showAnimated()
                findViewById<ImageView>(R.id.button_location_arrow).visible(true)
                findViewById<TextView>(R.id.location_tag).setTextColor(context.resources.getColor(R.color.RD_text_gray))
            }
            ViewState.TAG_SET -> {
                findViewById<HorizontalScrollView>(R.id.scroll_all_tags).hideAnimated()
                findViewById<ImageView>(R.id.button_location_cancel).visible(true)
                findViewById<TextView>(R.id.location_tag).setTextColor(context.resources.getColor(R.color.RD_black))
            }
        }

        findViewById<TextView>(R.id.location_tag).text = tag.name
    }

    /**
     * nameInList joins name and address, e.g. name "A" with address "B" gives "A (B)", and a null
     * address gives just "A".
     */
    class LocationTag(val name: String, val address: String? = null) {

        val nameInList: String
            get() {
                val locationTagAddressString = if (address != null) " ($address)" else ""
                return name + locationTagAddressString
            }

    }

    /**
     * Used only as an identity token: HintTag does not override equals, so each instance is a
     * distinct set entry.
     */
    class HintTag {
        val descriptor = hashCode()
    }

    /**
     * Sent with the saved name; null when no position was found or after a reload without a point.
     */
    private var lastLocationGeoPoint: API_GeoPoint? = null
    /**
     * The saved name given to setup, compared before saving.
     */
    private var initialLocation: String? = null

    /**
     * Shared by all instances of the view.
     */
    companion object {

        private val GOOGLE_PLACES_API_KEY = "YOUR_GOOGLE_PLACES_API_KEY"

        val LOCATION_FEATURE_ENABLED = true

        val tagsList: ArrayList<LocationTag> = arrayListOf()
        val tagsStream = PublishSubject.create<List<LocationTag>>()

        private const val TURN_ON_LOCATION_RESOLUTION_REQUEST = 801

        /**
         * The init subscriber ignores tags with empty names.
         */
        var tagSelectedStream = PublishSubject.create<LocationTag>()

        /**
         * Pending selection applied by the next attached instance, then cleared.
         */
        var tagSelected: LocationTag? = null

        val REQUEST_CODE_SEARCH_LOCATIONS = 7882
        val PARAM_QUERY = "PARAM_QUERY"
        var locationClient: FusedLocationProviderClient? = null
        var placesClient: PlacesClient? = null
    }

    /**
     * && binds before ||, so the save runs when the initial name is empty and the current one is
     * not, or when the initial name is non-empty and differs. E.g. null then "A" saves, "A" then
     * null saves a null name, "A" then "A" or null then null run endAction directly.
     */
    fun testNeedSaveLocationAndDoAfter(endAction: () -> Unit) {
        locationSavedAction = endAction

        val locationTag = getLocationTag()
        if (initialLocation.isNullOrEmpty() && !locationTag.isNullOrEmpty() || !initialLocation.isNullOrEmpty() && locationTag != initialLocation) {
            updateLocation(locationTag)
        } else {
            endAction.invoke()
        }
    }

    /**
     * The initial name is applied only when no tag is set yet, so a selection restored earlier, as
     * on attach, is kept.
     */
    fun setup(initialLocation: String?, connectionId: Int?) {
        this.initialLocation = initialLocation
        if (initialLocation != null && initialLocation.isNotEmpty() && state != ViewState.TAG_SET) {
            setState(ViewState.TAG_SET, LocationTag(initialLocation))
        }
        this.connectionId = connectionId
    }

    /**
     * The local copy lets the null check smart-cast the mutable property.
     */
    private fun updateLocation(locationTagName: String?) {
        val connectionId = connectionId
        if (connectionId == null) {
            Timber.e("connectionId == null")
            return
        }
        val location = API_Location(locationTagName, lastLocationGeoPoint)
        locationUpdate.run(DataRepository.updateLocation(connectionId, location, locationSavedAction))
    }

    /**
     * The pending selection is cleared after use so it is applied only once.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!LOCATION_FEATURE_ENABLED) return
        tagSelected?.let {
            setState(ViewState.TAG_SET, it)
        }
        tagSelected = null
    }

    /**
     * Stops a pending one-shot update so its callback cannot touch the view after detach.
     */
    override fun onDetachedFromWindow() {
        locationCallback?.let { locationClient?.removeLocationUpdates(it) }
        locationCallback = null
        super.onDetachedFromWindow()
    }
}
