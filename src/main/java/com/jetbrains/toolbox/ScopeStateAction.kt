/*
 * Publishes the Settings value it receives through SelfApi's publishState, keyed by the first
 * entry of its private string table. The table's entries are unpacked from length-prefixed runs
 * and unmasked by XOR.
 */
package com.jetbrains.toolbox

internal class ScopeStateAction(private val controller: SelfApi) :
    suspend (Settings) -> Unit {
    /**
     * The incoming Settings is passed straight through, with no checks or changes.
     */
    override suspend fun invoke(agents: Settings) {
        controller.publishState(
            Strings.values[0], agents
        )
    }

    private object Strings {
        // Unpacks the length-prefixed string table and decodes each entry
        val values: Array<String> = Array(3) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            val length = "".length
            var chunkLength = '\u001b'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(data.substring(pos, pos + chunkLength), 65)
                // After this step pos points at the character holding the next run's length.
                // Reaching the data length ends the loop, so the last entry needs no length after
                // it.
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = data[pos].code
            }
            result as Array<String>
        }

        // Reverses the XOR masking of a string table entry
        private fun decode(str: String, key: Int): String {
            var cArr: CharArray = str.toCharArray()
            if (cArr.size < 2) {
                cArr[0] = (cArr[0].code xor 36).toChar()
            }

            var rawKeys: IntArray = intArrayOf(93, 73, 61, 63, 65, 16, 36)
            val rawKeyLen: Int = rawKeys.size
            val cArrLen = cArr.size
            var i = 0

            while (cArrLen > i) {
                var c: Char = cArr[i]
                val keyIndex = i % rawKeyLen
                // key xor rawKeys[keyIndex] is the mask for this position. With key 65 and
                // rawKeys[4] also 65, the mask at index 4 is 0, which leaves that character
                // unchanged.
                cArr[i] = (c.code xor (key xor rawKeys[keyIndex])).toChar()

                i += 1
            }

            return String(cArr).intern()
        }
    }
}
