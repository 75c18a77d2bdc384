/*
 * Backs each delegated var of a subclass with a Field that holds its current value and the
 * serializer for it. Each property call returns a provider, and when the subclass is constructed
 * the provider builds the Field and appends it to fields, so fields follows declaration order.
 */
package dev.norlano.celestialconfig

import com.google.gson.JsonElement
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * An object stored as one JSON object, its fields declared as `var width by property(Serializer.int, 800)`
 */
abstract class ObjectProperty<T : ObjectProperty<T>> {
    // The declared fields, in the order they are declared
    @PublishedApi
    internal val fields = mutableListOf<Field<*>>()

    fun <V> property(serializer: Serializer<V>, value: V) =
        PropertyDelegateProvider<ObjectProperty<T>, Field<V>> { _, property ->
            Field(property.name, serializer, value).also { fields += it }
        }

    class Field<V>(val name: String, private val serializer: Serializer<V>, private var value: V) : ReadWriteProperty<Any?, V> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): V = value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
            this.value = value
        }

        /**
         * Encodes whatever value the Field holds at this moment, which is the last value setValue
         * stored or else the starting value.
         */
        fun serialize(): JsonElement = serializer.serialize(value)

        // A value the serializer gives null for leaves the field as it is.
        fun deserialize(element: JsonElement) {
            serializer.deserialize(element)?.let { value = it }
        }
    }
}
