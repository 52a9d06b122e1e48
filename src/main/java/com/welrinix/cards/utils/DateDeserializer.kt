/*
 * Parses a JSON string into a Date, trying a pattern with milliseconds first and falling back to
 * one without them.
 */
package com.welrinix.cards.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date?> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Date? {
        val date = json.asString
        val withMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
        val withoutMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

        // The patterns carry no zone, so times are read as GMT.
        withMillis.timeZone = TimeZone.getTimeZone("GMT")
        withoutMillis.timeZone = TimeZone.getTimeZone("GMT")

        // Example: "2020-01-02T03:04:05" has no ".SSS" part, so the first parse throws and the
        // second succeeds; if both fail, the second ParseException escapes.
        return try {
            withMillis.parse(date)
        } catch (e: ParseException) {
            withoutMillis.parse(date)
        }
    }
}
