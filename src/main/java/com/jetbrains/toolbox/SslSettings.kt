/*
 * Holds an SSLSocketFactory together with a PinningTrustManager, with equals, hashCode and
 * toString all written over those two fields. Because equals and hashCode use the same fields in
 * the same order, the two stay consistent. toString puts labels from a four-entry string table
 * between the two values. The companion rebuilds that table by xor-decoding length-prefixed
 * chunks.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslSettings(
    val socketFactory: SSLSocketFactory,
    val trustStore: PinningTrustManager
) {
    override fun toString(): String {
        return "${strings[2]}${socketFactory}${strings[1]}${trustStore}"
    }

    /**
     * Uses the usual 31-multiplier fold, so swapping the two field hashes gives a different
     * result.
     */
    override fun hashCode(): Int {
        var result = socketFactory.hashCode()
        result = 31 * result + trustStore.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SslSettings) return false
        // Both comparisons go through each field type's own equals.
        if (socketFactory != other.socketFactory) return false
        return trustStore == other.trustStore
    }

    companion object {
        private val strings: Array<String> = Array(4) { "" }

        // Decodes the string table from two length-prefixed blobs, each with its own key.
        private fun decodeStrings(): Array<String> {
            val table = Array(4) { "" }
            var count = 0
            var blob = ""
            // The first chunk has length 12 and key 113, and later lengths come from the char that
            // follows each chunk; the second blob starts with length 22 and key 74.
            var chunkLength = 12
            var key = 113
            var secondBlob = false
            var position = -1
            while (true) {
                position++
                table[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                chunkLength = 22
                key = 74
                secondBlob = true
                position = -1
            }
            return table
        }

        /**
         * Only one-char chunks get the extra xor with 0x5a.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 113, index 0 is xored with 113 xor 14 = 127; the salts repeat every
                // seven chars.
                val salt = when (index % 7) {
                    0 -> 14
                    1 -> 6
                    2 -> 97
                    3 -> 97
                    4 -> 91
                    5 -> 63
                    else -> 90
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
