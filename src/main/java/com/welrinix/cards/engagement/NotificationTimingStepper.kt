/*
 * Returns the offset at an index, or null past either end.
 */
package com.welrinix.cards.engagement

class NotificationTimingStepper(private val timeSlots: List<Long>) {

  fun timeSlotByNumber(number: Int): Long? {
    return timeSlots.getOrNull(number)
  }
}
