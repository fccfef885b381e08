/*
 * Binds, through JNA with Unicode options, the Windows calls that build and free a user
 * environment block for a token handle. A successful CreateEnvironmentBlock leaves the block's
 * address in the reference it is given, and that pointer is what DestroyEnvironmentBlock takes
 * back.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Win32Userenv : StdCallLibrary {

    /**
     * Returns true on success; only then does lpEnvironment.value hold a block that the caller
     * must later release.
     */
    fun CreateEnvironmentBlock(
        lpEnvironment: PointerByReference,
        phToken: WinNT.HANDLE,
        inherit: Boolean
    ): Boolean

    fun DestroyEnvironmentBlock(
        pEnvironment: Pointer
    ): Boolean

    companion object {
        val INSTANCE: Win32Userenv = Native.load("", Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)

        /**
         * A single-char string has that char XORed with 0x60; longer strings come back as plain
         * char arrays.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed in place with key xor a mask picked by index mod 7, so running it
         * twice with the same key gives back the input; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 86
                    1 -> 71
                    2 -> 105
                    3 -> 32
                    4 -> 7
                    5 -> 28
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
