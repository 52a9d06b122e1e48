/*
 * Serves as a base for fragments: constructor arguments pick the layout, title, options menu, view
 * model class and analytics screen, and the lifecycle overrides apply them. onCreate gets the view
 * model, scoped either to this fragment or to the host BaseActivity. onCreateView wraps the layout
 * in a FrameLayout that can be kept and reused, and onViewCreated calls initObservers, initViews
 * and initActions, in that order, for subclasses to fill in. observeOnUiState turns a Request
 * state into host activity calls for loading, release, an error alert or a shared overlay.
 * Subscriptions in obsTimer are cleared on every pause, and those in obs on destroy.
 */
package com.welrinix.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.VAL_SHOW_DEFERRED_UI
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.logAction
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.alert
import org.jetbrains.anko.connectivityManager
import org.jetbrains.anko.setTextResource
import timber.log.Timber

/**
 * viewModel is assigned only when viewModelClass is non-null; reading it otherwise throws
 * UninitializedPropertyAccessException.
 */
abstract class BaseFragment<VM : ViewModel>(
    @LayoutRes val layoutId: Int,
    @StringRes val titleId: Int? = null,
    @MenuRes val menuId: Int? = null,
    val viewModelClass: Class<VM>? = null,
    val separateViewModelsFromActivity: Boolean = false,
    val screenName : Analytics.Screen = Analytics.Screen.UNDEFINED,
    val saveAndRestoreView: Boolean = false // if true, the same inflated layout will be used again for the life of the fragment
) :
    Fragment() {


    /**
     * Cleared only in onDestroy, so these subscriptions outlive view recreation and pause/resume
     * cycles.
     */
    val obs = CompositeDisposable()
    /**
     * Cleared in onPause, so a subscription added once, for example in onViewCreated, does not
     * come back after the fragment resumes.
     */
    val obsTimer = CompositeDisposable()

    /**
     * Throws when the fragment is not attached, since super.getActivity() is then null, and also
     * when the host does not extend BaseActivity.
     */
    val activity get() = super.getActivity() as BaseActivity
    /**
     * Gives null when the fragment is detached; a host that is not a BaseActivity still throws
     * ClassCastException.
     */
    val activityNullable get() = super.getActivity()?.let{ it as BaseActivity }

    /**
     * Resolved through activity on every read, so it carries the same attach requirement.
     */
    val nav get() = activity.nav
    /**
     * Stays null until onCreateOptionsMenu runs, which is requested only when menuId is non-null.
     */
    var menu: Menu? = null
    var customTag: String? = null
    lateinit var viewModel: VM

    private var rootView: FrameLayout? = null
    /**
     * close() runs whatever setCloseAction stored last, while closeAsNavigateUp always navigates
     * up.
     */
    private var closeAction: () -> Unit = { nav.navigateUp() }
    /**
     * Looked up once in the activity's view tree by prepareDeferredOverlay and reused; it belongs
     * to the activity, not to this fragment's layout.
     */
    private var deferredOverlay: View?  = null

    fun setCloseAction(closeAction: () -> Unit) {
        this.closeAction = closeAction
    }

    open fun close() {
        closeAction()
    }

    open fun closeAsNavigateUp(){ nav.navigateUp() }

    /**
     * Subclasses may override either this overload, to receive the saved state, or the no-argument
     * one; by default this forwards to the latter.
     */
    open fun initViews(savedInstanceState: Bundle?) {
        initViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(menuId != null)
        // Runs in onCreate so viewModel is ready before any view callback.
        injectViewModel()
    }

    private fun injectViewModel() {
            if (viewModelClass != null) {
                // With the flag false (the default), fragments of one activity that ask for the
                // same class share one instance; with true, each fragment gets its own instance,
                // cleared with the fragment.
                if(separateViewModelsFromActivity) {
                    viewModel = ViewModelProviders.of(this).get(viewModelClass)
                } else {
                    viewModel =
                        ViewModelProviders.of(activity).get(viewModelClass)
                }
            }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuse the previously inflated root view when requested; otherwise wrap a freshly inflated layout in a FrameLayout
        return if (saveAndRestoreView && rootView != null){
                (rootView!!.parent as? ViewGroup)?.removeView(rootView)
                rootView
        }
        else FrameLayout(context).also{
            // attachToRoot is false, so the container supplies layout params but the layout is
            // added to the FrameLayout instead.
            it.addView(inflater.inflate(layoutId, container, false))
            rootView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Components (views, observers, listeners, view interaction) should be initialized here
        initObservers()
        initViews(savedInstanceState)
        initActions()
    }

    open fun initObservers(){}
    open fun initViews(){}
    open fun initActions(){}

    private var screenNameOverride : Analytics.Screen? = null
    /**
     * The override lasts for the rest of the fragment's life, replacing screenName now and on
     * every later onResume.
     */
    fun setScreenNameSpecial(name: Analytics.Screen){
        screenNameOverride = name
        Analytics.setScreen(activity, name)
    }


    override fun onResume() {
        // Set on each resume, so returning to this fragment puts its title back over the one the
        // previous screen set.
        if (titleId != null) activity.setTitle(titleId)

        // Live on-the-fly update of the back button
        activity.updateNavigateUpButtonState()

        super.onResume()
        logAction()

        Analytics.setScreen(activity, screenNameOverride ?: screenName)
    }

    override fun onPause() {
        super.onPause()
        logAction()
        obsTimer.clear()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so subscriptions stop before the rest of the teardown.
        obs.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The reference is kept so that code can change menu items after creation.
        this.menu = menu
        if (menuId != null) inflater.inflate(menuId, menu) else super.onCreateOptionsMenu(menu, inflater)
    }



    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation?{
        // Only these three navigation animations get the z-order handling; for any other nextAnim,
        // returning null leaves the default transition in place.
        val animationIDs = arrayOf(
            R.anim.nav_enter_v2,
            R.anim.nav_enter_v3,
            R.anim.nav_pop_exit_v2)
        return if (nextAnim in animationIDs) AnimationUtils.loadAnimation(context, nextAnim).apply {
            setAnimationListener(object: Animation.AnimationListener {
                var startZ: Float = 0f
                override fun onAnimationStart(animation: Animation) {
                    view?.run{
                        startZ = ViewCompat.getTranslationZ(this)
                        // Raising translationZ to 1 draws the fragment view above sibling views
                        // with lower z while it animates.
                        ViewCompat.setTranslationZ(this, 1f)
                    }
                }
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    view?.run{
                        // The z saved at start is restored 100 ms after the end, not at once.
                        // startZ lives in this listener, so each animation restores its own value.
                        postDelayed({ ViewCompat.setTranslationZ(this, startZ) }, 100L)
                    }
                }
            })
        } else null
    }


    private fun logLifecycle(){
    }


    /** ############ **/
    /** INTERACTIVE **/
    /** ############ **/

    /* If the given [request] is either in an [RequestState.IN_PROGRESS] state(STT) (e.g. when the user has just pushed a button to
    * initiate the request), then a progress bar will appear, whose [customLoadingTitle] can be changed (as per string id).
    * If [blockUI] the user input / IO will be disabled
    * */

    /* [customLoadingTitle] is not used in combination with the deferred UI
    * */
    fun <T> observeOnUiState(request: Request<T>,
                             doneAction: () -> Unit = {},
                             errorAction: () -> Unit = {},
                             gracefulDoneMessage: Int? = null,
                             customErrorMessage: Int? = null,
                             customLoadingTitle : Int = R.string.deprecated_loading,
                             // when we do not want to block the user interaction with text message input fields, we must deactivate this
                             blockUI : Boolean = true,
                             showErrorDialog: Boolean = true // allows to handle the errors silently and pass these to a redirect action ([errorAction])
    ) {

        // Gives false when there is no active network.
        fun isConnected(): Boolean {
            val cm = App.context.connectivityManager
            val info = cm.activeNetworkInfo
            return info?.isConnected ?: false
        }

        fun setLoading() {
            activity.hideKeyboard()
            activity.setLoadingState(customLoadingTitle, blockUI)
        }

        fun releaseLoading(customDoneMessageTitle: Int? = null, doneAction: () -> Unit = {} ){
            activity.releaseLoadingState(customDoneMessageTitle, doneAction)
            // Calls visible(false) on the overlay only when VAL_SHOW_DEFERRED_UI is false and the
            // overlay has already been prepared.
            if (!VAL_SHOW_DEFERRED_UI) deferredOverlay?.visible(false)
        }

        fun onError(error: String?) {
            // A null error is only logged; neither the alert nor errorAction runs.
            if (error == null) {
                Timber.e("NULL error (??)")
                return
            } else Timber.e("ERROR: $error")
            var effectiveError: String = error
            // Message priority: customErrorMessage beats the connection-failure text, which beats
            // the raw error. For example, when offline with customErrorMessage set, the custom
            // string is shown.
            if (!isConnected()) { // adjust message if the error arises from a connection failure
                effectiveError = getString(R.string.auto_connectionFailedAppError)
            }
            customErrorMessage?.let{effectiveError = getString(it)}

            // With showErrorDialog false, errorAction runs at once; otherwise it runs when the
            // alert is confirmed with OK or cancelled.
            if (!showErrorDialog){
                errorAction()
            } else {
                requireActivity().alert {
                    titleResource = R.string.auto_errorTitle
                    message = effectiveError
                    onCancelled { errorAction() }
                    positiveButton(R.string.auto_ok) { errorAction() }
                }.show()
            }
        }


        fun showDeferredLongWaiting() {
            // Looks up the overlay on first use, so the getters below return non-null only after
            // this call and when the activity has that view.
            prepareDeferredOverlay()
            getDeferred_progress()?.visible(true)
            getDeferred_label_long_waiting()?.setTextResource(R.string.deprecated_label_long_waiting)
            getDeferred_label_error()?.visible(false)
            getDeferred_button_ok()?.visible(false)
        }


        // Each call handles only the request's current state, so the method must be called again
        // on every state change to keep the UI in step. ERROR releases the loading state before
        // the error is shown.
        when (request.state) {
            RequestState.IDLE -> releaseLoading()
            RequestState.IN_PROGRESS -> setLoading()
            RequestState.DONE -> releaseLoading(gracefulDoneMessage, doneAction)
            RequestState.ERROR -> {
                releaseLoading()
                onError(request.error)
            }
            RequestState.DEFERRED_LONG_WAITING -> showDeferredLongWaiting()
            RequestState.DEFERRED_COMPLETELY -> releaseLoading()
        }
    }

    /**
     * Each getter returns null until prepareDeferredOverlay has found the overlay, or when the id
     * is missing from it.
     */
    fun getDeferred_progress() = deferredOverlay?.findViewById<ProgressBar>(R.id.deferred_progress)
    fun getDeferred_label_long_waiting() = deferredOverlay?.findViewById<TextView>(R.id.deferred_label_long_waiting)
    fun getDeferred_label_error() = deferredOverlay?.findViewById<TextView>(R.id.deferred_label_error)
    fun getDeferred_button_ok() = deferredOverlay?.findViewById<Button>(R.id.deferred_button_ok)


    private fun prepareDeferredOverlay(){
        // Lookup and click interception happen only once; every later call only runs showAnimated.
        if (deferredOverlay == null){
            deferredOverlay = activity.findViewById(R.id.deferredOverlay)
            deferredOverlay?.visible(false)
            // intercepts clicks while the overlay is shown
            deferredOverlay?.setOnClickListenerWithLogging { }
        }
        deferredOverlay?.showAnimated()
    }

}
