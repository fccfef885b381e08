/*
 * Checks installations and patches before PatchPlanner uses them. tryResolve and tryVerifyPatch
 * wrap the throwing checks and turn any Throwable into false. prepareExtractDir resolves the
 * installation's configured relative file under its directory and requires a regular file inside
 * that directory. validate accepts a patch only when its name equals one string-table entry.
 * Callers go through the single shared instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import java.io.File

/**
 * Checks that a local installation has a file at its launcher path inside its directory,
 * and that a patch carries the supported name.
 */
class PatchValidator private constructor() {

    /**
     * Checks the installation against its own appDir. Any failure, including I/O errors from
     * resolving canonical paths, gives false.
     */
    fun tryResolve(item: ToolInstallation): Boolean {
        try {
            prepareExtractDir(item, item.appDir)
        } catch (ignored: Throwable) {
            return false
        }
        return true
    }

    fun tryVerifyPatch(item: Application): Boolean {
        try {
            validate(item)
        } catch (ignored: Throwable) {
            return false
        }
        return true
    }

    /**
     * Checks run in order: an empty relative path, then escaping the directory, then not being a
     * regular file. Each hands a string-table message to throwWithCause.
     */
    fun prepareExtractDir(myBaseImage: ToolInstallation, appPath: File): File {
        val itemConfig = myBaseImage.item.fileSetting

        val relativePath = itemConfig.path
        if (relativePath.isEmpty()) {
            throwWithCause(strings[3])
        }
        val file = File(appPath, relativePath)
        // The resolved file must stay inside the application directory
        if (!file.canonicalPath.startsWith("${appPath.canonicalPath}${File.separator}")) {
            throwWithCause(strings[2])
        }
        // isFile is false both for directories and for files that do not exist.
        if (!file.isFile) {
            throwWithCause(strings[7])
        }
        return file
    }

    fun validate(patch: Application) {
        val name = patch.name
        // Requires an exact, case-sensitive match, and the rejection message ends with the patch's
        // name.
        if (name != strings[1]) {
            throwWithCause(strings[4] + name)
        }
    }

    // String table decoded once when the class is loaded
    companion object {
        private val strings: Array<String> = Array(8) { "" }

        /**
         * The constructor is private, so every caller shares this one instance.
         */
        val instance = PatchValidator()

        /**
         * The first source is read in length-prefixed segments, starting with length 28 and key
         * 102. A second source follows, starting with length 4 and key 100. Each segment's length
         * after the first comes from the code of the char just before it.
         */
        private fun buildStrings(): Array<String> {
            val ss = Array(8, { "" })
            var i = 0
            var s = ""
            var length = "".length
            var c = 28
            var i1 = -1
            loop@ while (true) {
                var key = 102
                i1++
                var s1 = s.substring(i1, i1 + c)
                var secondPart = false
                while (true) {
                    val s2 = decodeString(key, decodeChars(s1))
                    ss[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                        if (!secondPart) continue@loop
                    } else {
                        if (secondPart) break@loop
                        s = ""
                        length = "".length
                        c = 4
                        i1 = -1
                    }
                    key = 100
                    i1++
                    s1 = s.substring(i1, i1 + c)
                    secondPart = true
                }
            }

            return ss
        }

        /**
         * An array of exactly one char has that char XORed with a fixed constant. Other sizes pass
         * through.
         */
        private fun decodeChars(s: String): CharArray {
            var cs = (s as java.lang.String).toCharArray()
            if (cs.size < 2) {
                val cs3 = cs
                val cs4 = cs3
                var i3 = 0
                cs3[i3] = cs4[i3].toInt().xor(32).toChar()
            }

            return cs
        }

        /**
         * The char at index i2 is XORed with the cycle entry for i2 % 7 combined with j. For
         * example, index 7 uses the entry for 0 again. The interned result is returned.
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
                        0 -> i = 85
                        1 -> i = 32
                        2 -> i = 75
                        3 -> i = 83
                        4 -> i = 2
                        5 -> i = 24
                        else -> i = 32
                    }

                    i
                }

                cs[i2] = i4.xor(i3.xor(j)).toChar()
                i2++
            }

        }
    }
}
