/*
 * Takes a broadcast carrying a "referrer" string extra, URL-decodes it, keeps only the text after
 * the last '=', and publishes the result through DataRepository.
 */
package com.welrinix.cards.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welrinix.cards.data.repository.DataRepository
import java.net.URLDecoder
import timber.log.Timber

class ReferrerReceiver : BroadcastReceiver() {

    private val KEY_EXTRA = "referrer"

    override fun onReceive(context: Context?, data: Intent?) {
        data ?: return

        if (data.hasExtra(KEY_EXTRA)) {

            val referrer = data.getStringExtra(KEY_EXTRA) ?: return
            val decodedReferrer = try {
                URLDecoder.decode(referrer, "UTF-8")
            } catch (e: IllegalArgumentException) {
                Timber.w(e, "malformed referrer.")
                return
            }
            // The greedy match removes everything up to and including the last '=', so
            // "src=a&url=site.io" becomes "site.io"; text without any '=' passes through
            // unchanged.
            val url = decodedReferrer.replace(Regex(".+="), "")

            DataRepository.referrerUrl = url
            DataRepository.referrerUrlSubject.onNext(url)

            Timber.w("=== REFERRER URL: $url")

        }
        else {
            Timber.w("no needed extra.")
        }
    }
}
