/*
 * Hosts the bottom navigation and sets it up with the child fragment manager and a
 * camera-permission check for the scan action. A logged-out user is sent to onboarding once, both
 * at start and whenever login state changes. Opening the scan screen requires the camera
 * permission. Subscriptions are collected in obs, and the navigation view is disposed on destroy.
 */
package com.welrinix.cards.ui.screens.cards.main

import android.Manifest

import com.welrinix.base.BaseFragment
import com.welrinix.base.BaseViewModel
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign

import kotlinx.android.synthetic.main.fragment_navigation.*

import org.jetbrains.anko.alert

class NavigationFragment :
    BaseFragment<BaseViewModel>(R.layout.fragment_navigation) {

    override fun initViews() {
        navigation.setup(childFragmentManager, ::checkScanPermissions)

        // Observed on the main thread because the handler navigates.
        obs += DataRepository.loginStateChangedSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isLoggedIn ->
                navigateToOnboarding(isLoggedIn)
            }
        // Also checks the current state right away, in case no login change is emitted.
        navigateToOnboarding(DataRepository.isLoggedIn())
    }

    private fun navigateToOnboarding(isLoggedIn: Boolean) {
        // The shared flag is set before navigating, so repeated emissions or calls open onboarding
        // at most once.
        if (!isLoggedIn && !DataRepository.hasNavigatedToOnboarding) {
            DataRepository.hasNavigatedToOnboarding = true
            nav.navigate(R.id.onboarding)
        }
    }

    /**
     * Returns the result of navigation.close() unchanged.
     */
    fun checkAllowClose(): Boolean {
        return navigation.close()
    }

    private fun checkScanPermissions() {
        // If the camera permission is granted, the scan screen opens; if it is refused, a
        // non-cancelable alert explains why it is needed.
        obs += RxPermissions(this)
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {
                    nav.navigate(R.id.action_navigation_to_scan)
                } else {
                    requireActivity().alert {
                        messageResource = R.string.deprecated_message_need_camera_permission
                        positiveButton(R.string.auto_ok) {
                        }
                        isCancelable = false
                    }.show()
                }
            }
    }

    override fun onDestroy() {
        // Uses ?. because the synthetic view lookup can return null once the view is gone;
        // disposal happens before super.onDestroy.
        navigation?.dispose()

        super.onDestroy()
    }
}
