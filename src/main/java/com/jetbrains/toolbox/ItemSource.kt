/*
 * Builds the list of tool installations by choosing a platform-specific scanner. The entries from
 * AppConfig go to the Windows, macOS or Linux scanner, each built with the given BuildLocator,
 * depending on the first PlatformInfo check that succeeds. On any other platform the list is
 * empty. listItems is open, so a subclass can replace the lookup.
 */
package com.jetbrains.toolbox

open class ItemSource(private val source: AppConfig) {

    open fun listItems(locals: BuildLocator): List<ToolInstallation> {
        // run makes the entry list the receiver, so this inside the when is that list, not the
        // ItemSource.
        return source.listEntries().run {
            // The checks run in order, so only the scanner for the first matching platform is
            // used.
            when {
                PlatformInfo.isWindows() -> InstallationScanner(locals).collectItems(this)
                PlatformInfo.isMacOs() -> MacOsAppScanner(locals).collectItems(this)
                PlatformInfo.isLinux() -> LinuxAppScanner(locals).collectItems(this)
                else -> listOf()
            }
        }
    }

    companion object {
        private val strings: Array<String> = Array(1) { "" }

        private fun decodeStrings(): Array<String> = emptyArray<String>().run {
                val strings = ArrayList<String>()
                val encoded = ""
                var index = -1
                val length = encoded.length
                // The first chunk's length is fixed here; later lengths come from the encoded text
                // itself.
                var chunkLength = 18
                while (true) {
                    index++
                    val chunk = encoded.substring(index, index + chunkLength)
                    val chars = chunk.toCharArray()
                    val result = decodeChars(chars)
                    System.arraycopy(result, 0, chars, 0, result.size)
                    strings.add(decodeString(125, chars))
                    index += chunkLength
                    if (index >= length) {
                        break
                    }

                    chunkLength = encoded[index].toInt()
                }

                strings.toTypedArray()
            }

        private fun decodeChars(b: CharArray): CharArray {
            return b.apply {
                if (size < 2) {
                    b[0] = (b[0].code xor '<'.code).toChar()
                }
            }
        }

        private fun decodeString(key: Int, b: CharArray): String {
            for (c in b.indices) {
                // Each char is XORed with the key and with one of seven values, chosen by its
                // index mod 7.
                b[c] = (b[c].code xor (key xor (when (c % 7) {
                    0 -> 23
                    1 -> 101
                    2 -> 84
                    3 -> 37
                    4 -> 112
                    5 -> 49
                    else -> 60
                }))).toChar()
            }
            return String(b).intern()
        }

    }

}
