/*
 * Small serializable records, each with a constructor for decoding and a static write function for
 * encoding. The hand-written serializers call write or writeSelf between beginStructure and
 * endStructure. That function puts each property at a fixed element index, which has to match the
 * descriptor's element order. The decoding constructors ignore seen1 and the marker: a required
 * field that arrived as null throws NullPointerException through !!, and list fields are cast
 * unchecked, so a wrongly typed entry fails only when it is read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.StringSerializer
import com.jetbrains.toolbox.model.ElementSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The records that the hand-written serializers beside them read and write; nothing else names them.

@Serializable
data class TaskInfo(val first: String, val second: String, val items: List<String>) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    @Suppress("UNCHECKED_CAST")
    constructor(seen1: Int, first: String?, second: String?, items: List<*>?, serializationConstructorMarker: Ht?) :
        this(first!!, second!!, items as List<String>)

    companion object {
        // JvmStatic also puts write on the TaskInfo class itself as a static method that a
        // serializer can call.
        @JvmStatic
        fun write(self: TaskInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.first)
            output.encodeStringElement(serialDesc, 1, self.second)
            // The list goes through ArrayListSerializer of strings, so element 2 is written as a
            // list of strings.
            output.encodeSerializableElement(serialDesc, 2, ArrayListSerializer(StringSerializer), self.items)
        }
    }
}

/**
 * Two required strings, written at indices 0 and 1.
 */
@Serializable
data class TaskPair(val first: String, val second: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, first: String?, second: String?, serializationConstructorMarker: Ht?) : this(first!!, second!!)

    companion object {
        @JvmStatic
        fun write(self: TaskPair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.first)
            output.encodeStringElement(serialDesc, 1, self.second)
        }
    }
}

/**
 * A list of JSON elements at index 0, each written by ElementSerializer; TaskBatch below has the
 * same shape and encoding.
 */
@Serializable
data class TaskList(val list: List<JsonElement>) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    @Suppress("UNCHECKED_CAST")
    constructor(seen1: Int, list: List<*>?, serializationConstructorMarker: Ht?) : this(list as List<JsonElement>)

    companion object {
        @JvmStatic
        fun write(self: TaskList, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(ElementSerializer), self.list)
        }
    }
}

@Serializable
data class TaskBatch(val list: List<JsonElement>) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    @Suppress("UNCHECKED_CAST")
    constructor(seen1: Int, list: List<*>?, serializationConstructorMarker: Ht?) : this(list as List<JsonElement>)

    companion object {
        @JvmStatic
        fun write(self: TaskBatch, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(ElementSerializer), self.list)
        }
    }
}

/**
 * Its one value may be null, and writeSelf hands null to the encoder as a nullable element instead
 * of leaving the element out.
 */
@Serializable
data class Text(val value: String?) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, value: String?, serializationConstructorMarker: Ht?) : this(value)

    companion object {
        @JvmStatic
        fun writeSelf(self: Text, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer, self.value)
        }
    }
}

/**
 * Unlike Text, the value is required: decoding without it throws through !!.
 */
@Serializable
data class Value(val value: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, value: String?, serializationConstructorMarker: Ht?) : this(value!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: Value, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.value)
        }
    }
}

/**
 * One required string, servername, at index 0.
 */
@Serializable
data class Name(val servername: String) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, servername: String?, serializationConstructorMarker: Ht?) : this(servername!!)

    companion object {
        @JvmStatic
        fun write(self: Name, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.servername)
        }
    }
}

/**
 * A required string at index 0 and a required JSON object at index 1, written with the library's
 * JsonObject serializer.
 */
@Serializable
data class JsonPayload(val text: String, val payload: JsonObject) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, text: String?, payload: JsonObject?, serializationConstructorMarker: Ht?) : this(text!!, payload!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: JsonPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.text)
            output.encodeSerializableElement(serialDesc, 1, JsonObject.serializer(), self.payload)
        }
    }
}

/**
 * Every field defaults to null, so any of them may be missing when decoding, and the constructor
 * keeps the nulls as they are.
 */
@Serializable
data class JsonEnvelope(val requestData: JsonObject? = null, val context: String? = null, val payload: JsonElement? = null) {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, requestData: JsonObject?, context: String?, payload: JsonElement?, serializationConstructorMarker: Ht?) :
        this(requestData, context, payload)

    companion object {
        @JvmStatic
        fun write(self: JsonEnvelope, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A null element is written only if shouldEncodeElementDefault asks for defaults, as
            // Json does with encodeDefaults on. Example: with only context set and defaults off,
            // just element 1 is written.
            if (self.requestData != null || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeNullableSerializableElement(serialDesc, 0, JsonObject.serializer(), self.requestData)
            }
            if (self.context != null || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.context)
            }
            if (self.payload != null || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeNullableSerializableElement(serialDesc, 2, JsonElement.serializer(), self.payload)
            }
        }
    }
}
