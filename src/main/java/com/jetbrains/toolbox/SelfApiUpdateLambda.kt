package com.jetbrains.toolbox

/**
 * Publishes the received event through the controller, then refreshes the session state.
 */
internal class SelfApiUpdateLambda(private val controller: SelfApi) : suspend (ScopeEvent) -> Unit {

    override suspend fun invoke(req: ScopeEvent) {
        val info = req as SessionInfo
        controller.publish(strings[2], info)
        controller.state.sendSession(true)
    }

    private companion object {
        // Decoded once when the class is loaded.
        private val strings: Array<String> = Array(3) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            var chunkLength = 0x2f
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(0x9, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
            result as Array<String>
        }

        // A single-character chunk gets an extra xor on its only character.
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        // Xors every character with the key and a mask that repeats every seven positions.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 0x4c
                    1 -> 0x5d
                    2 -> 0x7e
                    3 -> 0x28
                    4 -> 0x24
                    5 -> 0x2d
                    else -> 0x4c
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
