package com.welrinix.cards.utils.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.welrinix.cards.data.repository.DataRepository
import timber.log.Timber

/**
 * Receives the SMS that the SMS Retriever (started on the enter-code screen) matched to this app,
 * takes the confirmation code out of its text and passes it on through
 * DataRepository.smsCodeReceived, where the enter-code screen fills it in.
 */
class SmsCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status
        if (status?.statusCode != CommonStatusCodes.SUCCESS) {
            Timber.w("SMS retriever: ${status?.statusCode}")
            return
        }
        val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        // the code is the first run of digits, as the server writes it in the message
        Regex("\\d{4,}").find(message)?.let { DataRepository.smsCodeReceived.onNext(it.value) }
    }
}
