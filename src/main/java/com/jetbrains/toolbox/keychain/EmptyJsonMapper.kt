/*
 * Maps any key to a new empty JSON object, serving as the default for absent map entries.
 */
package com.jetbrains.toolbox.keychain


import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import java.util.function.Function

internal object EmptyJsonMapper : Function<String, JsonElement> {
    override fun apply(t: String): JsonElement = JsonObject(emptyMap())
}
