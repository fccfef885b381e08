/*
 * Binds the process-enumeration call on Windows only and leaves INSTANCE null on other platforms,
 * so callers must check it before use. The library name and the failure message come from a
 * two-entry table. The table is built when the companion first initializes, from length-prefixed
 * chunks run through the XOR pass below.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native

interface Win32Psapi : Library {
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean

    companion object {
        val INSTANCE: Win32Psapi? = run {
            // The first chunk is 77 chars long, and each later chunk's length comes from the char
            // code just before it.
            val decodedStrings: Array<String> = run {
                val ss = Array(2) { "" }
                var i = 0
                val s = ""
                var i1 = -1
                var c = 77
                if (s.isEmpty()) return@run ss
                var s0 = s.substring(++i1, i1 + c)
                val length = s.length
                while (true) {
                    // Slot 0 holds the message for a failed load and slot 1 the library name, as
                    // used below.
                    ss[i++] = decodeString(74, decodeChars(s0))
                    i1 += c
                    if (i1 >= length) break
                    c = s[i1].toInt()
                    s0 = s.substring(++i1, i1 + c)
                }
                ss
            }

            if (PlatformInfo.isWindows()) {
                // A null load result is turned into a NullPointerException that carries the
                // decoded message.
                Native.loadLibrary(decodedStrings[1], Win32Psapi::class.java) ?: throw NullPointerException(decodedStrings[0])
            } else null
        }
        private fun decodeChars(s: String): CharArray {
            return s.toCharArray().also {
                if (it.size < 2) {
                    it[0] = (it[0].toInt() xor 33).toChar()
                }
            }
        }
        // XORs each char with the key and a value picked by its position
        private fun decodeString(i: Int, cs: CharArray): String {
            val length = cs.size
            var index = 0
            while (index < length) {
                cs[index] = (cs[index].toInt() xor (i xor when (index % 7) {
                    0 -> 29
                    1 -> 34
                    2 -> 55
                    3 -> 36
                    4 -> 54
                    5 -> 98
                    else -> 33
                })).toChar()
                index++
            }
            return String(cs).intern()
        }
    }
}
