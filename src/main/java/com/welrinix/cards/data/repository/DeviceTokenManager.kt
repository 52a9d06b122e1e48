/*
 * Keeps the token that identifies this install to the server, storing it through DataRepository
 * rather than in a field of its own. registerOrUpdateDevice chooses the path: with no token it
 * registers and stores the token that comes back, otherwise it returns the stored token at once.
 * On that second path it also reports the device in the background if the app version has not been
 * sent yet. Calling migrateFromXamarin first means a token found there takes the update path
 * instead of a new registration.
 */
package com.welrinix.cards.data.repository

import android.content.Context
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

object DeviceTokenManager {

    //PUBLIC PROPERTIES

    val deviceInitSubject: PublishSubject<Boolean> = PublishSubject.create()

    var deviceToken: String?
        get() = DataRepository.deviceToken
        set(value) {
            DataRepository.deviceToken = value
        }

    /**
     * Registered means only that a token is stored locally; the server is not asked.
     */
    fun isDeviceRegistered(): Boolean {
        return deviceToken != null
    }

    // Reuses the device token stored by the old Xamarin app, if there is one
    fun migrateFromXamarin(context: Context) {

        val commonPreferences =
            context.getSharedPreferences(OLD_XAMARIN_APP_PREFS, Context.MODE_PRIVATE)

        val token = commonPreferences.getString(OLD_XAMARIN_DEVICE_TOKEN, null)
        // A missing key leaves any current token as it is rather than clearing it.
        if(token!=null){
            deviceToken = token
        }
    }

    fun registerOrUpdateDevice(context: Context): Single<String?>{

        return if(!isDeviceRegistered()){
            registerDevice(context)
        }else{
            updateDevice(context)
        }
    }

    private fun registerDevice(context: Context): Single<String?> {

        return DataRepository.registerDevice(context)
            .doOnSuccess {
                deviceToken = it
                deviceInitSubject.onNext(true)
                DataRepository.setAppVersionSent()
            }
    }

    private fun updateDevice(context: Context): Single<String?>{
        // The returned Single does not wait for this call, and the flag is set only on completion,
        // so a send that does not complete is tried again on the next call.
        if(!DataRepository.appVersionSent){
            DataRepository.updateDevice(context)
                .doOnComplete {
                    DataRepository.setAppVersionSent()
                }
                .subscribe({}, {})
        }

        return Single.just(deviceToken)
    }

    fun clear() {
        deviceToken = null
    }

    //PRIVATE

    private const val OLD_XAMARIN_APP_PREFS = "CommonPreferences"
    private const val OLD_XAMARIN_DEVICE_TOKEN = "app_token"
}
