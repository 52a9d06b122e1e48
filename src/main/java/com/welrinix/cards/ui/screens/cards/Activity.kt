/*
 * Hosts the cards screens in a single activity whose NavHostFragment sits in R.id.content, and
 * turns incoming links into navigation. View intents, notification extras and saved referrer URLs
 * all go through the same path: handleDeepLinkIfAny or checkReferrerUrl, then
 * handleDeepLinkAnything, then DataRepository.performActionDo and actionDoProcessor, then
 * deepLinkHandler, then observeOnDeepLink, which opens a contact or events screen. The fields
 * deepLinkInProgress and deepLinksProcessed are shared along that path so that the same link is
 * not run twice. The class also handles back presses around the clone overlay and the bottom
 * navigation, sets the toolbar up icon, feeds a fullscreen card pager from DataRepository.myCards,
 * and measures content and card sizes into DataRepository.
 */
package com.welrinix.cards.ui.screens.cards

import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.Fade
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.os.bundleOf
import androidx.core.util.Pair
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.welrinix.base.ARG_ANIMATION_FADE
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseFragment
import com.welrinix.base.IOnBackPressed
import com.welrinix.base.hideAnimated
import com.welrinix.base.isOAuth2RedirectLink
import com.welrinix.base.observe
import com.welrinix.base.setupSharedTransitionAnimations
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.base.inappupdates.InAppUpdates
import com.welrinix.base.network.LiveRequest
import com.welrinix.base.network.Request
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_ActionDoResult
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.ui.screens.cards.main.NavigationFragment
import com.welrinix.cards.ui.screens.fullscreen.FullscreenSimpleActivity
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.BranchHelper
import com.welrinix.cards.utils.encodeQR
import com.welrinix.cards.utils.positionAtCompany
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images

import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.reactivex.Observable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

import org.jetbrains.anko.dip
import org.json.JSONObject

import timber.log.Timber

/**
 * The two root destinations are handed to BaseActivity. The class registers itself as the
 * destination listener in init, so onDestinationChanged runs on every navigation.
 */
class Activity: BaseActivity(R.layout.activity_main, rootDestinationIds = arrayOf(R.id.main, R.id.navigation_in_graph)), NavController.OnDestinationChangedListener {
    /**
     * Captured in onCreateOptionsMenu so updateLoadingAppBarState can toggle item visibility. It
     * stays null until the menu has been created, and the loop is then skipped.
     */
    private var optionsMenu: Menu? = null
    private var currentTitle: String = ""
    private var titleBeforeLoading: String = ""
    /**
     * Read by updateLoadingAppBarState. When true, that method hides the home button.
     */
    private var isBlockingUI:Boolean = false
    private var isLoading:Boolean = false
    /**
     * Assigned in prepareForFullscreen, which init calls from onCreate. The myCards and
     * myCardsPage subscriptions use it afterwards.
     */
    private lateinit var fullscreenAdapter: FullscreenAdapter
    /**
     * Created in onCreate. onActivityResult and onResume both use it, so they depend on onCreate
     * having run first.
     */
    private lateinit var inAppUpdates: InAppUpdates

    /**
     * Does a pre-order depth-first search, checking v itself before its children. The runtime
     * class must equal cl exactly, so subclasses of cl do not match.
     */
    private fun findRecursive(v:View, cl:Class<*>):View?{
        if(v::class.java==cl){
            return v
        }
        if(v is ViewGroup){
            v.children.forEach {
                // forEach is inline, so this return leaves findRecursive itself and stops the
                // search at the first match.
                findRecursive(it, cl)?.let { fr->
                    return fr
                }
            }
        }
        return null
    }


    /**
     * Looked up again on every access. The cast throws if R.id.content is empty or holds a
     * fragment of another type.
     */
    override val navHostFragment: NavHostFragment get() {
        return supportFragmentManager.findFragmentById(R.id.content) as NavHostFragment
    }

    override val nav: NavController get() {
        return navHostFragment.navController
    }

