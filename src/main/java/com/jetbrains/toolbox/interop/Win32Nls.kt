/*
 * Binds the Windows call that returns the active ANSI code page and holds the binding once in
 * INSTANCE.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int

    companion object {
        /**
         * If loading yields null, a stub whose GetACP returns 0 is used, so callers get 0 rather
         * than a null binding.
         */
        val INSTANCE: Win32Nls = Native.load("", Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?: object: Win32Nls {
            override fun GetACP(): Int {
                return 0
            }
        }
        private fun decodeChars(s: String): CharArray {
            return s.toCharArray().also {
                if (it.size < 2) {
                    it[0] = (it[0].toInt() xor 6).toChar()
                }
            }
        }
        // XORs each char with the key and a value picked by its position
        private fun decodeString(i: Int, cs: CharArray): String {
            val length = cs.size
            var index = 0
            while (index < length) {
                // At index 6 and every seventh index after it, the else branch applies, so the
                // char is XORed with i xor 6.
                cs[index] = (cs[index].toInt() xor (i xor when (index % 7) {
                    0 -> 89
                    1 -> 111
                    2 -> 120
                    3 -> 96
                    4 -> 121
                    5 -> 20
                    else -> 6
                })).toChar()
                index++
            }
            return String(cs).intern()
        }
    }
}
