/*
 * Generic Room type converter: it serializes a T to a JSON string with Gson, writing null fields
 * explicitly, and parses the string back using the class token.
 */
package com.welrinix.cards.data.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

open class BaseConverter<T>(val clazz: Class<T>) {

    val gson: Gson = GsonBuilder().serializeNulls().create()

    init {
        gson.serializeNulls()
    }

    @TypeConverter
    fun toString(data: T): String = gson.toJson(data)

    @TypeConverter
    fun fromString(string: String): T = gson.fromJson(string, clazz)
}