    /**
     * Starts a Branch session on every start, using the launching intent's data. branchListener
     * receives the result.
     */
    override fun onStart() {
        super.onStart()

        Branch.sessionBuilder(this).withCallback(branchListener)
            .withData(intent?.data)
            .init()

        App.initiatePrimaryEngagementSequence()
    }

    /**
     * The notification handler runs here as well. Its own key in deepLinksProcessed keeps the
     * later onResume pass from navigating a second time.
     */
    override fun onNewIntent(intent: Intent?) {
        // Handles the new intent before setIntent. onResume then runs again on this.intent, and
        // deepLinkInProgress and deepLinksProcessed are what stop a repeat of the same link.
        handleDeepLinkIfAny(intent)
        handleNotificationIfAny(intent)
        super.onNewIntent(intent)
        // Replacing the intent after handling makes the parameterless calls in onResume read this
        // new intent.
        setIntent(intent)

        // Branch is re-initialised for the new intent rather than initialised from scratch.
        Branch.sessionBuilder(this)
            .withCallback(branchListener)
            .reInit()
    }

    /**
     * Stores only the first contact reached through a referrer URL, because it writes only while
     * persistentReferrerId is negative. For example, with -1 stored and a contact focus of 42, the
     * value becomes 42; a later contact of 7 leaves it at 42.
     */
    private fun testReferrerConnectionId(action: API_ActionDoResult) {
        action.focus?.let { focus->
            if(focus.type== API_ActionDoResult.ObjectTypeEnum.CONTACT.id && DataRepository.wasReferrerUrl){
                // saving the id as referrer
                if(DataRepository.persistentReferrerId<0){
                    DataRepository.persistentReferrerId = focus.id
                }
            }
        }
    }

    /**
     * Wraps the Rx chain built in handleDeepLinkAnything. initObservers observes it, and each
     * Request state it emits goes to observeOnDeepLink.
     */
    private val deepLinkHandler = LiveRequest<API_ActionDoResult>(obs)

    /**
     * Refreshes cards, events and contacts only where the action asks for them, then emits the
     * original action. An error in any refresh reaches the deep link request, whose errorAction
     * clears deepLinkInProgress.
     */
    private fun actionDoProcessor(action: API_ActionDoResult): Observable<API_ActionDoResult>{
        val myCardsObservable = if(action.needRefreshCards()) DataRepository.getMyCards(force = true) else null
        val myEventsObservable = if(action.needRefreshEvents()) DataRepository.getMyEventsObservable(force = true) else null
        val myContactsObservable = if(action.needRefreshContacts()) DataRepository.getConnectionsObservable(force = true) else null

        // Runs before the refreshes are subscribed, so the referrer id is stored even if a refresh
        // later fails.
        testReferrerConnectionId(action)

        // collecting the observables in one list and then, if any exists, chain and return once cards, events and all contacts has been fetched
        val obsList:List<Observable<out Any>> = listOfNotNull(myCardsObservable, myEventsObservable, myContactsObservable)
        // When no refresh is needed, the action is emitted at once.
        if(obsList.isEmpty())
            return Observable.just(action)

        // The refreshes run one after another in the fixed order cards, events, contacts. Each
        // flatMap subscribes to the next only after the previous one emits. For example, with
        // cards and contacts needed, the chain is cards.flatMap { contacts } and then map to the
        // action.
        var combined: Observable<out Any> = obsList[0]
        for (i in 1 until obsList.size) {
            combined = combined.flatMap {
                obsList[i]
            }
        }
        return combined.map {
            action
        }
    }

