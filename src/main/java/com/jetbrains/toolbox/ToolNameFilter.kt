/*
 * Accepts a file name when it ends with a fixed suffix held in its string table.
 * ToolDetector.findSingleFile passes it to File.listFiles to pick the one matching file in an
 * install folder.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object ToolNameFilter : FilenameFilter {
    private val strings: Array<String> = Array(2) { "" }

    /**
     * The directory argument is ignored, so the decision rests on the name alone, and endsWith
     * compares case-sensitively.
     */
    override fun accept(dir: File?, name: String) = name.endsWith(strings[1])

    // Decodes length-prefixed chunks, each with key 59
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(2)
        val list = ""
        var index = 0
        var idx = -1
        val len = list.length
        var chunkSize = 4
        val key = 59
        while (true) {
            idx++
            val encChars = list.substring(idx, idx + chunkSize).toCharArray()
            if (encChars.size < 2) {
                encChars[0] = (encChars[0].code xor 0xf).toChar()
            }
            for (j in encChars.indices) {
                val saltVal = when (j % 7) {
                    0 -> 49
                    1 -> 96
                    2 -> 112
                    3 -> 33
                    4 -> 27
                    5 -> 38
                    else -> 15
                }
                encChars[j] = (encChars[j].code xor (key xor saltVal)).toChar()
            }
            result[index++] = String(encChars).intern()
            idx += chunkSize
            if (idx >= len) break
            chunkSize = list[idx].code
        }
        return result as Array<String>
    }
}
