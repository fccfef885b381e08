package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.UsageReporter
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Basic session info: a [KeyValuePair] of meta data and its source, plus optional fields that
 * fall back to their defaults when they are not given.
 */
@Serializable
internal data class SessionInfo(
    val meta: KeyValuePair,
    val source: EventPayload,
    val title: String = strings[13],
    val deviceId: String = UsageReporter.collectDeviceId(),
    val label: String = "",
    val locale: String = strings[20],
    val timestamp: Long = Instant.now().toEpochMilli()
) {
    // a usage event's group and its counter or state part, as UsageReporter names them
    val group: KeyValuePair get() = meta
    val content: EventPayload get() = source

    companion object {
        private val strings: Array<String> = Array(22) { "" }

        // The string table is kept XOR-encoded in two blocks; after the first entry of a block,
        // every entry is preceded by a char holding its length.
        private fun decodeStrings(): Array<String> {
            val table = Array(22) { "" }
            val next = decodeBlock(table, 0, "", 4, 41)
            decodeBlock(table, next, "", 9, 73)
            return table
        }

        private fun decodeBlock(table: Array<String>, start: Int, block: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decodeString(key, toXorChars(block.substring(pos, pos + length)))
                pos += length
                if (pos >= block.length) {
                    return count
                }
                length = block[pos].code
            }
        }

        private fun toXorChars(data: String): CharArray {
            val temp = data.toCharArray()
            if (temp.size < 2) {
                temp[0] = (temp[0].code xor 0x79).toChar()
            }
            return temp
        }

        private fun decodeString(key: Int, encrypted: CharArray): String {
            for (i in encrypted.indices) {
                val fkey = when (i % 7) {
                    0 -> 117
                    1 -> 13
                    2 -> 7
                    3 -> 48
                    4 -> 88
                    5 -> 47
                    else -> 121
                }
                encrypted[i] = (encrypted[i].code xor (key xor fkey)).toChar()
            }
            return String(encrypted).intern()
        }
    }
}
