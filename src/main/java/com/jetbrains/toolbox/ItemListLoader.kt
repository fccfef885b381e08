/*
 * Fills the custom-names field of an AppSettings model for one installation. It reads all entries
 * from the provider's current state and drops the entry whose current installation is the item
 * being populated. It then gathers the remaining channel names, skips empty ones, and wraps them
 * in UsedNames. The asynchronous hook has an empty body, so all the work happens in populate.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.UsedNames

class ItemListLoader(private val provider: EventSink) : ItemAction {
    override fun populate(item: ToolInstallation, model: AppSettings) {
        // Leaving out the item itself stops its own name from counting as taken; the match uses ==
        // on getCurrent().
        model.customNames = UsedNames(provider.state()
            .entries()
            .filterNot { it.getCurrent() == item }
            .map { it.getChannelName() }
            .filterNot { it.isEmpty() })
    }

    /**
     * Has an empty body, so calling it adds nothing to what populate sets.
     */
    override suspend fun populateAsync(item: ToolInstallation, model: AppSettings) {
    }

    companion object {
        private val strings: Array<String> = Array(1) { "" }

        private fun decodeStrings(): Array<String> = emptyArray<String>().run {
                val strings = ArrayList<String>()
                val encoded = ""
                var index = -1
                val length = encoded.length
                var chunkLength = 4
                while (true) {
                    index++
                    val chunk = encoded.substring(index, index + chunkLength)
                    val chars = chunk.toCharArray()
                    val result = decodeChars(chars)
                    System.arraycopy(result, 0, chars, 0, result.size)
                    strings.add(decodeString(109, chars))
                    index += chunkLength
                    if (index >= length) {
                        break
                    }

                    // Later chunk lengths are read from the char code of the character that comes
                    // before each chunk.
                    chunkLength = encoded[index].toInt()
                }

                strings.toTypedArray()
            }

        private fun decodeChars(b: CharArray): CharArray {
            return b.apply {
                if (size < 2) {
                    // Single-character chunks get one extra XOR before decodeString applies the
                    // position-based XOR.
                    b[0] = (b[0].code xor '{'.code).toChar()
                }
            }
        }

        private fun decodeString(key: Int, b: CharArray): String {
            for (c in b.indices) {
                b[c] = (b[c].code xor (key xor (when (c % 7) {
                    0 -> 120
                    1 -> 116
                    2 -> 107
                    3 -> 30
                    4 -> 17
                    5 -> 86
                    else -> 123
                }))).toChar()
            }
            return String(b).intern()
        }

    }
}
