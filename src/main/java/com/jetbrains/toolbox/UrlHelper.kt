package com.jetbrains.toolbox

import java.net.URI

/**
 * Filters tools by application type and extracts parts of addresses.
 */
class UrlHelper private constructor() {

    /**
     * @param items           list of the tools to filter
     * @param applicationType application type to match, ignoring case
     * @return the tools whose application types contain the given one.
     */
    fun filterByApplicationType(items: List<ToolboxContext>, applicationType: String): List<ToolboxContext> {
        val _debug = AppInfo.marker()
        val filteredContext = ArrayList<ToolboxContext>()
        for (toolboxContext in items) {
            val typeList = listOf(toolboxContext.item.applicationType)
            val contain = typeList?.any { applicationType.equals(it, ignoreCase = true) } ?: false
            if (contain) {
                filteredContext.add(toolboxContext)
                if (_debug == null) {
                    break
                }
            }
        }
        return filteredContext
    }

    /**
     * @param addr raw address from which to extract the info
     * @return the first part of the split host
     */
    fun getHost(addr: String): String {
        val source = strings[2]
        val myUrl: URI
        myUrl = try {
            URI(addr.trim())
        } catch (exception: Throwable) {
            ErrorReporter.throwWithCause(source + strings[4] + exception.message, exception)
        }

        return myUrl.host.split("")[0]
    }

    /**
     * @param addr raw address from which to extract the info
     * @return the part of the split path at index 1, or an empty string if there is none.
     */
    fun getPathSegment(addr: String): String {
        val source = strings[3]
        val myUrl: URI
        myUrl = try {
            URI(addr.trim())
        } catch (exception: Throwable) {
            ErrorReporter.throwWithCause(source + strings[1] + exception.message, exception)
        }

        val split = myUrl.path.split("")
        return if (split.size > 1) split[1] else ""
    }

    companion object {
        val instance = UrlHelper()

        private val strings: Array<String> = Array(10) { "" }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> = arrayOfNulls<String>(10).also {
            val count = unpack("", '\u0004', 59, it, 0)
            unpack("", '\u000f', 83, it, count)
        } as Array<String>

        /**
         * Splits a packed literal into length-prefixed parts, decodes each part into [out]
         * starting at [start] and returns the next free index.
         */
        private fun unpack(packed: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var position = 0
            while (true) {
                out[index++] = decode(key, mask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                length = packed[position].code
                position++
            }
        }

        /** Flips the first char of a part shorter than two chars. */
        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        /** Decodes an obfuscated string literal. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 80
                    1 -> 107
                    2 -> 30
                    3 -> 1
                    4 -> 10
                    5 -> 105
                    else -> 113
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
