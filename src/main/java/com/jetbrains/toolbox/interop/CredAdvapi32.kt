/*
 * Declares JNA stdcall bindings for reading, writing and deleting stored credentials and for
 * freeing the buffer a read returns, all loaded once into INSTANCE. A successful CredRead fills
 * pcredential with native memory, and that memory is released by passing it to CredFree.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface CredAdvapi32 : StdCallLibrary {
    fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

    fun CredFree(credential: Pointer)

    companion object {
        // UNICODE_OPTIONS makes JNA pass String parameters as wide strings and call the W-suffixed
        // entry points.
        val INSTANCE: CredAdvapi32 = Native.load("", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
        private fun decodeChars(s: String): CharArray {
            return s.toCharArray().also {
                if (it.size < 2) {
                    it[0] = (it[0].toInt() xor 92).toChar()
                }
            }
        }
        // XORs each char with the key and a value picked by its position
        private fun decodeString(i: Int, cs: CharArray): String {
            val length = cs.size
            var index = 0
            while (index < length) {
                // At index 9, 9 % 7 = 2, so that char is XORed with i xor 3. Running the same pass
                // twice gives back the input.
                cs[index] = (cs[index].toInt() xor (i xor when (index % 7) {
                    0 -> 100
                    1 -> 2
                    2 -> 3
                    3 -> 77
                    4 -> 47
                    5 -> 51
                    else -> 92
                })).toChar()
                index++
            }
            return String(cs).intern()
        }
    }
}
