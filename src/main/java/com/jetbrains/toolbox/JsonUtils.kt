/*
 * Shared JSON formats and lenient tree helpers. Values are turned into elements through
 * toJsonElement, and all readers fall back to empty, false, 0 or a given default when an element
 * is missing or has another kind. Three Json instances differ only in their configurers: compact
 * for general use, with defaults for encoding stored state, and pretty for print.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.CompactJsonConfigurer
import com.jetbrains.toolbox.model.DefaultsJsonConfigurer
import com.jetbrains.toolbox.model.PrettyJsonConfigurer
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The JSON formats of the program and the helpers that read and build JSON trees. Readers are lenient: a missing
 * element or one of another kind reads as empty, false or 0.
 */
object JsonUtils {
    /** Lenient and compact, skips default values. */
    val json: Json = Json(builderAction = CompactJsonConfigurer)

    /**
     * Used only by encoderJson.
     */
    private val defaultsJson: Json = Json(builderAction = DefaultsJsonConfigurer)

    /**
     * Used only by print, for readable indented output.
     */
    private val prettyJson: Json = Json(builderAction = PrettyJsonConfigurer)

    fun json(): Json = json

    val standard: Json get() = json

    fun decoderJson(): Json = json

    /** Writes default values too, so a stored state reads back whole. */
    fun encoderJson(): Json = defaultsJson

    fun parse(text: String): JsonElement = json.parseToJsonElement(text)

    /**
     * Output is indented, for human reading.
     */
    fun print(obj: JsonObject): String = prettyJson.encodeToString(JsonObject.serializer(), obj)

    fun formatInstant(instant: Instant): String = instant.toString()

    /** JSON for a value: null, a boolean, number or string, a map (recursively) or an element as it is. */
    fun toJsonElement(value: Any?): JsonElement = when (value) {
        // Maps are converted recursively with keys through toString; any other type becomes a
        // string of its toString. For example, mapOf(1 to true, "a" to listOf(2)) becomes
        // {"1":true,"a":"[2]"}.
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJsonElement(it.value) })
        else -> JsonPrimitive(value.toString())
    }

    /**
     * An existing key is overwritten.
     */
    fun put(map: MutableMap<String, JsonElement>, key: String, value: Any?) {
        map[key] = toJsonElement(value)
    }

    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) = put(map, key, value)

    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String) = put(map, key, value)

    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: Map<String, JsonElement>) = put(map, key, value)

    fun toJsonPrimitive(value: String): JsonPrimitive = JsonPrimitive(value)

    fun toJsonObject(map: Map<String, JsonElement>): JsonObject = JsonObject(map)

    /**
     * The string pairs go through objectOf, so each value becomes a string primitive.
     */
    fun toJsonObject(vararg pairs: Pair<String, String>): JsonObject = objectOf(arrayOf(*pairs))

    /**
     * A repeated key keeps its last value, because associate overwrites.
     */
    fun objectOf(pairs: Array<Pair<String, Any?>>): JsonObject = JsonObject(pairs.associate { it.first to toJsonElement(it.second) })

    fun merge(map: Map<String, JsonElement>): JsonObject = JsonObject(map)

    fun emptyObject(): JsonObject = JsonObject(emptyMap())

    fun jsonArrayOf(): JsonArray = JsonArray(emptyList())

    /** The element, or null for a missing or JSON null one. */
    fun find(element: JsonElement?): JsonElement? = element?.takeUnless { it is JsonNull }

    fun isJsonArray(element: JsonElement?): Boolean = element is JsonArray

    fun jsonObjectOrNull(element: JsonElement?): JsonObject? = element as? JsonObject

    /**
     * An array, a primitive, JSON null or null all read as an empty object.
     */
    fun asJsonObject(element: JsonElement?): JsonObject = element as? JsonObject ?: emptyObject()

    fun asObject(element: JsonElement?): JsonObject = asJsonObject(element)

    fun getObject(element: JsonElement?): JsonObject = asJsonObject(element)

    fun toObjectMap(element: JsonElement?): Map<String, JsonElement> = asJsonObject(element)

    /**
     * Anything other than an array reads as an empty array.
     */
    fun asArray(element: JsonElement?): JsonArray = element as? JsonArray ?: jsonArrayOf()

    /**
     * Objects and arrays give null because they aren't primitives, and JSON null gives null
     * through contentOrNull. A number gives its text, so 42 reads as "42".
     */
    fun stringValue(element: JsonElement?): String? = (element as? JsonPrimitive)?.contentOrNull

    fun stringValue(element: JsonElement?, default: String): String = stringValue(element) ?: default

    fun contentOrDefault(element: JsonElement?, default: String): String = stringValue(element, default)

    fun asString(element: JsonElement?): String = stringValue(element, "")

    fun getString(element: JsonElement?): String = asString(element)

    fun asText(element: JsonElement?): String = asString(element)

    /**
     * Anything that isn't a boolean primitive reads as false.
     */
    fun asBoolean(element: JsonElement?): Boolean = (element as? JsonPrimitive)?.booleanOrNull ?: false

    /**
     * intOrNull is null for content that isn't an integer in Int range, so 1.5 or "abc" read as
     * default.
     */
    fun intValue(element: JsonElement?, default: Int): Int = (element as? JsonPrimitive)?.intOrNull ?: default

    /**
     * A missing or non-integer element reads as 0.
     */
    fun getInt(element: JsonElement?): Int = intValue(element, 0)
}

typealias JsonFormats = JsonUtils
typealias JsonSupport = JsonUtils
