/*
 * Holds a serializable settings record of flags, optional texts, a path, tags, a version and a
 * migration marker. The `set` operator assigns one property by name from a JSON element.
 * `toString` prints each property behind a label from the companion's 36-entry table. The
 * companion also holds helpers that turn encoded chunks into interned strings by XOR with a key
 * and a repeating seven-value mask.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * kotlinx serialization writes `migrated` under the key `__MIGRATED__` and every other property
 * under its own name, and it fills keys missing from the input with these defaults.
 */
@Serializable
data class ServerSettings(

    var label: String? = null,
    var enabled: Boolean = true,
    var autoUpdate: Boolean = true,
    var notifications: Boolean = true,
    var telemetry: Boolean = true,

    var description: String? = null,
    var hidden: Boolean = false,
    var readOnly: Boolean = false,

    var path: String = STRINGS[4],

    val tags: MutableList<String> = mutableListOf<String>(),
    var comment: String? = null,

    var version: String? = STRINGS[30],
    @SerialName("__MIGRATED__")
    var migrated: Boolean = false,


) {
    /**
     * Text properties take the primitive's content and flags take its boolean. A non-primitive
     * element or non-boolean content throws from kotlinx. A name with no match changes nothing,
     * and `tags`, `comment` and `version` have no branch here.
     */
    operator
    fun set(field: String, value: JsonElement) {
        when (field) {
            STRINGS[34] -> label = value.jsonPrimitive.content
            STRINGS[23] -> enabled = value.jsonPrimitive.boolean
            STRINGS[29] -> autoUpdate = value.jsonPrimitive.boolean
            STRINGS[28] -> notifications = value.jsonPrimitive.boolean
            STRINGS[26] -> telemetry = value.jsonPrimitive.boolean
            STRINGS[10] -> description = value.jsonPrimitive.content
            STRINGS[12] -> hidden = value.jsonPrimitive.boolean
            STRINGS[31] -> readOnly = value.jsonPrimitive.boolean
            STRINGS[5] -> path = value.jsonPrimitive.content
            STRINGS[1] -> migrated = value.jsonPrimitive.boolean
        }
    }

    override fun toString(): String {
        return "${STRINGS[17]}$label${STRINGS[19]}$enabled${STRINGS[13]}$autoUpdate${STRINGS[6]}$notifications" +
            "${STRINGS[18]}$telemetry${STRINGS[21]}$description${STRINGS[2]}$hidden${STRINGS[33]}$readOnly" +
            "${STRINGS[15]}$path${STRINGS[35]}$tags${STRINGS[9]}$comment${STRINGS[3]}$version" +
            "${STRINGS[11]}$migrated"
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = Array(36) { "" }

        /**
         * Reads two data passes, each with its own XOR key and first chunk length. The first chunk
         * starts at index 0. The char code right after each chunk gives the next chunk's length,
         * and the loop's `pos++` steps past that code. After the second pass the loop stops, and
         * the table is cast on the assumption that every slot was filled.
         */
        private fun decodeStrings(): Array<String> = run {
            val table = arrayOfNulls<String>(36)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0013'.code
            var pos = -1
            var key = 126
            var secondPart = false
            while (true) {
                pos++
                table[count++] = decode(key, scramble(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u001a'.code
                pos = -1
                key = 81
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Only a one-char chunk is altered, by XOR with 0x5b. Longer chunks pass through
         * unchanged.
         */
        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every seven chars and is XORed with `key`. For example, index 8 gives 8
         * % 7 = 1, mask 57, and with key 126 each char there is XORed with 126 xor 57 = 71.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 51
                    1 -> 57
                    2 -> 32
                    3 -> 12
                    4 -> 22
                    5 -> 84
                    else -> 91
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
