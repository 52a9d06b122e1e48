/*
 * Keys for worker input, the tag on engagement work, and the notification channel id.
 */
package com.welrinix.cards.engagement

internal const val TAG_NOTIFICATION_NUMBER = "NOTIFICATION_NUMBER"

internal const val TAG_ENGAGEMENT_SEQUENCE = "ENGAGEMENT_SEQUENCE"

internal const val TAG_ENGAGEMENT_WORK = "ENGAGEMENT_WORK"

internal const val CHANNEL_ENGAGEMENT = "ENGAGEMENT"
