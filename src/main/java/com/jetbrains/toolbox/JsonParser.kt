/*
 * Turns JSON text, UTF-8 bytes or a whole input stream into kotlinx JsonElement or JsonObject
 * values through the shared JsonUtils configuration, and turns objects back into text.
 */
package com.jetbrains.toolbox


import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import java.io.InputStream


/**
 * Minimal JSON parse/serialize helper.
 */
object JsonParser {
    fun parseBytes(data: ByteArray): JsonElement =
        JsonUtils.json().parseToJsonElement(String(data, Charsets.UTF_8))

    fun parseString(string: String): JsonObject =
        JsonUtils.json().parseToJsonElement(string).jsonObject

    /**
     * Reads the stream to its end before parsing, and fails if the top-level value is not an
     * object.
     */
    fun readJson(stream: InputStream): JsonObject =
        parseBytes(stream.readAllBytes()).jsonObject

    fun serialize(jsonObject: JsonObject): String = jsonObject.toString()

    fun toJsonText(jsonObject: JsonObject): String = jsonObject.toString()
}
