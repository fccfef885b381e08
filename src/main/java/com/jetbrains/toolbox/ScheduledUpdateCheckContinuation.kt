/*
 * Performs one scheduled update check. It logs a start message, then asks the timer's owner for a
 * SCHEDULED_UPDATE only when PathRegistry reports an unrestricted connection, and logs instead
 * otherwise. In every case it ends by synchronizing the owner. Log text comes from a companion
 * table built like the one used for update notices: length-prefixed segments, a single-char
 * adjustment in mask, and a position-based XOR in decode.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ScheduledUpdateCheckContinuation(private val timer: CoroutineTimerTask) {

    suspend fun invokeSuspend() {
        val marker: String? = AppInfo.marker()

        Logger.info(strings[3])

        if (PathRegistry.hasUnrestrictedConnection()) {
            timer.owner.requestUpdate(UpdateReason.SCHEDULED_UPDATE)

            // After a request, the follow-up message is logged only when there is no marker.
            if (marker == null) Logger.info(strings[2])
        } else {
            Logger.info(strings[2])
        }

        // Runs on both paths, so synchronization happens whether or not an update was requested.
        timer.owner.synchronize(true)
    }

    private companion object {
        private val strings: Array<String> = Array(4) { "" }

        private fun decodeStrings(): Array<String> = Array(4) { "" }.also { decoded ->
            val next = unpack(decoded, 0, "", '\n', 38)
            // Begins at the index returned by the first call, so both groups fill one shared
            // four-slot array.
            unpack(decoded, next, "", '9', 69)
        }

        // Packed text: each segment is preceded by a char holding its length
        private fun unpack(target: Array<String>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            var position = -1
            var segmentLength = firstLength.code
            while (true) {
                position++
                target[index++] = decode(key, mask(packed.substring(position, position + segmentLength)))
                position += segmentLength
                // The returned index tells the caller where the next group of segments should
                // start.
                if (position >= packed.length) return index
                segmentLength = packed[position].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-char segments get an extra XOR before the shared decode.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x62).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 51
                    1 -> 110
                    2 -> 79
                    3 -> 76
                    4 -> 111
                    5 -> 101
                    else -> 98
                }
                // Each char is XORed with key xor a salt that cycles every seven positions. The
                // result is interned.
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
