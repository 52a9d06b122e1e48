/*
 * Drives two self-extending chains of engagement notifications through WorkManager. Starting a
 * sequence enqueues slot 0 at most once, guarded by a flag in DataRepository. When a slot fires,
 * onTimeSlotArrived enqueues the following slot before showing the current one, so each slot
 * schedules its successor. Delays come from a stepper of cumulative minute offsets, turned into
 * gaps between neighbouring slots, and the chain ends when no offset remains. The texts depend on
 * the sequence and, for the primary one, on whether a card has been created.
 */
package com.welrinix.cards.engagement

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.Activity
import org.jetbrains.anko.notificationManager
import java.util.concurrent.TimeUnit

class EngagementStateMachine {

  /**
   * Cumulative offsets in minutes from the sequence start; firingDelayByNumber turns them into
   * gaps between neighbours.
   */
  private val timingStepperPrimary = NotificationTimingStepper(listOf(
    ENGAGEMENT_SLOT_1,
    ENGAGEMENT_SLOT_2,
    ENGAGEMENT_SLOT_3,
    ENGAGEMENT_SLOT_4,
    ENGAGEMENT_SLOT_5,
    ENGAGEMENT_SLOT_6,
    ENGAGEMENT_SLOT_7,
    ENGAGEMENT_SLOT_8
  ))

  private val timingStepperSecondary = NotificationTimingStepper(listOf(
    ENGAGEMENT_SLOT_SECONDARY
  ))

  private val notificationsPrimaryCreatedCard = EngagementNotifications(listOf(
    R.string.notification_09 to R.string.notification_09_text,
    R.string.notification_02 to null,
    R.string.notification_03 to null,
    R.string.notification_04 to null,
    R.string.notification_06 to null,
    R.string.notification_05 to null,
    R.string.notification_07 to R.string.notification_07_text,
    R.string.notification_08 to R.string.notification_08_text
  ))

  /**
   * Six entries: slot numbers 6 and above find no text here, so getNotification returns null and
   * nothing is shown.
   */
  private val notificationsPrimaryNoCard = EngagementNotifications(listOf(
    R.string.notification_01 to R.string.notification_01_text,
    R.string.notification_04 to null,
    R.string.notification_02 to null,
    R.string.notification_07 to R.string.notification_07_text,
    R.string.notification_08 to R.string.notification_08_text,
    R.string.notification_06 to null
  ))

  private val notificationsSecondary = EngagementNotifications(listOf(
    R.string.notification_04 to null
  ))

  /**
   * Sets isEngagementPrimaryInitiated before enqueueing, so later calls return early; with no
   * recorded shift, slot 0 fires after the first offset, 60 minutes.
   */
  fun tryInitiatingPrimarySequence() {
    if (DataRepository.isEngagementPrimaryInitiated) {
      return
    }
    DataRepository.isEngagementPrimaryInitiated = true
    scheduleWork(0,
      EngagementSequence.PRIMARY,
      firingDelayByNumber(timingStepperPrimary, 0))
  }

  /**
   * Same pattern with its own flag; the shift offset is shared with the primary sequence.
   */
  fun tryInitiatingSecondarySequence() {
    if (DataRepository.isEngagementSecondaryInitiated) {
      return
    }
    DataRepository.isEngagementSecondaryInitiated = true
    scheduleWork(0,
      EngagementSequence.SECONDARY,
      firingDelayByNumber(timingStepperSecondary, 0))
  }

  /**
   * Scheduling comes first, so the chain continues even if building the notification throws.
   */
  fun onTimeSlotArrived(context: Context, notificationNumber: Int, engagementSequence: EngagementSequence) {
    scheduleNextEvent(notificationNumber, engagementSequence)
    showAppropriateNotification(context, engagementSequence, notificationNumber)
  }

  private fun scheduleNextEvent(notificationNumber: Int, engagementSequence: EngagementSequence) {
    val timingStepper: NotificationTimingStepper = when (engagementSequence) {
      EngagementSequence.PRIMARY -> timingStepperPrimary
      EngagementSequence.SECONDARY -> timingStepperSecondary
    }
    // Work input carries the raw next number; the shift is subtracted only inside
    // firingDelayByNumber.
    val nextNotificationNumber = notificationNumber + 1
    scheduleWork(nextNotificationNumber,
      engagementSequence,
      firingDelayByNumber(timingStepper, nextNotificationNumber))
  }