    /**
     * The default argument lets onResume process whatever intent the activity currently holds.
     */
    private fun handleDeepLinkIfAny(intent: Intent? = this.intent){
        val action = intent?.action
        val data: Uri? = intent?.data

        // Only ACTION_VIEW intents are handled; any other action is ignored.
        if(action == Intent.ACTION_VIEW){
            val url = data.toString()
            // OAuth2 redirect links carry the authorization code, which must not be logged
            Timber.w("Deep link to process: ${if (url.isOAuth2RedirectLink()) "OAuth2 redirect link" else url}")

            // The branches are tested in order. A link already processed is never restarted, even
            // an OAuth2 one. The in-progress check comes next, ahead of the OAuth2 handling.
            when{
                deepLinksProcessed.contains(url)->{
                    Timber.e("The link was processed in this session")
                }

                deepLinkInProgress == url->{
                    Timber.w("The link is already being processed")
                }

                url.isOAuth2RedirectLink()->{
                    Timber.w("OAuth2 redirect link!")
                    val parsed = Uri.parse(url)
                    val extras = Bundle()

                    // When the link has a code parameter, it is pushed to oauth2RedirectCode.
                    // Without a code nothing is emitted, but the link is still marked processed.
                    parsed.getQueryParameter("code")?.let { code->
                        DataRepository.oauth2RedirectCode.onNext(code)
                    }

                    // OAuth2 links are marked processed straight away. Other links are only added
                    // to deepLinksProcessed in observeOnDeepLink once the request succeeds; until
                    // then deepLinkInProgress stops the same link being started again, and a failed
                    // one can be handled again on a later onResume.
                    deepLinksProcessed.add(url)
                }

                else ->{
                    // Set before the request starts, so a second onResume or onNewIntent with the
                    // same URL lands in the already-being-processed branch.
                    deepLinkInProgress = url
                    handleDeepLinkAnything(url)
                }
            }
        }
    }

    /**
     * Holds both full URLs and the synthetic notification keys. It lives only as long as this
     * activity instance, so a re-created activity starts with an empty set.
     */
    private var deepLinksProcessed = hashSetOf<String>()
    /**
     * Tracks one link at a time; an empty string means no link is in progress. Starting another
     * link overwrites it.
     */
    private var deepLinkInProgress = ""

    /**
     * Receives every state of the deep link request. Loading, error and success are shown by the
     * current fragment when it is a BaseFragment, and by the activity otherwise.
     */
    private fun observeOnDeepLink(data:Request<API_ActionDoResult>){
        // Maps the focus type to navigation. A contact opens the contact screen with
        // ARG_CONNECTION_ID. An event switches to events mode and opens events with ARG_EVENT_ID.
        // A card, any other type, or a null focus does nothing.
        val navigationAction:(data:API_ActionDoResult)->Unit = { actionDoResult->
            actionDoResult.focus?.let { focus ->
                when(focus.type){
                    API_ActionDoResult.ObjectTypeEnum.CARD.id -> {
                        // no navigation for cards
                    }

                    API_ActionDoResult.ObjectTypeEnum.CONTACT.id -> {
                        navigateToContact(Bundle().also { bundle ->
                            bundle.putInt(ARG_CONNECTION_ID, focus.id)
                        })
                    }

                    API_ActionDoResult.ObjectTypeEnum.EVENT.id -> {
                        // Setting this before navigating means that, back at root,
                        // updateNavigateUpButtonState and onOptionsItemSelected treat the home
                        // button as the events entry.
                        DataRepository.isEventsMode = true
                        navigateToEvents(Bundle().also { bundle ->
                            bundle.putInt(ARG_EVENT_ID, focus.id)
                        })
                    }
                }
            }
        }

        // simple set current fragment wrapper: if it's a nav host then taking its first child fragment
        var simpleCurrentFragment: Fragment? = this.supportFragmentManager.findFragmentById(R.id.content)
        if(simpleCurrentFragment is NavHostFragment){
            // first() throws NoSuchElementException if the nav host has no child fragment yet.
            simpleCurrentFragment = simpleCurrentFragment.childFragmentManager.fragments.first()
        }

        if(simpleCurrentFragment is BaseFragment<*>){
            // On success the in-progress URL is marked processed before navigating. The `!!`
            // assumes a successful Request carries data. On error the in-progress marker is
            // cleared, so a later onResume can retry the same link.
            simpleCurrentFragment.observeOnUiState(data, {
                deepLinksProcessed.add(deepLinkInProgress)
                navigationAction(data.data!!)
            }, errorAction = { deepLinkInProgress = "" }, gracefulDoneMessage = R.string.auto_ok)
        }else{
            observeOnUiState(data, {
                deepLinksProcessed.add(deepLinkInProgress)
                navigationAction(data.data!!)
            }, errorAction = { deepLinkInProgress = "" }, gracefulDoneMessage = R.string.auto_ok)
        }


    }

