/*
 * Handles a unit-typed suspend callback in two steps: it sends one text response through the D-Bus
 * sender that SelfApi supplies, then completes the controller's shutdown signal. The private
 * Strings object supplies the table entries used as the response's first two arguments, and its
 * decode routine unmasks each entry with a per-position XOR key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.DbusRequestHandler

internal class AfterUnitHandler(private val controller: SelfApi) :
    suspend (Unit) -> Unit {
    override suspend fun invoke(inValue: Unit) {
        val handler = controller.getDbusSender()
        handler.send(DbusRequestHandler.createTextResponse(
            Strings.values[2],
            Strings.values[3],
            ""
        ))

        // This runs only after send returns, so nothing waiting on this signal can go ahead before
        // the response has been handed to the sender.
        controller.shutdownSignal.complete()
    }

    private object Strings {
        // Unpacks two length-prefixed string tables, each decoded with its own key
        val values: Array<String> = Array(4) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var index = 0

            var data = ""
            var length = "".length
            // Each entry is a run of characters followed by one character whose code gives the
            // next run's length. With a first length n, entry 0 covers positions 0..n-1 and the
            // next length sits at n.
            var chunkLength = '/'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(data.substring(pos, pos + chunkLength), 103)
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = data[pos].code
            }

            data = ""
            length = "".length
            chunkLength = '\r'.code
            pos = -1
            while (true) {
                pos++
                result[index++] = decode(data.substring(pos, pos + chunkLength), 44)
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
                cArr[0] = (cArr[0].code xor 51).toChar()
            }

            var rawKeys: IntArray = intArrayOf(65, 114, 13, 32, 74, 101, 51)
            val rawKeyLen: Int = rawKeys.size
            val cArrLen = cArr.size
            var i = 0

            while (cArrLen > i) {
                var c: Char = cArr[i]
                val keyIndex = i % rawKeyLen
                // The mask is key xor rawKeys[i % 7], so index 9 reuses rawKeys[2]. XOR undoes
                // itself, so masking twice with the same key restores the original character.
                cArr[i] = (c.code xor (key xor rawKeys[keyIndex])).toChar()

                i += 1
            }

            return String(cArr).intern()
        }
    }
}
