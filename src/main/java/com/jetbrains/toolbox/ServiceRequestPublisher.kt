/*
 * Acts as a suspend function from String to Unit. Each call wraps the string, together with the
 * controller's current session context, in a ServiceRequest and publishes it through SelfApi under
 * a name taken from the companion's string table.
 */
package com.jetbrains.toolbox

/**
 * Wraps the received string in a service request and publishes it through the controller.
 */
internal class ServiceRequestPublisher(private val controller: SelfApi) : suspend (String) -> Unit {

    override suspend fun invoke(req: String) {
        // The context is read on each call, so a request carries the session context current at
        // that moment.
        controller.publish(strings[1], ServiceRequest(controller.session.context, req) as SessionInfo)
    }

    private companion object {
        // Decoded once when the class is loaded.
        private val strings: Array<String> = Array(3) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            // The first chunk is 0x2f characters long, and 0x2f is also the key. Each later chunk
            // is preceded by one length character, which pos++ at the top of the loop skips.
            var chunkLength = 0x2f
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(0x2f, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // Reading stops once the offset reaches the end of data, so the table gets one
                // entry per chunk, at most three.
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
            result as Array<String>
        }

        // A single-character chunk gets an extra xor on its only character.
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        // Xors every character with the key and a mask that repeats every seven positions.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 0x63
                    1 -> 0x55
                    2 -> 0x45
                    3 -> 0x31
                    4 -> 0x42
                    5 -> 0x51
                    else -> 0x75
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
