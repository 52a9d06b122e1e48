/*
 * Checks Google Play for a newer app build and runs its in-app update flow, immediate or flexible
 * per the constructor flag. checkForUpdateAvailableAndStart registers an install-state listener
 * before launching the flow. When a flexible download reaches DOWNLOADED, the listener unregisters
 * itself and calls completeUpdate. The host activity must forward onActivityResult, where a non-OK
 * result drops the listener, and onResume, which completes a download that finished in the
 * background or relaunches an immediate flow already in progress. Every step logs through Timber
 * with an "IAU:" prefix.
 */
package com.welrinix.base.inappupdates

import android.app.Activity
import android.content.Intent

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.welrinix.cards.App

import timber.log.Timber

class InAppUpdates(private val immediate: Boolean = false) {
    private val manager: AppUpdateManager = AppUpdateManagerFactory.create(App.context)
    private val updateType = if (immediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE

    fun checkForUpdateAvailableAndStart(activity: Activity) {
        manager.appUpdateInfo.addOnSuccessListener { info ->
            log("info: availablVersionCode:" + info.availableVersionCode() + " availability:" + info.updateAvailability() + " status:" + info.installStatus() + " isUpdateTypeAllowed:" + info.isUpdateTypeAllowed(
                    updateType
            ))
            // Starts only when Play reports an update and allows the chosen type; otherwise the
            // check ends after logging.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(
                            updateType
                    )
            ) {
                // Registered before the flow starts so no install-state change is missed.
                startListener()

                manager.startUpdateFlowForResult(
                        info, updateType, activity,
                        IN_APP_UPDATE_REQUEST_CODE
                )
            }
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored; any result other than RESULT_OK counts as a
        // failed or cancelled flow.
        if (requestCode == IN_APP_UPDATE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Timber.e("Update flow failed! Result code: $resultCode")
            stopListener()
            if (App.BUILD_IMMEDIATE_FORCE_UPDATE) activity.finish()
        }
    }

    private var listener: InstallStateUpdatedListener? = null
    private fun startListener() {
        //the listener should be defined before installing an update
        log("startListener")
        // Unregisters a listener from an earlier check first, so repeated calls never leave two
        // registered.
        listener?.let { manager.unregisterListener(it) }
        listener = InstallStateUpdatedListener { state -> updateStateChanged(state) }
        manager.registerListener(listener!!)
    }

    private fun stopListener() {
        //as the download completed it should be unregistered
        log("stopListener")
        listener?.let { manager.unregisterListener(it) }
        listener = null
    }

    private fun updateStateChanged(state: InstallState) {
        log("updateStateChanged - status:" + state.installStatus() + " error:" + state.installErrorCode())
        // Only DOWNLOADED is acted on; other statuses are just logged.
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> {
                stopListener()
                showPopupForUpdateReady()
            }
        }
    }

    private fun showPopupForUpdateReady() {
        log("showPopupForUpdateReady")
        // Asks Play to install the downloaded update, which restarts the app.
        manager.completeUpdate()
    }

    fun onResume(activity: Activity) {
        log("onResume")
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                //the update is downloaded, complete it
                showPopupForUpdateReady()
            }
            // Applies only in immediate mode; a flexible instance never relaunches the flow here.
            if (immediate && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                //resume an immediate update that is already in progress
                manager.startUpdateFlowForResult(
                        info, AppUpdateType.IMMEDIATE, activity,
                        IN_APP_UPDATE_REQUEST_CODE
                )
            }
        }
    }

    fun log(s: String) {
        Timber.w("IAU: $s")
    }

    companion object {
        var IN_APP_UPDATE_REQUEST_CODE = 8330
            private set
    }
}
