package com.welrinix.base

import android.app.ProgressDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.ui.views.ToggleView
import com.welrinix.cards.utils.logAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import org.jetbrains.anko.alert
import org.jetbrains.anko.connectivityManager
import org.jetbrains.anko.inputMethodManager
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Subclasses pass the layout that onCreate inflates and the destination ids that atRoot treats as
 * roots. With the default empty array, atRoot is always false, so onSupportNavigateUp always hands
 * up to a primary BaseFragment when there is one.
 */
abstract class BaseActivity(val layoutId: Int, val rootDestinationIds: Array<Int> = arrayOf()) : AppCompatActivity() {
    /**
     * This is set only through setupKeyEventListener. While it is null, dispatchKeyEvent passes
     * events on without calling anything.
     */
    private var keyEventListener: ((Int) -> Unit)? = null
    /**
     * This holds the loading dialog from observeOnUiState. Each new state cancels it and sets it
     * to null before anything else is shown, so this path leaves at most one open.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * It is built on first use and reused for every graceful done message, so each use overwrites
     * its message, cancelable flag and drawable.
     */
    private val doneDialog by lazy { ProgressDialog(this) }
    /**
     * This is cleared only in onDestroy, so subscriptions added here outlive pause and resume.
     */
    val obs: CompositeDisposable = CompositeDisposable()
    val obsTimer: CompositeDisposable = CompositeDisposable()

    /**
     * Setting a new action replaces the old one, so only the most recently set action runs on each
     * onEnterAnimationComplete.
     */
    private var onEnterAnimationCompleteAction: () -> Unit = {}
    /**
     * It starts as true, so until the first onResume the activity counts as hidden, and a finished
     * done timer would skip doneAction.
     */
    private  var isHidden: Boolean = true
        private set(value) {field = value}

    abstract val nav: NavController

    abstract val navHostFragment: NavHostFragment

    abstract fun showActionBar()

    abstract fun hideActionBar()

    open fun releaseActionBar() {}

    abstract fun occupyActionBar(occupy: Boolean)

    abstract fun updateNavigateUpButtonState(id: Int? = null)

    open fun setTitleString(title: String) {}

    open fun setToolbarTextOption(text: String, clickListener: View.OnClickListener) {}

    open fun setupWithToolbarToggle(): ToggleView? {
        return null
    }

    override fun onEnterAnimationComplete() {
        onEnterAnimationCompleteAction()
        super.onEnterAnimationComplete()
    }

    fun setOnEnterAnimationComplete(action: () -> Unit) {
        this.onEnterAnimationCompleteAction = action
    }

