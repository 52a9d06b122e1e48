/*
 * Runs when a scheduled engagement slot fires. It reads the slot number and sequence name from the
 * work input, fails if either is missing, and passes them to App.onEngagementTimeSlot.
 */
package com.welrinix.cards.engagement

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welrinix.cards.App
import com.welrinix.cards.data.repository.DataRepository

class EngagementNotificationWorker(context: Context, workerParams: WorkerParameters):
  Worker(context, workerParams) {

  override fun doWork(): Result {
    val number = inputData.getInt(TAG_NOTIFICATION_NUMBER, -1)
    if (number == -1) {
      return Result.failure()
    }

    val sequenceStr = inputData.getString(TAG_ENGAGEMENT_SEQUENCE) ?: return Result.failure()
    // A pending shift is consumed once: this slot's number becomes the offset that
    // firingDelayByNumber subtracts.
    if (DataRepository.shouldShiftNotifications) {
      DataRepository.shouldShiftNotifications = false
      DataRepository.accumulatedNotificationShift = number
    }
    App.onEngagementTimeSlot(number, EngagementSequence.valueOf(sequenceStr))
    return Result.success()
  }
}
