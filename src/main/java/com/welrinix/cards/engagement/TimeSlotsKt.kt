/*
 * Cumulative minute offsets from a sequence start: 1 hour, then days 1, 2, 3, 5, 7, 14 and 21; the
 * secondary sequence reuses the one-hour slot.
 */
package com.welrinix.cards.engagement

const val MINUTES_PER_HOUR = 60L

const val HOURS_PER_DAY = 24L

const val ENGAGEMENT_SLOT_1 = MINUTES_PER_HOUR * 1

/**
 * 24 × 1 × 60 = 1440 minutes.
 */
const val ENGAGEMENT_SLOT_2 = HOURS_PER_DAY * 1 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_3 = HOURS_PER_DAY * 2 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_4 = HOURS_PER_DAY * 3 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_5 = HOURS_PER_DAY * 5 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_6 = HOURS_PER_DAY * 7 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_7 = HOURS_PER_DAY * 14 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_8 = HOURS_PER_DAY * 21 * MINUTES_PER_HOUR

const val ENGAGEMENT_SLOT_SECONDARY = ENGAGEMENT_SLOT_1