    /**
     * Handles intents whose type extra is "introduce" and that carry a contact extra. The dedupe
     * key is built from the contact id, so each contact id navigates once per activity instance.
     * For example, contact 15 gives the key 'Deep link for contact id == 15', and a repeat
     * onResume finds that key and skips.
     */
    private fun handleNotificationIfAny(intent: Intent? = this.intent){
        if (intent?.getStringExtra("type").equals("introduce")) {
            if (intent?.extras?.containsKey("contact") == true) {

                // getIntExtra falls back to 0 when the extra is not an int.
                var contactId = intent?.getIntExtra("contact", 0)
                var url = "'Deep link for contact id == $contactId'"

                if(deepLinksProcessed.contains(url)){
                    Timber.w("Already processed key: $url")
                }else{
                    // The key is recorded even if navigateToContact does nothing because the
                    // current destination is neither navigation_in_graph nor contacts.
                    deepLinksProcessed.add(url)
                    Timber.w("PERFORMING ACTION on notification Intent (contactId == "+contactId+")")
                    navigateToContact(bundleOf(ARG_CONNECTION_ID to contactId))
                }
            }
        }
    }

    /**
     * Sends the link to the server action. Its result is flatMapped through actionDoProcessor, and
     * the combined chain runs on deepLinkHandler so its states reach observeOnDeepLink.
     */
    private fun handleDeepLinkAnything(link: String){
        deepLinkHandler.run(
            DataRepository
                .performActionDo(link) {}
                .flatMap {
                    actionDoProcessor(it)
                }
        )
    }

