/*
 * Onboarding screen that offers two ways to create a first card: scanning it with the camera or
 * entering it by hand. Each button logs an analytics event before acting. Only the manual path
 * also records the before_first_card timing and then navigates straight to the add/edit screen.
 * Scanning first asks for the camera permission through RxPermissions. If permission is granted,
 * it navigates to the scan screen and marks the card as the user's own. If it is refused, it shows
 * an alert that cannot be cancelled.
 */
package com.welrinix.cards.ui.screens.cards.onboarding.create_first_card

import android.Manifest
import android.widget.Button
import com.welrinix.base.ARG_ACTION_SCAN_MY_CARD
import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.rxkotlin.plusAssign
import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf

class Fragment :
        BaseFragment<ViewModel>(
                R.layout.fragment_create_first_card,
                R.string.deprecated_title_empty,
                viewModelClass = ViewModel::class.java,
                screenName = Analytics.Screen.CreateYourFirstCard) {

    override fun initViews() {
    }

    override fun initActions() {
        // The !! throws if this runs while the fragment has no view.
        val view = getView()!!
        view.findViewById<Button>(R.id.button_scan).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.create_first_card_scan_action)
            checkScanPermissions()
        }
        view.findViewById<Button>(R.id.button_add_manually).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.create_first_card_make_action)
            Analytics.yieldTimingFirebase(Analytics.FirebaseEventName.before_first_card)
            nav.navigate(
                    R.id.action_create_first_card_to_addedit)
        }
    }

    /**
     * Logs the close event before the screen closes.
     */
    override fun closeAsNavigateUp() {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.create_first_card_close_action)
        close()
    }

    private fun checkScanPermissions() {
        // The permission subscription is kept in obs with the fragment's other subscriptions.
        obs += RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe { granted ->
                    if (granted) {
                        nav.navigate(
                                R.id.action_create_first_card_to_scan,
                                bundleOf(ARG_ACTION_SCAN_MY_CARD to true))
                    } else {
                        requireActivity().alert {
                            setMessageResource(R.string.deprecated_message_need_camera_permission)
                            positiveButton(R.string.auto_ok) { }
                            // The alert can only be dismissed with OK, and the user stays on this
                            // screen without navigating.
                            setCancelable(false)
                        }.show()
                    }
                }
    }

    override fun onResume() {
        activity.occupyActionBar(true)
        activity.releaseLoadingState()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
