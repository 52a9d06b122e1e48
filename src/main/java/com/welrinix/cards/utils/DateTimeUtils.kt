package com.welrinix.cards.utils

import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Adds d's hour, minute and second to this date. d's date part and milliseconds are ignored. Both
 * are read in the default time zone.
 */
fun Date.addTime(d: Date): Date {
    
    // Calendar.add carries overflow into the day: 23:00 plus 02:30:00 gives 01:30 on the next day.
    val calendar = Calendar.getInstance()
    val calTime = Calendar.getInstance()

    calendar.time = this
    calTime.time = d

    // add hours, mins & seconds separately
    arrayOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).forEach { index ->
        calendar.add(index, calTime.get(index))
    }

    return calendar.time
}
/**
 * String to LocalTime
 */
fun parseTime(s: String?) = LocalTime.parse(s)

/**
 * ISO date-time string to LocalDateTime
 */
fun parseDate(s: String?) = LocalDateTime.parse(s, DateTimeFormatter.ISO_DATE_TIME)

/**
 * LocalDateTime.month to short String
 */
fun LocalDateTime.monthShort(): String = month.getDisplayName(TextStyle.SHORT, Locale.US)

/**
 * LocalDateTime.weekDay to short String
 */
fun LocalDateTime.weekDayShort(): String = dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)

/**
 * LocalDateTime.month to full String
 */
fun LocalDateTime.monthFull(): String = month.getDisplayName(TextStyle.FULL, Locale.US)

/**
 * Formats time as h:mm PM/AM
 */
fun LocalTime.hoursMinsPmAm(): String = format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
