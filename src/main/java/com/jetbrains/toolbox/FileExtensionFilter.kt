/*
 * Accepts regular files whose extension equals the only entry of strings. The private helpers
 * decode strings from a blob split into length-prefixed segments, with each char XORed with the
 * seed and a seven-entry table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Accepts regular files whose extension matches a fixed value.
 */
internal object FileExtensionFilter : FileFilter {

    /**
     * isFile is checked first, so directories whose names carry a matching suffix are rejected.
     */
    override fun accept(pathname: File) = pathname.isFile && pathname.extension == strings[0]

    private val strings: Array<String> = List(1) { "" }.toTypedArray()

    private fun decodeStrings(blob: String, firstLength: Int, seedValue: Int): List<String> {
        val result = ArrayList<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result += decryptChars(seedValue, prepareKey(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) {
                break
            }
            // Each following string is preceded by a char holding its length
            length = blob[index].code
            index++
        }
        return result
    }

    private fun decryptChars(seedValue: Int, key: CharArray): String {
        fun partOf(value: Int, key: Int): Int {
            val parts = listOf(33, 61, 5, 122, 53, 83, 80)

            return key xor parts[value % parts.size]
        }

        // Each output char is the input char XOR the seed XOR parts[index % 7]; intern makes equal
        // decoded strings share one instance.
        return key
            .mapIndexed { index, char -> partOf(index, seedValue) xor char.code }
            .map { char -> char.toChar() }
            .toCharArray()
            .run { String(this) }
            .intern()
    }

    private fun prepareKey(cypher: String): CharArray {
        return cypher
            .toCharArray()
            .apply {
                // A one-char segment is XORed with 80, the table's last entry, here and then again
                // in decryptChars.
                if (size < 2) {
                    set(0, (get(0).code xor 80).toChar())
                }
            }
    }

}
