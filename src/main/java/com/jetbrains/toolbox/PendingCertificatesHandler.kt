/*
 * Acts as a suspend (ScopeUpdate) -> Unit callback. It casts the update to SessionInfo and
 * publishes it through SelfApi under entry 2 of a three-entry name table held in the private
 * companion.
 */
package com.jetbrains.toolbox

/**
 * Publishes the received update through the controller.
 */
internal class PendingCertificatesHandler(private val controller: SelfApi) : suspend (ScopeUpdate) -> Unit {

    override suspend fun invoke(req: ScopeUpdate) {
        // The cast throws ClassCastException when the update is not a SessionInfo.
        val info = req as SessionInfo
        controller.publish(strings[2], info)
    }

    private companion object {
        // Decoded once when the class is loaded.
        private val strings: Array<String> = Array(3) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            // The first chunk length is 0xa (10). Each later length is the code of the character
            // after the previous chunk.
            var chunkLength = 0xa
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(0x26, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // Stops after the chunk that ends at or past the end of the data.
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
            // The unchecked cast relies on every slot having been filled.
            result as Array<String>
        }

        // A single-character chunk gets an extra xor on its only character.
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        // Xors every character with the key and a mask that repeats every seven positions.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 0xa
                    1 -> 0x25
                    2 -> 0x1e
                    3 -> 0x2b
                    4 -> 0x1c
                    5 -> 0x4a
                    else -> 0x49
                }
                // For example, position 8 gives 8 % 7 = 1 and mask 0x25, so the character is xored
                // with 0x26 xor 0x25 = 0x03.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
