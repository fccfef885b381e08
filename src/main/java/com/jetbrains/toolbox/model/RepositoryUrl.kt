/*
 * Decides whether two VCS repository URLs point at the same repository. The type, host, port and
 * path must all agree. For Git URLs on one host from the string table, a path suffix is trimmed
 * and several protocols count as equivalent. For all other URLs, only an empty protocol may stand
 * in for either of two listed protocols. A companion object holds the string table, its decoding
 * helpers and a shared default instance.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a VCS repository URL.
 * @property url A string with the address.
 * @property type A type of VCS.
 */
@Serializable
data class RepositoryUrl(@SerialName("remote_url")
                         val url: String,
                         val type: VcsType = VcsType.Git) {

    /**
     * Checks the [url] to be the same repository.
     * @param repo A [RepositoryUrl] to compare with.
     */
    @Suppress("SpellCheckingInspection")
    fun isSameRepository(repo: RepositoryUrl): Boolean {
        // Different VCS types never match, so the check stops before either URL is parsed.
        if (type != repo.type) return false
        val u1 = Url(url)
        val u2 = Url(repo.url)

        // Host and port must both be equal as returned by Url, and any mismatch ends the check.
        if (u1.host() != u2.host() || u1.port() != u2.port()) return false

        // A null path is treated as empty so that the string comparisons below still work.
        var p1 = u1.path() ?: ""
        if (!p1.endsWith("")) {
            p1 += ""
        }
        var p2 = u2.path() ?: ""
        if (!p2.endsWith("")) {
            p2 += ""
        }

        // Git URLs on the host held in the string table get their own rules: a trailing suffix is
        // trimmed and a set of protocols counts as equivalent.
        if (type == VcsType.Git && u1.host() == STRINGS[13]) {
            if (p1.endsWith(STRINGS[10])) {
                // The substring drops the last five characters of the path.
                p1 = p1.substring(0, p1.length - 5) + ""
            }
            if (p2.endsWith(STRINGS[2])) {
                p2 = p2.substring(0, p2.length - 5) + ""
            }
            return if (p1 != p2) {
                false
            } else {
                if (u1.protocol() == u2.protocol()) {
                    true
                } else {
                    // Differing protocols still match when both belong to this set, which includes
                    // the empty protocol.
                    val bapsetOfIgnoredProtocols = setOf(STRINGS[20], STRINGS[7], STRINGS[4], "")
                    bapsetOfIgnoredProtocols.contains(u1.protocol()) && bapsetOfIgnoredProtocols.contains(u2.protocol())
                }
            }
        } else {
            if (p1 != p2) {
                return false
            }
            // Here an empty protocol on one side matches only either of two listed protocols on
            // the other side, and any other difference fails.
            if (u1.protocol() != u2.protocol()) {
                if (u1.protocol() == "" && (u2.protocol() == STRINGS[17] || u2.protocol() == STRINGS[15])) {
                    return true
                }
                if ((u1.protocol() == STRINGS[17] || u1.protocol() == STRINGS[15]) && u2.protocol() == "") {
                    return true
                }
                return false
            }
            return true
        }
    }

    override fun toString(): String {
        // Builds the text from two table entries placed around url and type.
        return STRINGS[8] + url + STRINGS[18] + type + ""
    }

    companion object {
        /** String constants of this class, decoded from packed data when the class loads. */
        private val STRINGS: Array<String> = Array(21) { "" }

        /**
         * Shared default instance built with an empty url and the Git type.
         */
        @JvmStatic
        val DEFAULT: RepositoryUrl = RepositoryUrl("")

        /**
         * Walks each packed block, decoding an entry of the current length and then reading the
         * next entry's length from the code of the following character, until the block ends. The
         * count runs on across blocks, so all entries together must fit the 21 slots.
         */
        private fun decodeStrings(): Array<String> {
            val strings = Array(21) { "" }
            var count = 0
            // Each packed block holds length-prefixed entries; the first entry's length is given apart.
            for ((packed, firstLength, key) in listOf(Triple("", 53, 13), Triple("", 4, 56))) {
                var length = firstLength
                var position = 0
                while (true) {
                    strings[count++] = decode(key, unmask(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) break
                    length = packed[position].code
                    position++
                }
            }
            return strings
        }

        /**
         * Parts shorter than two characters get an extra XOR with 0x2e on their first character.
         */
        private fun unmask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a salt chosen by index % 7. For example, key 13 at
         * index 0 gives 13 xor 87 = 90. The resulting string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 87
                    1 -> 93
                    2 -> 6
                    3 -> 108
                    4 -> 46
                    5 -> 94
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
