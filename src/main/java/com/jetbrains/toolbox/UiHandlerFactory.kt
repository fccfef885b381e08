/*
 * Picks a Notifier for the current OS and supplies a label, both reached through the
 * Notifier.Companion extensions at the end. It carries its own length-prefixed XOR decoding
 * helpers with different constants.
 */
package com.jetbrains.toolbox

object UiHandlerFactory {

    private val strings = List(2) { "" }

    fun createHandler(uiApi: UiApi): Notifier {
        // Checks run Linux, Windows, macOS in that order and the first true flag wins; if none is
        // set, messages only reach the log.
        return when {
            AppSettings.isLinux -> DBusNotifier()
            AppSettings.isWindows -> DelegatingNotifier(uiApi)
            AppSettings.isMacOs -> MacNotifier()
            else -> LogOnlyUiApi()
        }
    }

    fun getLabel(): String = strings[1]

    private fun decodeStrings(): List<String> {
        val result = ArrayList<String>()
        decodeSegment("", 5, 80, result)
        return result
    }

    // a segment holds length-prefixed parts; the first length is given by the caller
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var partLength = firstLength
        var index = -1
        while (true) {
            index++
            out += unmask(key, toMaskedChars(data.substring(index, index + partLength)))
            index += partLength
            if (index >= data.length) break
            partLength = data[index].code
        }
    }

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Single-character parts get an extra XOR with 0x53 before unmasking.
            chars[0] = (chars[0].code xor 0x53).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 53
                1 -> 95
                2 -> 105
                3 -> 32
                4 -> 78
                5 -> 46
                else -> 83
            }
            // Each char is XORed with key xor a mask that repeats every 7 positions; at position 0
            // with key 80 that is 80 xor 53 = 101, and applying it twice restores the char.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}

fun Notifier.Companion.create(installer: UiApi): Notifier = UiHandlerFactory.createHandler(installer)

fun Notifier.Companion.title(): String = UiHandlerFactory.getLabel()
