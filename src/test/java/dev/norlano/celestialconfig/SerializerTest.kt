/*
 * Checks each serializer kind by writing values to JSON and reading them back, and by feeding it
 * JSON of the wrong type or out of range. A read that fails is expected to give null rather than
 * throw, except where a test asserts an exception. The nested Color, Window and Account types are
 * the fixtures the tests serialize.
 */
package dev.norlano.celestialconfig

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.Expose
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class SerializerTest {
    enum class Color { RED, GREEN }

    /**
     * Its fields register as title then width, which fixes the key order that objects compares as
     * text.
     */
    class Window : ObjectProperty<Window>() {
        var title by property(Serializer.string, "Main")
        var width by property(Serializer.int, 800)
    }

    class Account(@Expose val name: String, val password: String)

    /**
     * Writes value to a JSON tree and reads it back with the same serializer, and a null result
     * means the read was refused.
     */
    private fun <T> roundTrip(serializer: Serializer<T>, value: T) = serializer.deserialize(serializer.serialize(value))

    @Test
    fun primitives() {
        assertEquals(5, roundTrip(Serializer.int, 5))
        assertEquals(5L, roundTrip(Serializer.long, 5L))
        assertEquals(1.5f, roundTrip(Serializer.float, 1.5f))
        assertEquals(2.5, roundTrip(Serializer.double, 2.5))
        assertEquals(7.toShort(), roundTrip(Serializer.short, 7.toShort()))
        assertEquals("a", roundTrip(Serializer.string, "a"))
        assertEquals(true, roundTrip(Serializer.boolean, true))
        /**
         * A string primitive is refused as an int, while reading the number 5 as a string is
         * expected to give "5".
         */
        assertNull(Serializer.int.deserialize(JsonPrimitive("5")))
        assertEquals("5", Serializer.string.deserialize(JsonPrimitive(5)))
        /**
         * A number type the number serializer cannot produce is expected to throw
         * IllegalStateException rather than return null.
         */
        assertFailsWith<IllegalStateException> { Serializer.number<AtomicInteger>().deserialize(JsonPrimitive(1)) }
    }

    @Test
    fun numberBounds() {
        // 5 lies inside 0..10 and reads back, while -1 and 11, one step outside each end, read as
        // null.
        val bounded = Serializer.number(0, 10)
        assertEquals(5, bounded.deserialize(JsonPrimitive(5)))
        assertNull(bounded.deserialize(JsonPrimitive(-1)))
        assertNull(bounded.deserialize(JsonPrimitive(11)))
    }

    @Test
    fun enums() {
        val byName = Serializer.enum<Color>()
        val byOrdinal = Serializer.enum<Color>(saveAsOrdinal = true)
        assertEquals(JsonPrimitive("GREEN"), byName.serialize(Color.GREEN))
        assertEquals(JsonPrimitive(1), byOrdinal.serialize(Color.GREEN))
        // Each enum serializer accepts both forms. byName takes ordinal 1 as GREEN, and byOrdinal
        // matches the lowercase name "green".
        assertEquals(Color.GREEN, byName.deserialize(JsonPrimitive(1)))
        assertEquals(Color.GREEN, byOrdinal.deserialize(JsonPrimitive("green")))
        // Color has only ordinals 0 and 1, so 2 and the unknown name BLUE both read as null.
        assertNull(byName.deserialize(JsonPrimitive(2)))
        assertNull(byName.deserialize(JsonPrimitive("BLUE")))
    }

    @Test
    fun objects() {
        val serializer = Serializer.obj<Window>()
        val json = serializer.serialize(Window().apply { title = "Other"; width = 1024 })
        assertEquals("""{"title":"Other","width":1024}""", json.toString())
        assertEquals(1024, serializer.deserialize(json)?.width)
        // "wide" is not an int, so width keeps 800, and the missing title key leaves "Main".
        val partial = serializer.deserialize(JsonParser.parseString("""{"width":"wide"}"""))!!
        assertEquals("Main" to 800, partial.title to partial.width)
        assertNull(serializer.deserialize(JsonArray()))
    }

    @Test
    fun mapsAndLists() {
        val map = mapOf("a" to 1, "b" to 2)
        assertEquals(map, roundTrip(Serializer.map(Serializer.int), map))
        assertEquals(map, roundTrip(Serializer.map<Int>(), map))
        assertEquals(listOf("x", "y"), roundTrip(Serializer.list(Serializer.string), listOf("x", "y")))
        assertEquals(listOf(true), roundTrip(Serializer.list<Boolean>(), listOf(true)))
        // The entry or element that is not an int is dropped instead of failing the whole read.
        assertEquals(mapOf("a" to 1), Serializer.map<Int>().deserialize(JsonParser.parseString("""{"a":1,"b":"x"}""")))
        assertEquals(listOf(1), Serializer.list<Int>().deserialize(JsonParser.parseString("""[1,"x"]""")))
        assertNull(Serializer.map<Int>().deserialize(JsonArray()))
        assertNull(Serializer.list<Int>().deserialize(JsonObject()))
    }

    @Test
    fun expose() {
        val serializer = Serializer.expose<Account>()
        // The result is compared as a parsed JSON tree rather than as text.
        assertEquals(JsonParser.parseString("""{"name":"ann"}"""), serializer.serialize(Account("ann", "secret")))
        val read = serializer.deserialize(JsonParser.parseString("""{"name":"bob","password":"x"}"""))!!
        assertEquals("bob" to null, read.name to read.password as String?)
    }

    @Test
    fun findSerializer() {
        assertSame(Serializer.string, Serializer.findSerializer<String>())
        // No serializer is found for Color, so the lookup is expected to throw
        // NoSuchElementException.
        assertFailsWith<NoSuchElementException> { Serializer.findSerializer<Color>() }
    }
}
