package com.jetbrains.toolbox

import java.io.File

/**
 * The state of tool.
 *
 * @property isDetected True if we have detected a tool. File could exist but the detect can be with errors.
 * @property file The tool (application) file.
 * @property version The tool version string to show.
 * @property location The tool installation location.
 * @property isInstalling Installation is in progress.
 */
data class ToolInstallState(
    val isDetected: Boolean,
    val file: File,
    val version: String,
    val location: String,
    val isInstalling: Boolean
) {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = Array(4) { "" }

        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunk = 16
            var pos = -1
            var key = 119
            var secondBlob = false
            while (true) {
                pos++
                result[count++] = decode(key, prepare(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = blob[pos].code
                    continue
                }
                if (secondBlob) break
                secondBlob = true
                blob = ""
                length = blob.length
                chunk = 9
                pos = -1
                key = 15
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val part = when (index % 7) {
                    0 -> 79
                    1 -> 126
                    2 -> 29
                    3 -> 111
                    4 -> 123
                    5 -> 10
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor part)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return "${strings[2]}$file"
    }
}
