/*
 * Defines the Settings event, a pair of JSON objects, along with the constructor its serializer
 * calls and a writer that emits both objects as elements 0 and 1. In that constructor, a missing
 * object arrives as null and fails on !! with a NullPointerException.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonObject

/** An event to the UI that carries two JSON objects (SettingsSerializer writes it). */
@Serializable(with = SettingsSerializer::class)
data class Settings(val first: JsonObject, val second: JsonObject) : SessionInfo() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, first: JsonObject?, second: JsonObject?, serializationConstructorMarker: Any?) : this(first!!, second!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: Settings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Indices 0 and 1 must match the order of elements in the descriptor passed in.
            output.encodeSerializableElement(serialDesc, 0, JsonObject.serializer(), self.first)
            output.encodeSerializableElement(serialDesc, 1, JsonObject.serializer(), self.second)
        }
    }
}
