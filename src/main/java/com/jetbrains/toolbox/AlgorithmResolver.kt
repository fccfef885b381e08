/*
 * Restricts which signature algorithms may be resolved by placing a substring allow-list in front
 * of Bouncy Castle's default identifier finder. find checks the requested name against the allowed
 * entries first and delegates only when one of them matches, so any other name fails before an
 * identifier is produced.
 */
package com.jetbrains.toolbox

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder

// Resolves only algorithm names that contain one of the allowed entries
internal class AlgorithmResolver : SignatureAlgorithmIdentifierFinder {
    /**
     * Order does not matter here, because find accepts a name if any single entry occurs anywhere
     * inside it.
     */
    private val names = listOf(strings[2], strings[6], strings[5], strings[8], strings[9], strings[0])
    private val factory = DefaultSignatureAlgorithmIdentifierFinder()
    override fun find(algName: String): AlgorithmIdentifier {
        // This is a substring test, not equality: with an entry "AB", both "AB" and "xABy" pass.
        if (names.none { algName.contains(it) })
            // error throws IllegalStateException, with the rejected name placed between two
            // message fragments.
            error(strings[7] + algName + strings[1])
        // This runs only after the allow-list check, and the default finder can still throw for
        // names it does not recognise.
        return factory.find(algName)
    }

    companion object {
        /**
         * Twenty slots are built by joining two arrays, but the class reads only indexes 0 to 9.
         */
        private val strings = Array(10) { "" } +
                Array(10) { "" }

        // Splits length-prefixed segments and unmasks each char with the key and a position table
        private fun unpackStrings(packed: String, firstLength: Int, key: Int,
                                  table: IntArray, singleCharMask: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = 0
            while (true) {
                val chars = packed.substring(index, index + length).toCharArray()
                if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
                }
                result.add(String(chars).intern())
                index += length
                if (index >= packed.length) return result
                length = packed[index].code
                index++
            }
        }
    }
}
