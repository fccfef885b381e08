package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.OperatingSystem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CatalogTest {
    @Test
    fun `a feed's patches are read, those for other systems or hidden left out`() {
        val linux = Application("tool", "1.0", "2.0", size = 10)
        val others = listOf(linux.copy(os = OperatingSystem.Windows), linux.copy(isVisible = false))
        // The feed's keys are hidden strings, all empty here: the patch list stands under the key ""
        val feed = JsonObject(mapOf("" to JsonArray((listOf(linux) + others).map { Json.encodeToJsonElement(Application.serializer(), it) })))

        assertEquals(listOf(linux), CatalogParser.parseVisibleApplications(feed))
        // The capabilities a product's requirements are checked against read a system property the table names
        assertThrows<IllegalArgumentException> { CapabilityMap() }
    }
}
