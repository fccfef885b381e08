/*
 * Holds a port number and an optional FallbackInfo endpoint as a kotlinx.serialization model
 * compared by value. One constructor builds it directly. The other is the deserialization path: it
 * takes a seen1 bitmask of the fields that were read and rejects input missing either field. The
 * companion's write encodes both fields by element index, for a serializer to call between
 * beginning and ending a structure. decodeAll, maskChars and decodeString form a string-table
 * scheme that XORs each character.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import c.b.d.Ht
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@FA
class ConnectionInfo {

    constructor(port: Int, endpoint: FallbackInfo?) {
        this.port = port
        this.endpoint = endpoint
    }

    /**
     * Bit 1 of seen1 marks port and bit 2 marks endpoint. Both are required even though endpoint
     * is nullable, so an explicit null still needs bit 2. For example, seen1 = 1 throws for the
     * endpoint, while seen1 = 3 succeeds.
     */
    constructor(seen1: Int, port: Int, endpoint: FallbackInfo?, serializationConstructorMarker: Ht?) {
        if (seen1 and 1 == 0) {
            throw MissingFieldException(decodedStrings[4])
        }
        this.port = port
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(decodedStrings[0])
        }
        this.endpoint = endpoint
    }

    private val port: Int
    private val endpoint: FallbackInfo?

    override fun toString(): String {
        return decodedStrings[2] + port + decodedStrings[1] + endpoint + ""
    }

    override fun hashCode(): Int {
        // Combines the fields as port * 31 plus the endpoint hash, with a null endpoint counting
        // as 0, so it agrees with equals.
        return port.hashCode() * 31 + (endpoint?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean
    {
        // Identity short-circuits to true. Otherwise equality needs the same class, the same port
        // and equal endpoints, where two null endpoints match.
        if (this !== other)
        {
            return other is ConnectionInfo && port == other.port && endpoint == other.endpoint
        }
        return true
    }

    companion object {
        private val decodedStrings: Array<String> = Array(7) { "" }

        // Reads two encoded pools; each chunk is followed by the length of the next one
        @Suppress("UNCHECKED_CAST")
        private fun decodeAll(): Array<String>
        {
            val strings = arrayOfNulls<String>(7)
            var count = 0
            var pool = ""
            var length = pool.length
            var chunkLength = 8
            var key = 5
            var index = -1
            var lastSegment = false
            while (true) {
                // index starts at -1 so this step lands on 0 first. On later passes it skips over
                // the length character read at the end of the previous chunk.
                index++
                strings[count++] = decodeString(key, maskChars(pool.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = pool[index].code
                    continue
                }
                // Once the first pool is exhausted, the loop switches once to the second pool with
                // its own starting chunk length and key. lastSegment stops the loop after that
                // pool ends.
                if (lastSegment) break
                pool = ""
                length = pool.length
                chunkLength = 10
                key = 42
                index = -1
                lastSegment = true
            }
            return strings as Array<String>
        }

        // Single-character chunks carry an extra mask
        private fun maskChars(chunk: String): CharArray
        {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String
        {
            for (index in chars.indices) {
                // The mask cycles with period seven and is XORed with the key, so index 7 uses the
                // same mask as index 0. For key 5 at index 0, the character is XORed with 5 xor 95
                // = 90.
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 22
                    2 -> 31
                    3 -> 122
                    4 -> 14
                    5 -> 49
                    else -> 63
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        fun write(self: ConnectionInfo, output: CompositeEncoder, serialDesc: SerialDescriptor)
        {
            // Indices 0 and 1 must match the element order of the descriptor passed in. endpoint
            // goes through FallbackInfoSerializer as a nullable element, so a null endpoint is
            // still written rather than skipped.
            output.encodeIntElement(serialDesc, 0, self.port)
            output.encodeNullableSerializableElement(serialDesc, 1, FallbackInfoSerializer, self.endpoint)
        }


    }
}
