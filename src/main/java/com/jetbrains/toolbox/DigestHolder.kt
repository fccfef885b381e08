/*
 * Supplies MessageDigest instances through Kotlin property delegation. One prototype digest is
 * created for the algorithm at construction. Each read of a delegated property gets its own clone,
 * so readers do not share mutable digest state. If cloning fails, the error is logged and a fresh
 * instance comes from the provider instead.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class DigestHolder(private val algorithm: String) {
    /**
     * getInstance throws NoSuchAlgorithmException here, at construction, when the algorithm is
     * unsupported.
     */
    private val digest = MessageDigest.getInstance(algorithm)

    // Hands out a clone of the prototype digest; a fresh instance is created when cloning fails
    operator fun getValue(nothing: Nothing?, property: KProperty<*>): MessageDigest {
        return try {
            // Cloning avoids a provider lookup on every read; clone throws
            // CloneNotSupportedException when the implementation cannot be cloned.
            digest.clone() as MessageDigest
        } catch (e: Throwable) {
            // The log message puts table entries 2 and 4 around the algorithm name, followed by
            // the exception message.
            Logger.info(strings[2] + algorithm + strings[4] + e.message)
            // The prototype is only ever cloned, never updated, so a new instance starts in the
            // same reset state a clone would have.
            MessageDigest.getInstance(algorithm)
        }
    }

    companion object {
        private val strings: Array<String> = Array(5) { "" }

        private fun decodeStrings(): Array<String> = emptyArray<String>().run {
                val strings = ArrayList<String>()
                decodeSegment(strings, "", 64, 44)
                decodeSegment(strings, "", 2, 3)
                strings.toTypedArray()
            }

        // Each chunk is preceded by a character holding its length
        private fun decodeSegment(target: MutableList<String>, encoded: String, firstLength: Int, key: Int) {
            var index = -1
            val length = encoded.length
            var chunkLength = firstLength
            while (true) {
                index++
                val chars = decodeChars(encoded.substring(index, index + chunkLength).toCharArray())
                target.add(decodeString(key, chars))
                index += chunkLength
                if (index >= length) {
                    break
                }

                chunkLength = encoded[index].code
            }
        }

        private fun decodeChars(b: CharArray): CharArray {
            return b.apply {
                if (size < 2) {
                    // Single-character chunks get one extra XOR before the position-based XOR in
                    // decodeString.
                    b[0] = (b[0].code xor 9).toChar()
                }
            }
        }

        private fun decodeString(key: Int, b: CharArray): String {
            for (c in b.indices) {
                b[c] = (b[c].code xor (key xor (when (c % 7) {
                    0 -> 93
                    1 -> 6
                    2 -> 10
                    3 -> 100
                    4 -> 60
                    5 -> 31
                    else -> 9
                }))).toChar()
            }
            return String(b).intern()
        }

    }

}
