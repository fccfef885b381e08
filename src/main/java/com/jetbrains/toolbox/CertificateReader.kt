/*
 * Reads one X.509 certificate from the given stream when invoked, closing the stream afterwards.
 * The certificate type comes from a two-entry companion string table. The companion's unpack walks
 * a packed string of length-prefixed entries, prepare adds an extra mask to single-character
 * entries, and decode XORs each character before interning the result.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

private class CertificateReader(private val input: InputStream) : Function0<X509Certificate> {
    /**
     * use closes the stream even if parsing throws, and the cast throws ClassCastException if the
     * factory yields a non-X.509 certificate.
     */
    override operator fun invoke(): X509Certificate = input.use { (CertificateFactory.getInstance(strings[1]).generateCertificate(it)) as X509Certificate }

    companion object {
        private val strings: Array<String> = Array(2) { "" }

        // Splits a packed table of length-prefixed entries and decodes each one
        private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
            val result = ArrayList<String>()
            var length = firstLength
            // Starting at -1 makes the first increment land on index 0, so the first entry has no
            // prefix character and its length comes from firstLength.
            var pos = -1
            while (true) {
                pos++
                result.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                // Each later length is the code of the character right after the previous entry,
                // and the next pos++ steps past it.
                length = packed[pos].code
            }
            return result.toTypedArray()
        }

        // Single-character entries get an extra mask on their only character
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        // XORs every character with the key mixed with a position-dependent value
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mix values repeat every seven characters, so index 7 reuses index 0's value.
                val mix = when (i % 7) {
                    0 -> 40
                    1 -> 106
                    2 -> 40
                    3 -> 7
                    4 -> 51
                    5 -> 71
                    else -> 32
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
