/*
 * Converts config values to and from Gson JsonElements, and on read gives null when an element has
 * the wrong shape or lies outside set bounds. The companion holds ready serializers for common
 * primitives, plus factories for bounded numbers, enums, objects, maps, lists and Gson-exposed
 * types. findSerializer uses reflection on the companion's own properties to pick a ready
 * serializer by type, and the reified map and list factories rely on it.
 */
package dev.norlano.celestialconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.reflect.full.isSupertypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.starProjectedType

/**
 * A serializer which can serialize and deserialize Java/Kotlin objects to Gson's JsonElements
 */
interface Serializer<T> {
    fun serialize(value: T): JsonElement
    fun deserialize(element: JsonElement): T?

    companion object {
        // Reads and writes only fields marked with Gson's @Expose, and is what expose() uses when
        // no Gson is passed.
        val defaultGson: Gson = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create()

        // Built with no bounds, so every numeric primitive is accepted and read through the
        // matching Gson accessor.
        val int: Serializer<Int> = number()
        val long: Serializer<Long> = number()
        val float: Serializer<Float> = number()
        val double: Serializer<Double> = number()
        val short: Serializer<Short> = number()

        val string: Serializer<String> = object : Serializer<String> {
            override fun serialize(value: String): JsonElement = JsonPrimitive(value)
            // A number primitive is also accepted and comes back as its text, so 5 reads as "5".
            override fun deserialize(element: JsonElement): String? = if (element is JsonPrimitive) element.asString else null
        }

        val boolean: Serializer<Boolean> = object : Serializer<Boolean> {
            override fun serialize(value: Boolean): JsonElement = JsonPrimitive(value)
            // Gson parses a non-boolean primitive as text, so the string "true" in any case gives
            // true and other strings give false.
            override fun deserialize(element: JsonElement): Boolean? = if (element is JsonPrimitive) element.asBoolean else null
        }

        inline fun <reified T : Number> number(min: T? = null, max: T? = null): Serializer<T> = object : Serializer<T> {
            override fun serialize(value: T): JsonElement = JsonPrimitive(value)

            override fun deserialize(element: JsonElement): T? {
                if(element !is JsonPrimitive || !element.isNumber) return null
                // T is reified, so the real class picks the accessor; a Number subtype without a
                // branch throws here instead of returning null.
                val value = when(T::class) {
                    Int::class -> element.asInt
                    Long::class -> element.asLong
                    Float::class -> element.asFloat
                    Double::class -> element.asDouble
                    Short::class -> element.asShort
                    BigInteger::class -> element.asBigInteger
                    BigDecimal::class -> element.asBigDecimal
                    else -> throw IllegalStateException("Unknown type ${T::class}")
                } as T
                // A value below min or above max gives null, as a value that can't be taken.
                if (min != null && (value as Comparable<T>) < min) return null
                // With number<Int>(min = 0, max = 10), reading 12 gives 12 > 10 and so null, while
                // reading 10 passes both checks.
                if (max != null && (value as Comparable<T>) > max) return null
                return value
            }
        }

        inline fun <reified T : Enum<*>> enum(saveAsOrdinal: Boolean = false): Serializer<T> = object : Serializer<T> {
            // enumConstants is in declaration order, so index i is the constant with ordinal i.
            private val enumValues: Array<T> = T::class.java.enumConstants

            override fun serialize(value: T): JsonElement {
                // This flag only chooses the written form, and deserialize accepts both ordinals
                // and names.
                return if (saveAsOrdinal) {
                    JsonPrimitive(value.ordinal)
                } else {
                    JsonPrimitive(value.name)
                }
            }

            override fun deserialize(element: JsonElement): T? {
                if (element !is JsonPrimitive) return null
                // Numbers outside 0 until the constant count fall through to null, and a numeric
                // string such as "0" is matched only as a name.
                if (element.isNumber && element.asInt in enumValues.indices) return enumValues[element.asInt]
                // Names match ignoring case, so "red" finds RED, and an unknown name gives null.
                if (element.isString) return enumValues.find { it.name.equals(element.asString, true) }
                return null
            }
        }

        inline fun <reified T : ObjectProperty<T>> obj(): Serializer<T> = objSerializer()
        fun <T> map(serializer: Serializer<T>): Serializer<Map<String, T>> = mapSerializer(serializer)
        inline fun <reified T> map(): Serializer<Map<String, T>> = map(findSerializer<T>())

        fun <T> list(serializer: Serializer<T>): Serializer<List<T>> = listSerializer(serializer)
        inline fun <reified T> list(): Serializer<List<T>> = list(findSerializer<T>())

        inline fun <reified T> expose(gson: Gson = defaultGson): Serializer<T> = exposeSerializer(gson)

        inline fun <reified T> findSerializer(): Serializer<T> {
            // Gives the first property whose type argument is a supertype of T's star type, so Int
            // finds int. A type with no such property, such as List<String>, makes first throw
            // NoSuchElementException.
            return Companion::class.memberProperties
                // only properties with type parameters, i.e. the Serializer<...> properties of this companion
                .filter { it.returnType.arguments.isNotEmpty() }
                // starProjectedType is our type but with all generics provided as *
                // since returnType is defined using our provided type, we can use isSupertypeOf to match our
                // generic property to the one we provided
                .first { it.returnType.arguments[0].type?.isSupertypeOf(T::class.starProjectedType) == true }
                .getter
                .call(Companion)
                as Serializer<T>
        }
    }
}
