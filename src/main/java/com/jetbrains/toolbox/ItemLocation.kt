/*
 * Presents a file-backed base image whose feed item comes from the patch applier's app. Its
 * toString joins the applier's app, work directory and patches with entries from a per-class
 * string table. The companion holds that table and helpers that split a source string into
 * length-prefixed segments and XOR each character to rebuild it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File

/**
 * Base image item backed by a file, described through the patch applier that created it.
 */
class ItemLocation internal constructor(private val applier: PatchApplier, file: File) : BaseImageItem {
    /**
     * Read once at construction, so a later change to applier.app does not change item.
     */
    override val item: FeedItem = applier.app.item

    override val appDir: File = file

    override fun toString(): String {
        val builder = java.lang.StringBuilder()
        // The table entries are used in the order 2, 1, 0, one before each applier field, and a
        // literal ')' closes the text.
        return builder
            .append(strings[2])
            .append(applier.app)
            .append(strings[1])
            .append(applier.workDir)
            .append(strings[0])
            .append(applier.patches)
            .append(')')
            .toString()
    }

    // String table decoded once when the class is loaded
    companion object {
        private val strings: Array<String> = Array(3) { "" }

        /**
         * The first segment has length 6. After each segment, the char right after it gives the
         * next segment's length by its code, and reading starts one past that char. Segments are
         * decoded with key 20 and fill the three slots in order.
         */
        private fun buildStrings(): Array<String> {
            val ss = Array(3, { "" })
            var i = 0
            val s = ""
            val length = "".length
            var c = 6
            var i1 = -1
            while (true) {
                i1++
                val s1 = decodeString(20, decodeChars(s.substring(i1, i1 + c)))
                ss[i++] = s1
                i1 += c
                if (i1 >= length) break
                c = s[i1].code
            }

            return ss
        }

        /**
         * An array of exactly one char has that char XORed with a fixed constant. Longer arrays
         * come back unchanged.
         */
        private fun decodeChars(s: String): CharArray {
            var cs = (s as java.lang.String).toCharArray()
            if (cs.size < 2) {
                val cs3 = cs
                val cs4 = cs3
                var i3 = 0
                cs3[i3] = cs4[i3].toInt().xor(53).toChar()
            }

            return cs
        }

        /**
         * Works in place: the char at index i2 is XORed with the cycle entry for i2 % 7 combined
         * with j. For example, index 9 uses the entry for 2. The result is interned, and XOR being
         * its own inverse means a second pass restores the input.
         */
        private fun decodeString(j: Int, cs: CharArray): String {
            var i1: Int
            var i2: Int
            run {
                var cs2 = cs
                i1 = cs2.size
                i2 = 0
            }
            while (true) {
                if (i1 <= i2) {
                    return (String(cs) as java.lang.String).intern()
                }
                var i4 = cs[i2].toInt()
                var i3 = run {
                    var i: Int
                    when (i2 % 7) {
                        0 -> i = 56
                        1 -> i = 33
                        2 -> i = 36
                        3 -> i = 36
                        4 -> i = 11
                        5 -> i = 118
                        else -> i = 53
                    }

                    i
                }

                cs[i2] = i4.xor(i3.xor(j)).toChar()
                i2++
            }

        }
    }
}
