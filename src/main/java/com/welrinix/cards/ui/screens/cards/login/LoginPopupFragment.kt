/*
 * Shows the login popup and starts a sign-in by one of five routes. The Facebook, Google and
 * LinkedIn buttons log an analytics event, store the login type in DataRepository and hand the
 * fragment to the view model to run the provider login. The email and phone buttons log and store
 * the same way but only invoke the callbacks passed to the constructor. Activity results go to the
 * view model, and its loading stream feeds observeOnLoading, which updates the screen as the login
 * moves through its states.
 */
package com.welrinix.cards.ui.screens.cards.login

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import java.util.concurrent.TimeUnit

/**
 * Both callbacks default to empty lambdas, so unless the host supplies them, tapping email or
 * phone only logs the event and records the login type.
 */
class LoginPopupFragment( val clickSMS: (() -> Unit) = {}, val clickEmail: (() -> Unit) = {} ) :
    BaseFragment<ViewModel>(
        R.layout.fragment_login_popup,
        R.string.deprecated_title_empty,
        viewModelClass = ViewModel::class.java,
        screenName = Analytics.Screen.Login
    ) {

    private enum class LoginMode {
        MODE_LOGIN,
        MODE_CREATE_ACCOUNT
    }

    override fun initObservers() {
        // Every Request<Boolean> the view model posts on loading goes to observeOnLoading, with
        // this fragment passed as the observer's owner.
        viewModel.loading.observe(this, ::observeOnLoading)
    }

    override fun initViews() {
        // Tells the view model that the views exist.
        viewModel.viewReady()
    }

    override fun initActions() {
        // The login type is stored before the provider call, and the fragment itself is passed so
        // the view model has a fragment to start the provider flow from.
        requireView().findViewById<ImageView>(R.id.login_facebook).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.login_social_action, bundleOf("social_network_type" to "Facebook"))
            DataRepository.setLoginType("Facebook")
            viewModel.loginFacebook(this)
        }
        requireView().findViewById<ImageView>(R.id.login_google).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.login_social_action, bundleOf("social_network_type" to "Google"))
            DataRepository.setLoginType("Google")
            viewModel.loginGoogle(this)
        }
        requireView().findViewById<ImageView>(R.id.login_linkedin).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.login_social_action, bundleOf("social_network_type" to "LinkedIn"))
            DataRepository.setLoginType("LinkedIn")
            viewModel.loginLinkedin(this)
        }
        // Email and phone don't log in here; control goes back to the host through the constructor
        // callbacks.
        requireView().findViewById<Button>(R.id.login_email).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.login_email_action)
            DataRepository.setLoginType("Email")
            clickEmail.invoke()
        }
        requireView().findViewById<Button>(R.id.login_sms).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.login_phone_action)
            DataRepository.setLoginType("Phone")
            clickSMS.invoke()
        }
        requireView().findViewById<TextView>(R.id.link_privacy_policy).setOnClickListenerWithLogging {
            App.openPrivacyPolicy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view model gets the result first, together with the host activity and this fragment,
        // and the base class handles it after that.
        viewModel.onActivityResult(activity, this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Navigating up from this popup just closes it.
    override fun closeAsNavigateUp() {
        close()
    }

    /**
     * On success this frees the action bar, navigates up and shows the login toast; on error it schedules
     * the idle reset below.
     */
    fun observeOnLoading(request: Request<Boolean>) {
        // The base class decides which branch runs for each request state. The timer subscription
        // made in the error branch is added to obsTimer through rxkotlin's plusAssign, so
        // disposing obsTimer cancels an idle reset that hasn't run yet.
        observeOnUiState(request,
            doneAction = {
                activity.occupyActionBar(false)
                activity.releaseActionBar()
                nav.navigateUp()
            },

            errorAction = {
                // reset the state to idle shortly after a failed login
                obsTimer += Observable
                    .timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // Feeding an IDLE request back through this same handler 500 ms after
                        // an error returns the UI state to idle. The timer is observed on the main
                        // thread because that handler touches views.
                        observeOnLoading(Request(RequestState.IDLE))
                    }
            },

            gracefulDoneMessage = R.string.deprecated_toast_login_successfull)
    }

}
