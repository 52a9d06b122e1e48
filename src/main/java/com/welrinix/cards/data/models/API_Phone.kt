package com.welrinix.cards.data.models

import android.telephony.PhoneNumberUtils
import com.google.gson.Gson
import java.util.Locale

class API_Phone(
    var type: String? = null,
    var number: String? = null
) {

    /**
     * The number formatted for the device's country; the raw number when it cannot be formatted.
     */
    val numberFormatted: String
        get() = number?.let { PhoneNumberUtils.formatNumber(it, Locale.getDefault().country) } ?: number ?: ""

    /**
     * Phones are stored as one JSON text column, which is never NULL: a missing array is read as
     * an empty one.
     */
    class Converter {

        fun toString(phones: Array<API_Phone>?): String? {
            return Gson().toJson(phones ?: emptyArray<API_Phone>())
        }

        fun fromString(string: String?): Array<API_Phone> {
            return Gson().fromJson(string, Array<API_Phone>::class.java) ?: emptyArray()
        }
    }
}
