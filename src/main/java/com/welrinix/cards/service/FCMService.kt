/*
 * Turns incoming Firebase messages that carry a notification payload into local notifications.
 * onMessageReceived logs the message fields, then passes the title, the body and the data "id" to
 * formNotification. That method first makes sure the notification channel exists. It then builds a
 * PendingIntent that opens the cards Activity with the contact id and type "introduce", and posts
 * the notification under an id taken from DataRepository.
 */
package com.welrinix.cards.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.Activity
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class FCMService : FirebaseMessagingService() {

    private val CHANNEL_ID = "CHANNEL_1"

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages have no notification part and are skipped, so nothing is shown for
        // them.
        message.notification?.let {

            Timber.w("FCM received: TITLE: ${it.title} BODY: ${it.body} LINK: ${it.link}")
            Timber.w("FCM: collapseKey: ${message.collapseKey}")
            Timber.w("FCM: data: ${message.data}")

            for (entry in message.data) {
                Timber.w("FCM: data KEY: ${entry.key} VALUE: ${entry.value}")
            }
            Timber.w("FCM: from: ${message.from}")
            Timber.w("FCM: messageId: ${message.messageId}")
            Timber.w("FCM: messageType: ${message.messageType}")
            Timber.w("FCM: to: ${message.to}")

            Timber.w("FCM: NOTIFICATION BODY: ${message.notification?.body}")
            Timber.w("FCM: NOTIFICATION bodyLocalizationArgs: ${message.notification?.bodyLocalizationArgs}")


            // A missing "id" gives a null contact; a non-numeric one makes toInt throw
            // NumberFormatException before any notification is built.
            formNotification(it.title, it.body, message.data["id"]?.toInt())

        }

        super.onMessageReceived(message)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; creating one again with the same id adds no
        // duplicate, so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channel = NotificationChannel(CHANNEL_ID, "RAPID", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "RAPID"

            notificationManager.createNotificationChannel(channel)
        }
    }

    fun formNotification(title: String?, body: String?, contactId: Int?) {
        createNotificationChannel()

        val intent = Intent(this, Activity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        intent.putExtra("contact", contactId)
        intent.putExtra("type", "introduce")

        // Using the contact id as request code keeps one PendingIntent per contact, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same contact; a null
        // contact uses code 0.
        val pIntent = PendingIntent.getActivity(this, contactId ?: 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build()

        notificationManager.notify(-DataRepository.getNextNegativeId(), notification)
    }
}
