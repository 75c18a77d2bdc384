/*
 * Builds Serializer objects that turn ObjectProperty subclasses, string-keyed maps, lists and
 * Gson-mapped classes into JSON trees and back. Each read returns null when the JSON has the wrong
 * shape. The map and list forms wrap an element serializer and drop any item it returns null for.
 */
package dev.norlano.celestialconfig

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.reflect.full.createInstance

@PublishedApi
internal inline fun <reified T : ObjectProperty<T>> objSerializer(): Serializer<T> = object : Serializer<T> {
    // Writes one key per field, named after the property, in the order the fields were registered.
    override fun serialize(value: T): JsonElement = JsonObject().apply {
        value.fields.forEach { add(it.name, it.serialize()) }
    }

    // A new T from its no-argument constructor; a field whose key is missing keeps the value it starts with.
    override fun deserialize(element: JsonElement): T? {
        if (element !is JsonObject) return null
        // createInstance needs a constructor with no required parameters, and running it is what
        // registers the fields that are then filled.
        return T::class.createInstance().apply {
            fields.forEach { field -> element.get(field.name)?.let(field::deserialize) }
        }
    }
}

internal fun <T> mapSerializer(serializer: Serializer<T>): Serializer<Map<String, T>> = object : Serializer<Map<String, T>> {
    override fun serialize(value: Map<String, T>): JsonElement = JsonObject().apply {
        value.forEach { (key, item) -> add(key, serializer.serialize(item)) }
    }

    override fun deserialize(element: JsonElement): Map<String, T>? {
        if (element !is JsonObject) return null
        // An entry whose item reads as null is dropped, so {"a":1,"b":"x"} read with an int
        // serializer gives {a=1}.
        return element.entrySet().mapNotNull { (key, item) -> serializer.deserialize(item)?.let { key to it } }.toMap()
    }
}

internal fun <T> listSerializer(serializer: Serializer<T>): Serializer<List<T>> = object : Serializer<List<T>> {
    override fun serialize(value: List<T>): JsonElement = JsonArray().apply {
        value.forEach { add(serializer.serialize(it)) }
    }

    override fun deserialize(element: JsonElement): List<T>? = if (element is JsonArray) element.mapNotNull(serializer::deserialize) else null
}

@PublishedApi
internal inline fun <reified T> exposeSerializer(gson: Gson): Serializer<T> = object : Serializer<T> {
    override fun serialize(value: T): JsonElement = gson.toJsonTree(value)
    // T::class.java is the erased class, so Gson gets no generic type arguments for T.
    override fun deserialize(element: JsonElement): T? = gson.fromJson(element, T::class.java)
}
