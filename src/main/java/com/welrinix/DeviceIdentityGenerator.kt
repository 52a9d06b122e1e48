/*
 * Builds an API_Device describing this install from Build fields, package info, locale and network
 * country. getDeviceIdentity is the only public entry point. It adds a JSON blob of register data
 * from prepareRegisterData and a brand suffix cut from the package name.
 */
package com.welrinix

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.welrinix.cards.data.models.API_Device
import com.welrinix.cards.utils.BranchHelper
import org.jetbrains.anko.telephonyManager

class DeviceIdentityGenerator {

    /**
     * Serializes display and hardware build strings, plus invite and branch values, into one JSON
     * object string.
     */
    private fun prepareRegisterData(gson: Gson, persistentReferrerUrl: String?): String {
        val baseDeviceInfo = mutableMapOf(
                "display" to Build.DISPLAY,
                "hardware" to Build.HARDWARE
        )
        val inviteUrl = persistentReferrerUrl ?: ""
        // A null referrer becomes empty and is dropped; a non-empty one is kept only when it
        // contains this host text.
        if (inviteUrl.isNotEmpty() && inviteUrl.contains("cardshare.example"))
            baseDeviceInfo["invite"] = inviteUrl

        // let is not null-guarded here, so both branch keys are always put, whatever the helper
        // returns.
        BranchHelper.getUrl().let {
            baseDeviceInfo["branchUrl"] = it
        }
        BranchHelper.getReferrer().let {
            baseDeviceInfo["branchReferrer"] = it
        }

        return gson.toJson(baseDeviceInfo)

    }

    private fun getBrand(context: Context): String? {
        // Keeps the characters after the first 22. A 25-character package name yields its last 3
        // characters. A name of 22 or fewer characters yields null.
        val brand = context.packageName.takeIf {
            it.length > 22
        }?.substring(22)

        return brand?.takeIf {
            it.isNotEmpty()
        }
    }

    fun getDeviceIdentity(context: Context, gson: Gson, persistentReferrerUrl: String?): API_Device {
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        val deviceOS = "Android ${Build.VERSION.RELEASE}"
        val deviceOSVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        @Suppress("DEPRECATION")
        val language = "${context.resources.configuration.locale.language}-${context.telephonyManager.networkCountryIso.toLowerCase()}"

        var registerData = prepareRegisterData(gson, persistentReferrerUrl)

        return API_Device(
                0,
                null,
                deviceModel,
                deviceOS,
                deviceOSVersion,
                language,
                registerData,
                null,
                null,
                0,
                getBrand(context)
        )
    }

}
