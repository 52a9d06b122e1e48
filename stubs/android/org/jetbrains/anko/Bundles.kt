// Stand-in for Anko (org.jetbrains.anko:anko-commons), not the real library.
// bundleOf puts each pair into a Bundle with the put method matching the value's type.
package org.jetbrains.anko

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun bundleOf(vararg params: Pair<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in params) {
        when (value) {
            null -> bundle.putSerializable(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Short -> bundle.putShort(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is String -> bundle.putString(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is Array<*> -> putArray(bundle, key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException(
                "Unsupported bundle value type for key $key: ${value.javaClass.name}"
            )
        }
    }
    return bundle
}

@Suppress("UNCHECKED_CAST")
private fun putArray(bundle: Bundle, key: String, value: Array<*>) {
    val componentType = value.javaClass.componentType!!
    when {
        String::class.java.isAssignableFrom(componentType) ->
            bundle.putStringArray(key, value as Array<String>)
        CharSequence::class.java.isAssignableFrom(componentType) ->
            bundle.putCharSequenceArray(key, value as Array<CharSequence>)
        Parcelable::class.java.isAssignableFrom(componentType) ->
            bundle.putParcelableArray(key, value as Array<Parcelable>)
        else -> bundle.putSerializable(key, value)
    }
}
