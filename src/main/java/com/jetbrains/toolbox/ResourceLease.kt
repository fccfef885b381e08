/*
 * Wraps one slot of a LeasePool in a Closeable, so that closing it, for example at the end of a
 * use block, hands that slot back to the pool through release.
 */
package com.jetbrains.toolbox

import java.io.Closeable

class ResourceLease<T>(
    private val source: LeasePool<T>,
    private val slot: Int
) : Closeable {
    companion object {
        private val paramName = ""

        private fun toXorChars(s: String): CharArray {
            val r = s.toCharArray()
            if (r.size < 2) {
                r[0] = (r[0].code xor 0x36).toChar()
            }
            return r
        }

        /**
         * Each char is XORed with k combined with a value from a seven-step cycle over its
         * position; the result is interned.
         */
        private fun decode(k: Int, r: CharArray): String {
            for (i in r.indices) {
                val xor = when (i % 7) {
                    0 -> 'S'.code
                    1 -> 19
                    2 -> 63
                    3 -> 93
                    4 -> 68
                    5 -> 120
                    else -> 54
                }

                r[i] = (r[i].code xor (k xor xor)).toChar()
            }
            val value = String(r)
            return value.intern()
        }
    }

    /**
     * Each call forwards the stored slot index to the pool.
     */
    fun release() {
        source.release(slot)
    }

    override fun close() {
        release()
    }
}
