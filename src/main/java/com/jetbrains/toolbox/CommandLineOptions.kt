/*
 * Answers questions about a fixed array of command-line entries. Each flag method checks whether
 * one entry from the companion's strings table appears anywhere in the array. The two value
 * methods find an entry and convert the entry right after it. The strings table belongs to the
 * companion, so all instances share it. Lookups use fixed positions in that table, so its order
 * must not change.
 */
package com.jetbrains.toolbox

class CommandLineOptions(val entries: Array<String>) {

    fun hasFlagA(): Boolean = strings[5] in entries

    fun hasFlagB(): Boolean = strings[0] in entries

    fun hasFlagC(): Boolean = strings[4] in entries

    fun disallowsAutostart(): Boolean = strings[6] in entries

    fun hasFlagE(): Boolean = strings[7] in entries

    fun hasFlagF(): Boolean = strings[3] in entries

    fun getValue(): String {
        // Returns an empty string when the option is absent or is the last entry, so a missing
        // option looks the same as an empty value.
        return findValue(entries, strings[8]).orEmpty()
    }

    fun getLongValue(): Long {
        // Falls back to 0 when the option is missing and also when the next entry is not a valid
        // Long; for example, "abc" gives 0.
        return findConvertedValue(entries, strings[1], { it.toLongOrNull() }) ?: 0L
    }

    private fun findValue(args: Array<String>, arg: String): String? {
        return findConvertedValue(args, arg, { it })
    }

    // Converts the entry that follows the given argument, if there is one
    private fun <T> findConvertedValue(args: Array<String>, arg: String, convert: (String) -> T): T? {
        // indexOf finds only the first match, so a repeated option uses the value after its first
        // appearance.
        val index = args.indexOf(arg)

        // The upper bound rejects an option in last position: with 3 entries and the option at
        // index 2, 2 < 2 fails and null is returned.
        if (index >= 0 && index < args.size - 1) {
            return convert(args[index + 1])
        }

        return null
    }

    companion object {
        private val strings: Array<String> = Array(9) { "" }

        private fun decodeStrings(): Array<String> = emptyArray<String>().run {
                val strings = ArrayList<String>()
                decodeSegment(strings, "", 10, 21)
                decodeSegment(strings, "", 9, 24)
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

                // Every chunk after the first takes its length from the char code of the character
                // just before it.
                chunkLength = encoded[index].code
            }
        }

        private fun decodeChars(b: CharArray): CharArray {
            return b.apply {
                if (size < 2) {
                    b[0] = (b[0].code xor 0x1e).toChar()
                }
            }
        }

        private fun decodeString(key: Int, b: CharArray): String {
            for (c in b.indices) {
                // Each char is XORed with the key and with one of seven values, chosen by its
                // position mod 7.
                b[c] = (b[c].code xor (key xor (when (c % 7) {
                    0 -> 81
                    1 -> 56
                    2 -> 75
                    3 -> 37
                    4 -> 54
                    5 -> 117
                    else -> 30
                }))).toChar()
            }
            return String(b).intern()
        }

    }
}