    fun isHidden(): Boolean{
        return isHidden
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (keyEventListener != null) {
            // The listener gets every key event, down and up alike, so one press reaches it twice.
            // The event still goes to super, so the listener cannot consume it.
            event?.keyCode?.let { keyCode ->
                keyEventListener?.invoke(keyCode)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    open fun setupKeyEventListener(listener: (Int) -> Unit) {
        keyEventListener = listener
    }

    fun setLeftAppBarIcon(iconRes: Int) {
        supportActionBar?.setHomeAsUpIndicator(iconRes)
    }

    fun keepScreenOn(keep: Boolean) {
        if (keep) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onResume() {
        // From here on, a done timer that completes may run its doneAction.
        isHidden = false
        super.onResume()
        logAction("ha")
    }

    override fun onPause() {
        super.onPause()
        isHidden = true
        logAction("ho")
        // Only the delayed done-dialog timers are dropped here, and the dialog that their end
        // would hide is hidden now. Subscriptions in obs live until onDestroy.
        obsTimer.clear()
        doneDialog.hide()
    }

    // Away from the root, up is the current screen's closeAsNavigateUp (by default it navigates up).
    override fun onSupportNavigateUp(): Boolean {
        val screen = navHostFragment.childFragmentManager.primaryNavigationFragment as? BaseFragment<*>
        // With no primary BaseFragment, or at a root destination, the NavController's own up
        // handling gives the result.
        if (screen == null || atRoot()) return nav.navigateUp()
        screen.closeAsNavigateUp()
        return true
    }

    override fun onBackPressed() {
        logAction()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The soft input mode is set before setContentView: the keyboard starts hidden and the
        // window resizes. setKeyboardModePan switches to showing the keyboard and panning, and
        // only onCreate sets this mode again.
        resetKeyboardMode()
        setContentView(layoutId)
        styleIt()
    }

    override fun onDestroy() {
        // clear disposes every subscription in obs but leaves the container usable, so later
        // additions are not disposed on arrival.
        obs.clear()
        super.onDestroy()
    }

    fun fullScreen(set: Boolean) {
        if (set) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            // This replaces the whole flag set, so any other system UI flags set elsewhere are
            // dropped too.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    // Without an id, the current navigation destination is checked.
    fun atRoot(id: Int? = null): Boolean {
        // The Elvis operator binds tighter than ==, so each root id is compared with the given id
        // or else the current destination's id. For example, with roots [5, 9]: atRoot(9) is true,
        // and atRoot() is false when the current destination is 7 or when there is none.
        val atRoot = rootDestinationIds.filter { rid ->
            rid == id ?: nav.currentDestination?.id
        }
                .size > 0
        return atRoot
    }

    fun setKeyboardModePan(){
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    private fun resetKeyboardMode() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun hideNavigateUp() {
        setLeftAppBarIcon(R.drawable.ic_action_rd_ic_retry2)
    }

    fun hideKeyboard() {
        // When no view has focus, the token of a newly created View is used instead.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken
                ?: View(this).windowToken, 0)
    }

    /**
     * This hook and releaseLoadingState do nothing here, and subclasses override them.
     */
    open fun setLoadingState(@StringRes titleRes: Int, blockUI: Boolean = true) {}

    open fun releaseLoadingState(@StringRes doneTitleRes: Int? = null, doneAction: () -> Unit = {}) {}

    /**
     * It reads request.state once, so each state change needs a new call. The only dialog state
     * kept between calls is progressDialog, doneDialog and obsTimer.
     */
    fun <T : Any> observeOnUiState(request: Request<T>, doneAction: () -> Unit = {},
                                   errorAction: () -> Unit = {},
                                   gracefulDoneMessage: Int? = null,
                                   customErrorMessage: Int? = null) {
        // Connectivity is checked only when an error is shown, through the application context.
        val isConnected = {
            val networkInfo = App.context
                    .connectivityManager
                    .activeNetworkInfo
            networkInfo?.isConnected ?: false
        }

        // The dialog is set to null after it is cancelled, so a repeated reset does nothing.
        val resetProgressDialog: () -> Unit = {
            if (progressDialog != null) {
                progressDialog?.cancel()
                progressDialog = null
            }
        }

        val hideProgressDialog = {
            resetProgressDialog()
        }

        // The keyboard is hidden and any earlier dialog is cancelled first. The new dialog cannot
        // be cancelled, so the user cannot dismiss it while the request runs.
        val showProgressDialog = {
            hideKeyboard()
            resetProgressDialog()
            progressDialog = ProgressDialog(this)
            progressDialog?.setCancelable(false)
            progressDialog?.setMessage(getString(R.string.deprecated_title_loading))
            progressDialog?.show()
        }

        // The message is chosen in this order of precedence: customErrorMessage, then the
        // connection-failed text when offline, then the request's own error. A null error is only
        // logged: no alert is shown and errorAction does not run.
        val showError: (String?) -> Unit = { error: String? ->
            if (error == null) {
                Timber.e("NULL error (??)")
            } else {
                Timber.e("ERROR: $error")
                var newError = error
                if (!isConnected()) {
                    newError = getString(R.string.auto_connectionFailedAppError)
                }

                if (customErrorMessage != null) {
                    newError = getString(customErrorMessage)
                }

                alert {
                    titleResource = R.string.auto_errorTitle
                    message = newError!!

                    // Both cancelling the alert and pressing OK run errorAction, so it runs on
                    // either path.
                    onCancelled {
                        errorAction()
                    }

                    positiveButton(R.string.auto_ok) {
                        errorAction()
                    }
                }
                        .show()
            }
        }

        // States not listed here fall to the empty branch and leave every dialog as it is.
        when (request.state) {
            RequestState.IDLE -> hideProgressDialog()
            RequestState.IN_PROGRESS -> showProgressDialog()
            RequestState.ERROR -> {
                hideProgressDialog()
                showError(request.error)
            }
            RequestState.DONE -> {
                // With a done message, the loading dialog gives way to doneDialog, which shows the
                // message with a fixed drawable in place of the spinner. doneAction is delayed
                // until the timer below fires.
                if (gracefulDoneMessage != null) {
                    val message = getString(gracefulDoneMessage)
                    doneDialog.setCancelable(false)
                    doneDialog.setMessage(message)
                    hideProgressDialog()
                    doneDialog.setIndeterminateDrawable(resources.getDrawable(R.drawable.outline_done_24_dark))
                    doneDialog.show()
                    // The done dialog stays up for 1500 ms. onPause clears obsTimer, which cancels
                    // a pending timer and hides the dialog, so doneAction is then never run.
                    obsTimer += Observable.timer(1500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                doneDialog.hide()
                                // doneAction runs only while the activity is resumed.
                                if (!isHidden){
                                    doneAction()
                                }
                            }, { e ->
                                Timber.e(e)
                            })
                } else {
                    // Without a done message, the loading dialog closes and doneAction runs at
                    // once.
                    hideProgressDialog()
                    doneAction()
                }
            }
            else -> {}
        }
    }

    fun setStatusBarBlack() {
        setStatusBarColor(android.R.color.black)
    }

    fun setStatusBarWhite() {
        setStatusBarColor(R.color.RD_white)
    }

    private fun setStatusBarColor(colorResource: Int) {
        val window: Window = window
        // The status bar color takes effect only when the window draws system bar backgrounds and
        // translucent status is cleared, so both flags are set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, colorResource)
    }

    /**
     * This does nothing. It is called last in onCreate, after the content view is set.
     */
    private fun styleIt() {}
}
