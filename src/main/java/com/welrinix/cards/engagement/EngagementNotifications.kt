/*
 * Looks up the notification for a slot number in a list of (title, optional text) string
 * resources; numbers past the list yield null.
 */
package com.welrinix.cards.engagement

import android.content.Context

class EngagementNotifications(private val engagementNotifications: List<Pair<Int, Int?>>) {

  fun getNotification(context: Context, number: Int): EngagementNotification? {
    val notification = engagementNotifications.getOrNull(number) ?: return null
    val text = notification.second?.let {
      context.getString(it)
    }
    val title = context.getString(notification.first)
    return EngagementNotification(title, text)
  }
}
