/*
 * Names the two notification schedules; workers pass them by name through work input.
 */
package com.welrinix.cards.engagement

enum class EngagementSequence {
  PRIMARY,
  SECONDARY
}