  /**
   * Returns the gap between consecutive cumulative offsets after subtracting the recorded shift.
   * With shift 0 on the primary stepper, number 2 gives 2880 − 1440 = 1440 minutes, and number 0
   * gives 60 − 0 = 60. Number 8 finds no offset, so the result is null and the chain stops. A
   * negative index also yields null.
   */
  private fun firingDelayByNumber(stepper: NotificationTimingStepper, notificationNumber: Int): Long? {
    val index = notificationNumber - DataRepository.accumulatedNotificationShift
    val delay1 = if (index == 0) 0L else stepper.timeSlotByNumber(index-1)
    val delay2 = stepper.timeSlotByNumber(index)
    return if (delay1 != null && delay2 != null) {
      delay2 - delay1
    } else {
      null
    }
  }

  /**
   * hasCreatedCard is read when the slot fires, so the same number can draw from either primary
   * list.
   */
  private fun showAppropriateNotification(context: Context, engagementSequence: EngagementSequence, notificationNumber: Int) {
    val notifications: EngagementNotifications = when (engagementSequence) {
      EngagementSequence.PRIMARY -> if (DataRepository.hasCreatedCard) {
        notificationsPrimaryCreatedCard
      } else {
        notificationsPrimaryNoCard
      }
      EngagementSequence.SECONDARY -> notificationsSecondary
    }
    notifications.getNotification(context, notificationNumber)?.apply {
      showNotification(context, title, text)
    }
  }

  /**
   * A null delay means the stepper ran out, so nothing is enqueued and the sequence ends; the
   * delay is in minutes.
   */
  private fun scheduleWork(notificationNumber: Int, engagementSequence: EngagementSequence, firingDelay: Long?) {
    if (firingDelay == null) {
      return
    }
    val data = Data.Builder()
      .putInt(TAG_NOTIFICATION_NUMBER, notificationNumber)
      .putString(TAG_ENGAGEMENT_SEQUENCE, engagementSequence.toString())
      .build()

    val work = OneTimeWorkRequest.Builder(EngagementNotificationWorker::class.java)
      .setInitialDelay(firingDelay, TimeUnit.MINUTES)
      .setInputData(data)
      .addTag(TAG_ENGAGEMENT_WORK)
      .build()

    WorkManager.getInstance().enqueue(work)
  }

  private fun createNotificationChannel(context: Context) {
    if (context.notificationManager.getNotificationChannel(CHANNEL_ENGAGEMENT) != null) {
      return
    }
    val channelName = context.getString(R.string.notification_engagement_title)
    val channelDescription = context.getString(R.string.notification_engagement_description)
    val channelPriority = NotificationManager.IMPORTANCE_DEFAULT
    val channel = NotificationChannel(CHANNEL_ENGAGEMENT, channelName, channelPriority).apply {
      description = channelDescription
    }
    context.notificationManager.createNotificationChannel(channel)
  }

  private fun showNotification(context: Context, title: String, text: String?) {
    // From Android O, a notification needs a channel to exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel(context)
    }

    val intent = Intent(context, Activity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }

    val intentPending: PendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
    var builder = NotificationCompat.Builder(context, CHANNEL_ENGAGEMENT)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setContentIntent(intentPending)
      .setAutoCancel(true)
      .setColor(ContextCompat.getColor(context, R.color.RD_accent))

    // With text, it becomes both the body and the expanded text; without it, the title doubles as
    // the expanded text.
    if (text != null) {
      builder.apply {
        setStyle(NotificationCompat.BigTextStyle().bigText(text))
        setContentText(text)
      }
    } else {
      builder.apply {
        setStyle(NotificationCompat.BigTextStyle().bigText(title))
      }
    }

    with(context.notificationManager) {
      // The id is the negation of DataRepository.getNextNegativeId(); a fresh value per call keeps
      // earlier notifications from being replaced.
      notify(-DataRepository.getNextNegativeId(), builder.build())
    }
  }
}
