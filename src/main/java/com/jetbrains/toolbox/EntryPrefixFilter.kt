/*
 * Accepts names starting with the third entry of strings, provided the listed directory itself
 * exists as a file or folder. The private helpers decode strings from length-prefixed segments
 * whose chars are XORed with the seed and a table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts names that start with a fixed prefix when the given directory is
 * either a regular file or a folder.
 */
internal object EntryPrefixFilter : FilenameFilter {

    /**
     * Unlike DirectoryPrefixFilter, the existence check is on dir rather than on the named entry,
     * so any matching name inside an existing directory passes.
     */
    override fun accept(dir: File, name: String) = name.startsWith(strings[2]) && (dir.isFile || dir.isDirectory)

    private val strings: Array<String> = List(3) { "" }.toTypedArray()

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
            // The char at index i uses parts[i % 7], so index 9 picks parts[2]; partOf returns the
            // seed XORed with that entry.
            val parts = listOf(8, 90, 34, 69, 60, 88, 122)

            return key xor parts[value % parts.size]
        }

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
                if (size < 2) {
                    set(0, (get(0).code xor 122).toChar())
                }
            }
    }
}
