/*
 * Login and create-account screen: it sends the user's sign-in choice to the view model and reacts
 * to what the view model emits. initViews picks the mode from the ARG_ACTION_CREATE_ACCOUNT
 * argument and shows the matching group of views. initActions sends a provider name to
 * tryLoggingIn for each button. The observers then handle the loading state, a finished login, the
 * privacy-policy prompt and routing to the value-entry screen. Activity results go to the view
 * model before the base class sees them.
 */
package com.welrinix.cards.ui.screens.cards.login

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.welrinix.base.ARG_ACTION_CREATE_ACCOUNT
import com.welrinix.base.ARG_LOGIN_VIA_EMAIL
import com.welrinix.base.ARG_LOGIN_VIA_SMS
import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.ui.views.dialogs.PrivacyPolicyDialogFragment
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_login,
    R.string.deprecated_title_empty,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.Login
) {

    override fun initObservers() {
        viewModel.loggedInAction.observe(this, ::observeOnLoggedInAction)
        viewModel.loading.observe(this, ::observeOnLoading)
        viewModel.askedForPrivacyPolicyAction.observe(this, ::onAskedForPrivacyPolicy)
        viewModel.navigateAction.observe(this, ::onNavigate)
    }

    override fun initViews() {
        viewModel.viewReady()
        // Login mode is the default, and create-account mode is used only when the argument is
        // present and set to true.
        var mode = LoginMode.MODE_LOGIN
        if(arguments?.containsKey(ARG_ACTION_CREATE_ACCOUNT) == true && arguments?.getBoolean(
                ARG_ACTION_CREATE_ACCOUNT) == true
        ) {
            setScreenNameSpecial(Analytics.Screen.CreateAccount)
            mode = LoginMode.MODE_CREATE_ACCOUNT
        }
        setupWithMode(mode)
    }

    /**
     * Shown only in the create-account flow. Confirming logs the event and opens first-card
     * creation. Cancelling only logs the event, and the alert closes so the user stays on this
     * screen.
     */
    private fun showSkipDialog() {
        requireActivity().alert {
            this.setMessageResource(R.string.auto_skipCreateAccountTitle)
            this.positiveButton(R.string.auto_skipCreateAccountAction) {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.skip_login_confirm)

                nav.navigate(R.id.action_login_to_create_first_card)
            }
            this.negativeButton(R.string.auto_createNowAction) {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.skip_login_cancel)

            }
        }.show()
    }

    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_skip_login).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.login_skipped)
            // A missing argument makes getBoolean return false, so without it the skip button goes
            // straight to the main navigation with no confirmation.
            if (arguments?.getBoolean(ARG_ACTION_CREATE_ACCOUNT) == true) showSkipDialog() else
            nav.navigate(R.id.action_onboarding_to_navigation)
        }

        requireView().findViewById<ImageView>(R.id.login_facebook).setOnClickListenerWithLogging {
            // The provider string is the only thing that tells the view model which login flow to
            // start; "Email" and "Phone" are the same strings that onNavigate matches.
            viewModel.tryLoggingIn(this, "Facebook")
        }

        requireView().findViewById<ImageView>(R.id.login_google).setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Google")
        }

        requireView().findViewById<ImageView>(R.id.login_linkedin).setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "LinkedIn")
        }

        requireView().findViewById<Button>(R.id.login_email).setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Email")
        }

        requireView().findViewById<Button>(R.id.login_sms).setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Phone")
        }

        requireView().findViewById<TextView>(R.id.link_privacy_policy).setOnClickListenerWithLogging {
            App.openPrivacyPolicy()
        }
    }

    /**
     * Shows exactly one of the two view groups; the privacy-policy link belongs to the login
     * group, so it is hidden while creating an account.
     */
    private fun setupWithMode(mode: LoginMode){
        val loginModeViews = listOf(
            requireView().findViewById<ImageView>(R.id.mode_login_icon),
            requireView().findViewById<TextView>(R.id.link_privacy_policy),
            requireView().findViewById<TextView>(R.id.mode_login_label)
        )
        val createModeViews = listOf(
            requireView().findViewById<ImageView>(R.id.mode_create_image),
            requireView().findViewById<TextView>(R.id.mode_create_label)
        )

        when(mode) {
            LoginMode.MODE_LOGIN -> {
                createModeViews.forEach { it.visible(false) }
                loginModeViews.forEach { it.visible(true) }
            }
            LoginMode.MODE_CREATE_ACCOUNT -> {
                // Only create-account mode claims the action bar; the done path in
                // observeOnLoading gives it back.
                activity.occupyActionBar(true)
                loginModeViews.forEach { it.visible(false) }
                createModeViews.forEach { it.visible(true) }

                requireView().findViewById<LinearLayout>(R.id.root_lay).layoutParams.height =
                    ViewGroup.LayoutParams.MATCH_PARENT
                // The layout params are changed in place, which does not start a layout pass, so
                // requestLayout is needed for the new MATCH_PARENT height to take effect.
                requireView().findViewById<LinearLayout>(R.id.root_lay).requestLayout()
            }
        }
    }

    /**
     * Chosen once in initViews from the fragment arguments and passed to setupWithMode.
     */
    enum class LoginMode {
        MODE_LOGIN,
        MODE_CREATE_ACCOUNT
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view model sees the result before the base class does.
        viewModel.onActivityResult(activity, this, requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun observeOnLoggedInAction(loggedIn: Boolean) {
        if (loggedIn) {
            // Passing false pops back to navigation_in_graph but keeps that destination on the
            // stack.
            nav.popBackStack(R.id.navigation_in_graph, false)
        }
    }

    private fun proceedToAddEdit() {
        nav.navigate(R.id.action_login_to_create_first_card)
    }


    override fun closeAsNavigateUp() {
        close()
    }

    private fun observeOnLoading(request: Request<Boolean>) {
        // When done, data set to true goes on to create a first card. False releases the action
        // bar and pops back to main.
        observeOnUiState(
            request,
            doneAction = {
                if (request.data!!) {
                    proceedToAddEdit()
                } else {
                    activity.occupyActionBar(false)
                    activity.releaseActionBar()
                    nav.popBackStack(R.id.main, false)
                }
            },
            errorAction = {
                val disposable = Observable.timer(
                    500,
                    TimeUnit.MILLISECONDS
                ).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    observeOnLoading(Request(RequestState.IDLE))
                }

                obsTimer += (disposable)
            },
            gracefulDoneMessage = R.string.deprecated_toast_login_successfull
        )
    }

    private fun onAskedForPrivacyPolicy(actuallyCalled: Boolean) {
        // False emissions are ignored, so only a real request opens the dialog.
        if (!actuallyCalled) return

        val ft = parentFragmentManager.beginTransaction()
        val dialog = PrivacyPolicyDialogFragment()
        // The target fragment and REQUEST code let the dialog send its result back to this
        // fragment.
        dialog.setTargetFragment(this, PrivacyPolicyDialogFragment.REQUEST)
        dialog.show(ft, "privacy_policy")
    }

    private fun onNavigate(where: String?) {
        // Only "Phone" and "Email" navigate, each with its own flag in the bundle; any other
        // value, including null, does nothing.
        when (where) {
            "Phone" -> {
                nav.navigate(
                    R.id.action_login_to_login_enter_value,
                    bundleOf(ARG_LOGIN_VIA_SMS to true)
                )
            }
            "Email" -> {
                nav.navigate(
                    R.id.action_login_to_login_enter_value,
                    bundleOf(ARG_LOGIN_VIA_EMAIL to true)
                )
            }
        }
    }
}
