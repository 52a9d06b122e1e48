/*
 * Room converter that stores an Int array as comma-separated text and reads it back; null passes
 * through both ways.
 */
package com.welrinix.cards.data.room

import androidx.room.TypeConverter

class IntArrayConverter {
    @TypeConverter
    fun toString(intArray: Array<Int>?): String? {
        return intArray?.joinToString(prefix = "", postfix = "", separator = ",", limit = -1, truncated = "")
    }

    @TypeConverter
    fun fromString(array: String?): Array<Int>? {
        // For example, [1, 2, 3] becomes "1,2,3". An empty array is stored as "", whose single
        // empty piece is filtered out, so it reads back as an empty array.
        return array?.split(",")
            ?.filter { it.isNotEmpty() }
            ?.map { it.toInt() }
            ?.toTypedArray()
    }
}
