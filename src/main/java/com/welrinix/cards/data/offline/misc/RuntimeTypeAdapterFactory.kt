/*
 * Gives Gson polymorphic serialization for values declared as one base type. The factory is made
 * with of and filled with registerSubtype, which keeps two maps in step: label to class and class
 * to label. When Gson asks for the base type, create builds one delegate adapter per registered
 * subtype. It returns an adapter that writes the label as the object's first field and, on read,
 * removes that field and hands the rest to the subtype's delegate.
 */
package com.welrinix.cards.data.offline.misc

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Lets Gson write and read values declared as baseType whose runtime classes are registered
 * subtypes. Each object is written with an extra field, typeFieldName, that holds its subtype's
 * label (by default the class's simple name); reading picks the subtype by that label.
 */
class RuntimeTypeAdapterFactory<T> private constructor(
    private val baseType: Class<T>,
    private val typeFieldName: String
) : TypeAdapterFactory {

    /**
     * registerSubtype fills both maps together, so each label stands for exactly one class and
     * each class for exactly one label.
     */
    private val labelToSubtype = LinkedHashMap<String, Class<*>>()
    private val subtypeToLabel = LinkedHashMap<Class<*>, String>()

    companion object {
        fun <T> of(baseType: Class<T>, typeFieldName: String = "type"): RuntimeTypeAdapterFactory<T> {
            return RuntimeTypeAdapterFactory(baseType, typeFieldName)
        }
    }

    /**
     * Rejects a class or label already registered, so both lookups stay one to one; e.g. two
     * classes with the same simple name fail unless one gets its own label. Returns this, so calls
     * chain.
     */
    fun registerSubtype(type: Class<out T>, label: String = type.simpleName): RuntimeTypeAdapterFactory<T> {
        require(!subtypeToLabel.containsKey(type) && !labelToSubtype.containsKey(label)) {
            "types and labels must be unique"
        }
        labelToSubtype[label] = type
        subtypeToLabel[type] = label
        return this
    }

    override fun <R> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R>? {
        // The raw type must match exactly: a request for a subtype itself, or for any other type,
        // gets null, and Gson goes on to its other factories.
        if (type.rawType != baseType) {
            return null
        }

        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        val labelToDelegate = LinkedHashMap<String, TypeAdapter<*>>()
        val subtypeToDelegate = LinkedHashMap<Class<*>, TypeAdapter<*>>()
        for ((label, subtype) in labelToSubtype) {
            // getDelegateAdapter skips this factory, so each subtype gets Gson's own adapter
            // instead of coming back here.
            val delegate = gson.getDelegateAdapter(this, TypeToken.get(subtype))
            labelToDelegate[label] = delegate
            subtypeToDelegate[subtype] = delegate
        }

        return object : TypeAdapter<R>() {

            override fun read(reader: JsonReader): R? {
                // The value is parsed into a whole tree first, because the label field may sit
                // anywhere in the object.
                val jsonElement = JsonParser.parseReader(reader)
                if (jsonElement.isJsonNull) {
                    return null
                }
                // Removing the label before delegating keeps it out of the subtype's fields; a
                // missing label, or a value that is not an object, fails the read.
                val labelElement = jsonElement.asJsonObject.remove(typeFieldName)
                    ?: throw JsonParseException("cannot deserialize $baseType because it does not define a field named $typeFieldName")
                val label = labelElement.asString
                @Suppress("UNCHECKED_CAST")
                val delegate = labelToDelegate[label] as TypeAdapter<R>?
                    ?: throw JsonParseException("cannot deserialize $baseType subtype named $label; did you forget to register a subtype?")
                return delegate.fromJsonTree(jsonElement)
            }

            override fun write(out: JsonWriter, value: R?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                // Lookup is by exact runtime class, so an unregistered subclass of a registered
                // type cannot be written, nor can the base class unless it was registered.
                val srcType: Class<*> = (value as Any).javaClass
                val label = subtypeToLabel[srcType]
                @Suppress("UNCHECKED_CAST")
                val delegate = subtypeToDelegate[srcType] as TypeAdapter<R>?
                    ?: throw JsonParseException("cannot serialize ${srcType.name}; did you forget to register a subtype?")
                val jsonObject = delegate.toJsonTree(value).asJsonObject
                // A subtype that has a field of the same name would clash with the label, so it is
                // refused.
                if (jsonObject.has(typeFieldName)) {
                    throw JsonParseException("cannot serialize ${srcType.name} because it already defines a field named $typeFieldName")
                }
                // A new object puts the label first, e.g. {"type":"Note","id":1} for a Note
                // registered under its simple name; read finds the label at any position.
                val clone = JsonObject()
                clone.add(typeFieldName, JsonPrimitive(label))
                for ((key, element) in jsonObject.entrySet()) {
                    clone.add(key, element)
                }
                elementAdapter.write(out, clone)
            }
        }
    }
}
