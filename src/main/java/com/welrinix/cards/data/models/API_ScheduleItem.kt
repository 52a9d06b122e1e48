/*
 * Holds one schedule entry and formats its time span. hasTimePeriod tells whether timePeriod has
 * what it needs, and timePeriod takes startDateTime over startTime, adds the hour and minute
 * fields of duration, and joins both ends into one range string.
 */
package com.welrinix.cards.data.models

import com.welrinix.cards.utils.hoursMinsPmAm
import com.welrinix.cards.utils.parseDate
import com.welrinix.cards.utils.parseTime
import org.threeten.bp.LocalTime

data class API_ScheduleItem(
    var id: Int = 0,
    var type: Int = PresentationType.REGULAR.ordinal, //PresentationType
    var startTime: String? = null,
    var duration: String?  = null,
    var location: String? = null,
    var presentation: API_Presentation? = null,
    var rateStartTime: String? = null,
    var rateEndTime: String? = null,
    var startDateTime : String? = null,
    var checkedIn : Boolean = false,
    var ratingScale : Int = 5, // defaults to a rating scale of 5
    var skipCheckIn :Boolean = false ,
    ) {

    enum class PresentationType {
        REGULAR,
        BREAK_TIME,
        EXHIBITOR,
        SPONSOR
    }

    fun hasTimePeriod(): Boolean {
        return ((startDateTime != null  || startTime != null) && duration != null)
    }

    fun timePeriod(): String {
        // startDateTime takes precedence over startTime
        val startingTime: LocalTime? = if (startDateTime != null)
            parseDate(startDateTime!!).toLocalTime()
        else
            startTime?.let { parseTime(it) }

        assert(startingTime != null)
        assert(duration != null)

        val minsDuration = parseTime(duration!!)
        // LocalTime arithmetic wraps past midnight, so a 23:00 start with a duration parsed to
        // 2:00 ends at 01:00, not on the next day.
        val endingTime = startingTime?.plusHours(minsDuration.hour.toLong())?.plusMinutes(minsDuration.minute.toLong())

        return startingTime!!.hoursMinsPmAm() + " - " + endingTime?.hoursMinsPmAm()
    }
}
