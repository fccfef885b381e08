/*
 * Writes and reads the two kinds of event payload as JSON objects only. Serialization turns a
 * StateEvent or an EventDataPayload into a three-key object whose keys come from a string table
 * built once in the initializer. Deserialization picks the subtype by whether one key is present
 * and hands the object to that subtype's generated serializer through the decoder's Json instance.
 * The table is filled before the descriptor is built because the strings property and the init
 * block are declared ahead of descriptor.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object EventPayloadSerializer : KSerializer<EventPayload> {
    private val strings = Array(14) { "" }

    // decodes the string table used by this serializer
    init {
        var count = 0
        var source = ""
        var sourceLength = source.length
        // The first chunk's length is given here; every later chunk's length is the code of the
        // character right after the previous chunk.
        var chunkLength = '$'.code
        var position = -1
        var key = 86
        var lastSource = false
        while (true) {
            position++
            if (source.isEmpty()) break
            strings[count++] = decode(key, mask(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < sourceLength) {
                chunkLength = source[position].code
                continue
            }
            // When the first pool ends, the loop switches once to a second pool with its own chunk
            // length and key, and it stops when that pool ends.
            if (lastSource) break
            source = ""
            sourceLength = source.length
            chunkLength = '\u0004'.code
            position = -1
            key = 70
            lastSource = true
        }
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(strings[11])

    /**
     * Any encoder that is not a JsonEncoder is rejected with a SerializationException.
     */
    override fun serialize(encoder: Encoder, value: EventPayload) {
        if (encoder is JsonEncoder) {
            // The when has no else branch, so adding another EventPayload subtype leaves this
            // expression non-exhaustive until it gets its own branch.
            val element = when (value) {
                is StateEvent -> JsonObject(
                    mapOf(
                        strings[10] to JsonPrimitive(value.name),
                        strings[6] to value.data,
                        strings[7] to JsonPrimitive(value.value)
                    )
                )

                is EventDataPayload -> JsonObject(
                    mapOf(
                        strings[13] to JsonPrimitive(value.name),
                        strings[12] to value.data,
                        strings[8] to JsonPrimitive(value.count)
                    )
                )
            }
            encoder.encodeJsonElement(element)
        } else {
            throw SerializationException(strings[0])
        }
    }

    override fun deserialize(decoder: Decoder): EventPayload {
        // Reading likewise works only through kotlinx JSON, and the element read must be an
        // object.
        if (decoder !is JsonDecoder) throw SerializationException(strings[3])
        val json = decoder.decodeJsonElement()
        if (json !is JsonObject) throw SerializationException(strings[4])
        // An object carrying the key at table index 5 is read as EventDataPayload; every other
        // object goes to StateEvent.
        val result = if (json.containsKey(strings[5])) {
            decoder.json.decodeFromJsonElement(EventDataPayload.serializer(), json)
        } else {
            decoder.json.decodeFromJsonElement(StateEvent.serializer(), json)
        }

        return result
    }

    /**
     * Only a one-character chunk gets this extra XOR with 0x24 before decoding; longer chunks pass
     * through unchanged.
     */
    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with the key combined with a salt that cycles every seven positions.
     * For example, with key 86 the character at index 8 uses salt 51, so it is XORed with 86 xor
     * 51 = 101. The result is interned, so equal entries share one String instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            val salt = when (index % 7) {
                0 -> 70
                1 -> 51
                2 -> 31
                3 -> 44
                4 -> 90
                5 -> 126
                else -> 36
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
            index++
        }
        return String(chars).intern()
    }
}
