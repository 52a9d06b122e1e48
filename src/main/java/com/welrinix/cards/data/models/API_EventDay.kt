package com.welrinix.cards.data.models

import com.welrinix.cards.data.room.BaseConverter

/**
 * date is an ISO date-time; startTime and duration are "HH:mm:ss".
 */
data class API_EventDay(
    var date: String? = null,
    var startTime: String? = null,
    var startDateTime: String? = null,
    var duration: String? = null,
    var title: String? = null,
    var schedule: Array<API_ScheduleItem> = emptyArray()
) {

    class Converter : BaseConverter<Array<API_EventDay>>(Array<API_EventDay>::class.java)
}
