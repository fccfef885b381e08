/*
 * content() encodes the whole item, name and data together, with the Json instance from JsonUtils
 * into one string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** An event for the native UI: its [name] and its [data], sent as one JSON text. */
@Serializable
data class WindowItem(val name: String, val data: JsonElement) {
    fun content(): String = JsonUtils.json().encodeToString(serializer(), this)
}
