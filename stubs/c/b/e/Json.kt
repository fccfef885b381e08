// c.b.e: kotlinx.serialization.json (relocated only): its types, the JsonPrimitive factories, builders and accessors, handed on
package c.b.e

import kotlinx.serialization.json.booleanOrNull as servedBooleanOrNull
import kotlinx.serialization.json.contentOrNull as servedContentOrNull
import kotlinx.serialization.json.intOrNull as servedIntOrNull
import kotlinx.serialization.json.jsonObject as servedJsonObject
import kotlinx.serialization.json.jsonPrimitive as servedJsonPrimitive
import kotlinx.serialization.json.put as servedPut
import kotlinx.serialization.json.JsonObjectBuilder

typealias JsonElement = kotlinx.serialization.json.JsonElement
typealias JsonObject = kotlinx.serialization.json.JsonObject
typealias JsonArray = kotlinx.serialization.json.JsonArray
typealias JsonPrimitive = kotlinx.serialization.json.JsonPrimitive
typealias JsonNull = kotlinx.serialization.json.JsonNull
typealias JsonDecoder = kotlinx.serialization.json.JsonDecoder
typealias JsonEncoder = kotlinx.serialization.json.JsonEncoder

fun JsonPrimitive(value: String?): JsonPrimitive = kotlinx.serialization.json.JsonPrimitive(value)

fun JsonPrimitive(value: Number?): JsonPrimitive = kotlinx.serialization.json.JsonPrimitive(value)

fun JsonPrimitive(value: Boolean?): JsonPrimitive = kotlinx.serialization.json.JsonPrimitive(value)

val JsonElement.jsonObject: JsonObject get() = servedJsonObject

val JsonElement.jsonPrimitive: JsonPrimitive get() = servedJsonPrimitive

val JsonPrimitive.contentOrNull: String? get() = servedContentOrNull

val JsonPrimitive.booleanOrNull: Boolean? get() = servedBooleanOrNull

val JsonPrimitive.intOrNull: Int? get() = servedIntOrNull

inline fun buildJsonObject(builderAction: JsonObjectBuilder.() -> Unit): JsonObject =
    kotlinx.serialization.json.buildJsonObject(builderAction)

fun JsonObjectBuilder.put(key: String, value: String?): JsonElement? = servedPut(key, value)

fun JsonObjectBuilder.put(key: String, value: Number?): JsonElement? = servedPut(key, value)

fun JsonObjectBuilder.put(key: String, value: Boolean?): JsonElement? = servedPut(key, value)
