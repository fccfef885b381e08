package com.jetbrains.toolbox.keychain

import c.b.e.JsonElement
import c.b.e.JsonObject

import java.util.function.Function

internal object EmptyJsonMapper : Function<String, JsonElement> {
    override fun apply(t: String): JsonElement = JsonObject(emptyMap())
}