    /**
     * checkReferrerUrl returns early while the device is unregistered. Each registration event
     * therefore retries it.
     */
    private fun registerDeviceInitHandler(){
        obs += DeviceTokenManager.deviceInitSubject.subscribe {
            Timber.w("RRR: device just registered")
            checkReferrerUrl()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before the window content is set, so this runs
        // ahead of super.onCreate.
        setupAnimations()

        super.onCreate(savedInstanceState)

        // Subscribed before init and the update check, so a registration event raised during the
        // rest of onCreate is not missed.
        registerDeviceInitHandler()

        DataRepository.resetInCaseNotStoppedOnBack()
        init()
        initObservers()

        // Must be created here because onResume and onActivityResult call it.
        inAppUpdates = InAppUpdates(App.BUILD_IMMEDIATE_FORCE_UPDATE)
        inAppUpdates.checkForUpdateAvailableAndStart(this)
    }

    private fun initObservers(){
        // Bound to this activity's lifecycle, so deep link states are delivered only while the
        // activity is observed as active.
        deepLinkHandler.observe(this) {
            observeOnDeepLink(it)
        }

        // any time we get the URL saved as the referrer URL we should start its processing
        obs += DataRepository.referrerUrlSubject.subscribe {
            checkReferrerUrl()
        }
    }


    /**
     * The AutoTransition shared element transitions are what showFullscreenWithSharedElements
     * animates with.
     */
    private fun setupAnimations(){
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        window.sharedElementEnterTransition = AutoTransition()
        window.sharedElementExitTransition = AutoTransition()

        setupSharedTransitionAnimations(false)
    }

    /**
     * Logs a login skip only when the user leaves the login destination through back or up.
     */
    private fun checkLoginSkippedEvent(){
        nav.currentDestination?.let { destination->
            if(destination.id == R.id.login){
                Analytics.logEvent(Analytics.Category.Login, Analytics.Action.Login_skipped)
            }
        }
    }

    /**
     * Back is handled in this order: an open clone overlay is closed and consumes the press; then
     * the login skip is logged; at navigation_in_graph the NavigationFragment decides whether to
     * close; otherwise a current fragment implementing IOnBackPressed takes it; failing all of
     * these, the default runs.
     */
    override fun onBackPressed() {
        findViewById<View>(R.id.lay_clone_overlay).let { cloneOverlay->
            if(cloneOverlay.visibility == View.VISIBLE) {
                Analytics.setScreen(this, Analytics.Screen.Cards)
                findViewById<View>(R.id.lay_clone_overlay).hideAnimated()
                return
            }
        }

        checkLoginSkippedEvent()

        nav.currentDestination?.let {
            if(it.id == R.id.navigation_in_graph){
                val allowClose = checkBottomNavigationAllowClose()
                if(!allowClose)
                    return

                super.onBackPressed()
                return
            }
        }

        // This takes the first fragment of the activity's manager, assumed to be the nav host, and
        // then its first child, which is the visible destination fragment.
        supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.fragments?.firstOrNull()?.let {
            if(it is IOnBackPressed){
                it.onBackPressed()
                return
            }
        }

        super.onBackPressed()
    }

    /**
     * Returns true whenever the current child is missing or is not a NavigationFragment. In that
     * case back falls through to closing.
     */
    private fun checkBottomNavigationAllowClose(): Boolean {
        val fragment = supportFragmentManager.fragments.firstOrNull()
        val childFragmentManager = fragment?.childFragmentManager
        val fragments = childFragmentManager?.fragments
        val singleFragment = if(fragment != null && childFragmentManager != null && fragments != null) fragments.firstOrNull() else null

        if(singleFragment is NavigationFragment)
            return singleFragment.checkAllowClose()

        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        hideKeyboard()
        checkLoginSkippedEvent()
        return super.onSupportNavigateUp()
    }

    private fun init() {
        // The empty click listener makes the interceptor consume taps while it is visible during
        // blocking loads. It starts hidden.
        findViewById<View>(R.id.loading_clicks_interceptor).setOnClickListenerWithLogging {  }
        findViewById<View>(R.id.loading_clicks_interceptor).visible(false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only an initial icon; updateNavigateUpButtonState replaces it per destination.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_schedule)


        nav.addOnDestinationChangedListener(this)

        prepareForFullscreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to the in-app update helper before the base class sees it.
        inAppUpdates.onActivityResult(this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * At root, the home icon shows events or settings depending on isEventsMode. Below root it
     * shows a back arrow. The home button is displayed in every case.
     */
    override fun updateNavigateUpButtonState(destinationId: Int?){
        if (atRoot(destinationId)) {
            if (DataRepository.isEventsMode) {
                supportActionBar?.setHomeAsUpIndicator(R.drawable.rd_ic_menu_events)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else {
                supportActionBar?.setHomeAsUpIndicator(R.drawable.rd_ic_menu_settings)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        } else {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Below root, home is left to the default up handling. At root it opens events or settings
        // instead.
        if (!atRoot())  return super.onOptionsItemSelected(item)

        when(item?.itemId){
            android.R.id.home -> {
                if(DataRepository.isEventsMode){
                    Analytics.logEventFirebase(Analytics.FirebaseEventName.cards_events_action)
                    navigateToEvents()
                }else{
                    Analytics.logEventFirebase(Analytics.FirebaseEventName.cards_settings_action)
                    nav.navigate(R.id.action_main_to_settings)
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Navigates only from navigation_in_graph. From any other destination the call does nothing,
     * including for event deep links.
     */
    private fun navigateToEvents(args: Bundle? = null) {
        if(nav.currentDestination?.id == R.id.navigation_in_graph) {
            nav.navigate(R.id.action_main_to_events, args)
        }
    }

    /**
     * Supports starting from navigation_in_graph or from contacts, each with its own action. Other
     * destinations ignore the request.
     */
    private fun navigateToContact(args: Bundle? = null) {
        if(nav.currentDestination?.id == R.id.navigation_in_graph) {
            nav.navigate(R.id.action_main_to_contact, args)
        }
        if(nav.currentDestination?.id == R.id.contacts) {
            nav.navigate(R.id.action_contacts_to_contact, args)
        }
    }

    /**
     * Does nothing when already at destinationId. contacts is navigated to, main is reached by
     * popping one entry, and any other id is ignored.
     */
    private fun navigateConditionally(destinationId: Int) {
        if(nav.currentDestination?.id != destinationId){
            when(destinationId){
                R.id.contacts -> {
                    nav.navigate(destinationId)
                }
                R.id.main -> {
                    nav.popBackStack()
                }
            }
        }
    }

    override fun setLoadingState(titleRes:Int, blockUI: Boolean){
        // The interceptor is shown only for blocking loads, so taps pass through during
        // non-blocking loads.
        findViewById<View>(R.id.loading_clicks_interceptor).visible(blockUI)

        setAppBarProgress(getString(titleRes))
    }

    override fun releaseLoadingState(doneTitleRes:Int?, _doneAction: () -> Unit){
        findViewById<View>(R.id.loading_clicks_interceptor).visible(false)
        releaseAppBarProgress()

        // Runs after the interceptor is hidden and the app bar progress is released.
        _doneAction()
    }

    /**
     * While loading, every menu item is hidden and then shown again afterwards.
     */
    private fun updateLoadingAppBarState(){
        val loading = isLoading
        optionsMenu?.let {
            for(i in 0 until it.size()) {
                it.getItem(i).isVisible = !loading
            }
        }

        if(isBlockingUI){
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }else{
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun setTitle(titleId: Int) {
        currentTitle = getString(titleId)
        if(!isLoading){
        }
    }

    override fun setTitleString(t:String){
        currentTitle = t
        if(!isLoading){
        }
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {

        when(destination.id){
            R.id.main,
            R.id.contacts -> {
                hideToolbarButtons()
            }

            else -> {
                hideToolbarButtons()
            }
        }
    }

    private fun hideToolbarButtons(){
    }

    private fun showToolbarButtons(){
    }

    private var isActionBarOccupied = false
    private var isActionBarOccupationNeeded = false

    /**
     * Records the requested state first, then occupies or releases the action bar to match.
     */
    override fun occupyActionBar(occupy: Boolean) {
        isActionBarOccupationNeeded = occupy
        if(occupy) {
            occupyActionBarInternal(true)
        }else{
            releaseActionBar()
        }
    }

    private fun occupyActionBarInternal(occupy:Boolean){
    }

    override fun hideActionBar() {
    }

    override fun showActionBar() {
    }

    override fun releaseActionBar(){
    }

    /**
     * Declared as an object, so one listener instance serves every session and holds no reference
     * to the activity.
     */
    object branchListener : Branch.BranchReferralInitListener {
        override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
            if (error == null) {
                Timber.w("BRANCH SDK: $referringParams")

                Timber.w("=== BRANCH URL: " + BranchHelper.getUrl())
                Timber.w("=== BRANCH REFERRER: " + BranchHelper.getReferrer())

                // When Branch yields a URL, the device is registered or updated. Both subscribe
                // callbacks are empty, so results and errors are dropped.
                BranchHelper.getUrl()?.let {
                    DeviceTokenManager.registerOrUpdateDevice(App.context).subscribe({}, {})
                }
            } else {
                Timber.e("BRANCH SDK: ${error.message}")
            }
        }
    }

    private var needHideFullscreenPager = false
    /**
     * If the stored content frame size is missing or non-positive, the frame is measured after
     * delay and stored. While it is still bad, this repeats every 500 ms. For example, an
     * un-laid-out frame measures 0x0 and retries, and once it measures say 1080x1700 the card size
     * is computed.
     */
    private fun updateContentFrameSizeIfNeeded(delay:Long){
        updateCardImageSize()
        if(isBadContentFrameSize()) {
            findViewById<FrameLayout>(R.id.content_frame).postDelayed({
                Timber.d("Updating content frame size...")
                DataRepository.contentFrameSize = Point(
                    findViewById<FrameLayout>(R.id.content_frame).measuredWidth,
                    findViewById<FrameLayout>(R.id.content_frame).measuredHeight
                )

                if(isBadContentFrameSize()) {
                    updateContentFrameSizeIfNeeded(500)
                }else{
                    updateCardImageSize()
                }
            }, delay)
        }
    }

    /**
     * Bad means null, or a width or height of zero or less.
     */
    private fun isBadContentFrameSize(): Boolean {
        val contentFrameSize = DataRepository.contentFrameSize
        return contentFrameSize == null || contentFrameSize.x <= 0 || contentFrameSize.y <= 0
    }

    /**
     * Computes the card size only when it is unset or non-positive, as the screen minus 32dp in
     * width and 120dp in height. For example, 1080x1920 px at density 3 gives 984x1560. Nothing is
     * stored unless both values are positive.
     */
    private  fun updateCardImageSize() {
        if( DataRepository.cardSize == null ||
            DataRepository.cardSize?.x?:0 <= 0 ||
            DataRepository.cardSize?.y?:0 <= 0) {
            val sz = getScreenSize()
            val height = sz.y - dip(120)
            val width = sz.x - dip(32)
            if (width > 0 && height > 0)
                DataRepository.cardSize = Point(width, height)
        }
    }

    private fun getScreenSize():Point{
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /** processes the saved referrer URL once the device is registered **/
    fun checkReferrerUrl(){

        // Returns early until the device is registered; registerDeviceInitHandler calls this again
        // afterwards.
        if(!DeviceTokenManager.isDeviceRegistered()){
            Timber.w("RRR: skip check referrer: not registered yet")
            return
        }

        // The URL is cleared before handling, so it is taken at most once even if the request
        // later fails. wasReferrerUrl lets testReferrerConnectionId store the resulting contact as
        // the referrer.
        DataRepository.referrerUrl?.let { referrerUrl->
            DataRepository.referrerUrl = null

            DataRepository.wasReferrerUrl = true
            Timber.w("RRR: wasReferrerUrl = true")

            Timber.w("Handling REFERRER URL: "+referrerUrl)

            when{
                // Unlike handleDeepLinkIfAny, this path checks only the processed set, not the
                // in-progress URL or the OAuth2 form.
                deepLinksProcessed.contains(referrerUrl)-> {
                    Timber.e("The link was processed in this session")
                }

                else ->{
                    deepLinkInProgress = referrerUrl
                    handleDeepLinkAnything(referrerUrl)
                }
            }
        }
    }

    override fun onResume() {
        // Sizes are checked first. Then the current intent, the notification extras and any saved
        // referrer URL are handled, in that order, before the update check.
        updateContentFrameSizeIfNeeded(500)
        handleDeepLinkIfAny()
        handleNotificationIfAny()
        checkReferrerUrl()

        inAppUpdates.onResume(this)

        super.onResume()
    }

    private val DURATION_HIDE_SHOW_APPBAR = 400L

    private var savedAppBarHeight = 0

    fun enableContacts(enabled: Boolean) {
    }

    private fun setAppBarProgress(title:String){
    }

    private fun releaseAppBarProgress(){
    }

    private fun prepareForFullscreen(){
        // The adapter starts empty. Each myCards emission replaces its data.
        fullscreenAdapter = FullscreenAdapter(arrayOf())
        findViewById<ViewPager>(R.id.fullscreen_pager).adapter = fullscreenAdapter

        obs += DataRepository.myCards.subscribe {
            fullscreenAdapter.update(it)
        }

        obs += DataRepository.myCardsPage.subscribeBy {
            // A page index at or past the current card count is dropped rather than applied. For
            // example, with 3 cards, page 5 is ignored.
            if(it < fullscreenAdapter.count) findViewById<ViewPager>(R.id.fullscreen_pager).currentItem = it
        }
    }

    fun showFullscreenWithSharedElements(image: ImageView, name: TextView, position_at_company: TextView){

        Analytics.logEventFirebase(Analytics.FirebaseEventName.switch_to_fullscreen_card)
        // Pairs the image, position and name views with transition names taken from string
        // resources. The activity is started with the resulting options bundle.
        ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            Pair(image, getString(R.string.deprecated_tn_image)),
            Pair(position_at_company, getString(R.string.deprecated_tn_position_at_company)),
            Pair(name, getString(R.string.deprecated_tn_name))).apply {

            startActivity(Intent(this@Activity, FullscreenSimpleActivity::class.java), this.toBundle())
        }
    }

    fun showFullscreenWithoutSharedElements(image: ImageView, name: TextView, position_at_company: TextView){
        Analytics.logEventFirebase(Analytics.FirebaseEventName.switch_to_fullscreen_card)

        // Sets Fade as the window enter and exit transitions. ARG_ANIMATION_FADE tells the
        // fullscreen activity which animation mode was used.
        window.enterTransition = Fade()
        window.exitTransition = Fade()

        startActivity(
            Intent(this@Activity, FullscreenSimpleActivity::class.java)
                .putExtra(ARG_ANIMATION_FADE, true)
        )
    }

    fun showCloneDialog(cards:Array<API_Card>, action:(card: API_Card)->Unit){
        Analytics.setScreen(this@Activity, Analytics.Screen.PickCloneCard)
        findViewById<View>(R.id.lay_clone_overlay).showAnimated()
        // Returning true consumes every touch on the overlay, so views beneath it get no input
        // while it is open.
        findViewById<View>(R.id.lay_clone_overlay).setOnTouchListener { v, event -> true }

        // The pager is styled large before setData and switched to the clone style after it.
        findViewById<MyCardsPager>(R.id.clone_dialog_pager).styleLarge()
        findViewById<MyCardsPager>(R.id.clone_dialog_pager).setData(cards, this.supportFragmentManager)
        findViewById<MyCardsPager>(R.id.clone_dialog_pager).styleClone()

        findViewById<Button>(R.id.clone_dialog_button).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.pick_clone_select_action)
            findViewById<View>(R.id.lay_clone_overlay).hideAnimated()
            // The `!!` throws if the pager has no current card.
            action(findViewById<MyCardsPager>(R.id.clone_dialog_pager).currentItem()!!)
        }
        findViewById<Button>(R.id.clone_dialog_custom_close).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.pick_clone_cancel_action)
            // Closing goes through onBackPressed, which sees the visible overlay, hides it and
            // resets the analytics screen.
            onBackPressed()
        }
    }

    /**
     * Builds one FullscreenFragment per card. getItemPosition returns POSITION_NONE, so every page
     * is rebuilt on notifyDataSetChanged and update shows the new cards. getCard throws on an
     * out-of-range index.
     */
    inner class FullscreenAdapter(var data:Array<API_Card>): FragmentStatePagerAdapter(this@Activity.supportFragmentManager) {
        override fun getItem(pos: Int): FullscreenFragment {
            return FullscreenFragment(data[pos])
        }

        override fun getCount(): Int {
            return data.size
        }

        fun getCard(idx:Int) = data[idx]

        fun update(data:Array<API_Card>){
            this.data = data
            notifyDataSetChanged()
        }

        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * The no-argument constructor is what the fragment manager uses to re-create the page.
     * requireArguments throws if the page was built without the card constructor.
     */
    class FullscreenFragment(): Fragment() {

        // The card travels in the arguments, so the fragment manager can re-create the page.
        constructor(card: API_Card) : this() { arguments = bundleOf("data" to App.gson.toJson(card)) }

        /**
         * Parsed from the JSON argument once per instance, the first time it is read.
         */
        val card: API_Card by lazy { App.gson.fromJson(requireArguments().getString("data"), API_Card::class.java) }

        lateinit var root: View
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_vcard_fullscreen, container, false).also {
                root = it
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            view.findViewById<TextView>(R.id.name).text = card.name()
            view.findViewById<TextView>(R.id.position_at_company).text = positionAtCompany(card.title, card.companyName)
            // The placeholder background stays behind the image that Glide loads center-cropped.
            view.findViewById<ImageView>(R.id.image).setBackgroundResource(R.drawable.img_placeholder)
            GlideApp.with(this).load(Images.getUrl(card.image)).centerCrop().into(view.findViewById<ImageView>(R.id.image))
            // The QR code encodes the card's vcard text, passed to encodeQR with 1024 and opaque
            // black.
            view.findViewById<ImageView>(R.id.qr_code).setImageBitmap(encodeQR(card.vcard(), 1024, 0xFF000000.toInt()))

            view.findViewById<View>(R.id.clickable_area).setOnClickListenerWithLogging {
                // Tapping the page does not close it here; it emits true on closeFullscreenAction.
                DataRepository.closeFullscreenAction.onNext(true)
            }
        }
    }
}
