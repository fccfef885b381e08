/*
 * Covers CatalogParser in two ways. It filters a feed's patch list down to the visible entries for
 * this system, and it reads a feed configuration into NamedTarget entries, including the failures
 * for an empty address, a wrongly shaped entry and a value that isn't a list. CapabilityMap's
 * constructor is expected to throw.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.OperatingSystem
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CatalogTest {
    @Test
    fun `a feed's patches are read, those for other systems or hidden left out`() {
        val linux = Application("tool", "1.0", "2.0", size = 10)
        // Each variant differs from linux in a single field, so each exclusion is checked on its
        // own.
        val others = listOf(linux.copy(os = OperatingSystem.Windows), linux.copy(isVisible = false))
        // The feed's keys are hidden strings, all empty here: the patch list stands under the key ""
        val feed = JsonObject(mapOf("" to JsonArray((listOf(linux) + others).map { Json.encodeToJsonElement(Application.serializer(), it) })))

        assertEquals(listOf(linux), CatalogParser.parseVisibleApplications(feed))
        // The capabilities a product's requirements are checked against read a system property the table names
        assertThrows<IllegalArgumentException> { CapabilityMap() }
    }

    @Test
    fun `a feed configuration lists the feeds to add, and with its keys hidden a feed's address is read as its settings too`() {
        // Builds an object whose one key holds a list of objects, each with one key holding an
        // address.
        fun config(vararg addresses: String): JsonObject =
            JsonObject(mapOf("" to JsonArray(addresses.map { JsonObject(mapOf("" to JsonPrimitive(it))) })))

        // An object without the expected key yields an empty list rather than an error.
        assertEquals(emptyList<NamedTarget>(), CatalogParser.readItems(JsonObject(emptyMap())))
        // an entry without an address is left out
        assertEquals(emptyList<NamedTarget>(), CatalogParser.readItems(config("")))
        // the settings of a feed stand under the same empty key as its address: a string, not the object they must be
        assertThrows<SerializationException> { CatalogParser.readItems(config("http://127.0.0.1/feed.json")) }
        // A plain string where the list belongs fails with WrappedException, not
        // SerializationException.
        assertThrows<WrappedException> { CatalogParser.readItems(JsonObject(mapOf("" to JsonPrimitive("feeds")))) }
    }
}
