/*
 * Stores a Date as its epoch milliseconds (a Long) and rebuilds an equal Date from that value.
 */
package com.welrinix.cards.data.room

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {

    @TypeConverter
    fun toLong(date: Date): Long {
        return date.time
    }

    @TypeConverter
    fun fromLong(millis: Long): Date {
        return Date(millis)
    }
}
