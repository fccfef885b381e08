/*
 * Wraps a Long as a value object whose equality and hash depend only on that number. Its text form
 * is the companion prefix followed by the number and an appended suffix.
 */
package com.jetbrains.toolbox

class LongId(val value: Long) {
    /**
     * Builds the text by seeding a builder with the companion prefix and appending the number, so
     * value 42 renders as the prefix followed by "42".
     */
    override fun toString(): String {
        val sb = StringBuilder(prefix)

        sb.append(this.value)
        sb.append("")

        return sb.toString()
    }
    /**
     * Delegates to Long's hash, so two instances holding the same number hash alike, which keeps
     * hashing consistent with equals.
     */
    override fun hashCode() = value.hashCode()

    /**
     * Identity short-circuits; otherwise any LongId holding the same number is equal, and null or
     * other types never are.
     */
    override fun equals(other: Any?) = this === other || other is LongId && value == other.value

    companion object {
        private val prefix = ""

        private fun toXorArray(s: String): CharArray {
            val localCharAr = s.toCharArray()
            val localCharArLen = localCharAr.size
            // Single-character strings get an extra xor
            if (localCharArLen < 2) {
                localCharAr[0] = (localCharAr[0].code xor 3).toChar()
            }
            return localCharAr
        }

        /**
         * @param key key combined with the per-position mask
         * @param localCharAr chars to decode in place
         * @return decoded, interned string
         */
        private fun xorDecode(key: Int, localCharAr: CharArray): String {
            val xcharArCached = localCharAr
            val xcharArlen = localCharAr.size
            var xi = 0
            val mask = key
            do {
                if (xcharArlen <= xi) {
                    break
                }
                xcharArCached[xi] = (xcharArCached[xi].code xor (mask xor when (xi % 7) {
                    0 -> 57
                    1 -> 64
                    2 -> 7
                    3 -> 121
                    4 -> 81
                    5 -> 65
                    else -> 3
                })).toChar()
                ++xi
            } while (true)
            val result = String(xcharArCached)
            return result.intern()
        }
    }
}
