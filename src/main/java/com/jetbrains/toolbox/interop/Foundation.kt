/*
 * Wraps Objective-C runtime and CoreFoundation calls in static helpers backed by one native
 * binding, which is loaded from a lazily built table of decoded strings. invoke by String turns
 * the name into a selector with createSelector and then calls invoke by Pointer, which sends the
 * message through objc_msgSend. The table is built when foundation is first initialized, because
 * foundation reads its entries.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.BaseRequest
import com.sun.jna.Native
import com.sun.jna.Pointer

object Foundation {
    /**
     * Chunks carry their own lengths. The first chunk has 3 chars, and the char code just before
     * each later chunk gives that chunk's length. For example, a char with code 4 at position 3
     * makes chars 4 to 7 the second chunk.
     */
    private val decodedStrings: Array<String> by lazy {
        val ss = Array(16) { "" }
        var i = 0
        var s = ""
        var length = s.length
        var i1 = -1
        var c = 3
        if (s.isEmpty()) return@lazy ss
        var s0 = s.substring(++i1, i1 + c)
        while (true) {
            // Entries fill the 16 slots in order. i carries over, so the second pass writes after
            // the entries from the first.
            ss[i++] = decodeString(109, decodeChars(s0))
            i1 += c
            if (i1 >= length) break
            c = s[i1].toInt()
            s0 = s.substring(++i1, i1 + c)
        }

        // the rest of the table is decoded with another key
        s = ""
        length = s.length
        i1 = -1
        c = 3
        s0 = s.substring(++i1, i1 + c)
        while (true) {
            ss[i++] = decodeString(4, decodeChars(s0))
            i1 += c
            if (i1 >= length) break
            c = s[i1].toInt()
            s0 = s.substring(++i1, i1 + c)
        }
        ss
    }

    /**
     * Entry 1 names the library, and entries 15 and 2 form the only load option.
     */
    private val foundation: NativeInteropFoundationMac =
            Native.load(
                    decodedStrings[1],
                    NativeInteropFoundationMac::class.java,
                    mapOf(decodedStrings[15] to decodedStrings[2]))

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    fun invoke(obj: ID, method: String, vararg args: Any): ID {
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        val id = foundation.objc_msgSend(obj, method, *args)
        if (BaseRequest.getMarkers() == null) {
            requestMarkers = arrayOfNulls<BaseRequest>(2)
        }
        return id
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        // The mask keeps the low 40 bits, so a result of -1 becomes 1099511627775.
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xFFFFFFFFFFL
    }

    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }

    private fun decodeChars(s: String): CharArray {
        return s.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].toInt() xor 17).toChar()
            }
        }
    }

    // XORs each char with the key and a value picked by its position
    private fun decodeString(i: Int, cs: CharArray): String {
        val length = cs.size
        var index = 0
        while (index < length) {
            // With key 109 at index 0, the mask is 109 xor 4 = 105.
            cs[index] = (cs[index].toInt() xor (i xor when (index % 7) {
                0 -> 4
                1 -> 54
                2 -> 29
                3 -> 60
                4 -> 39
                5 -> 123
                else -> 17
            })).toChar()
            index++
        }
        return String(cs).intern()
    }
}
