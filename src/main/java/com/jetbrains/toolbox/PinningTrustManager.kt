/*
 * Wraps an X509TrustManager for checking servers. The delegate decides whether a server chain is
 * trusted. Only when it rejects the chain does this class consult the CertificateValidator,
 * submitting each certificate not accepted as an issuer, and then it rethrows the original
 * failure. Client checks always throw, and the accepted-issuers list is empty. Submission blocks
 * the calling thread because checkServerTrusted is synchronous.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PinningTrustManager(val delegate: X509TrustManager,
                          private val pinStore: CertificateValidator) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Every call throws, so this manager can only check server chains.
        throw UnsupportedOperationException(strings[1])
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            // If this returns normally, the delegate accepted the chain and the validator is never
            // consulted.
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Certificates the pin store does not know are passed on for confirmation; the failure still propagates
            chain?.forEach { certificate ->
                if (!pinStore.isAcceptedIssuer(certificate)) {
                    // The handshake thread waits for each submission to finish, one certificate at
                    // a time, in chain order.
                    runBlocking {
                        pinStore.submitCertificate(certificate)
                    }
                }
            }

            // Rethrowing means this handshake still fails, whatever the validator does with the
            // submitted certificates.
            throw e;
        }
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> {
        // The delegate's issuer list is not passed on; callers always see an empty array.
        return arrayOf()
    }

    companion object {
        private val strings: Array<String> = Array(2) { "" }

        private fun decodeStrings(): Array<String> = emptyArray<String>().run {
                val strings = ArrayList<String>()
                val encoded = ""
                var index = -1
                val length = encoded.length
                var chunkLength = 12
                while (true) {
                    index++
                    val chunk = encoded.substring(index, index + chunkLength)
                    val chars = chunk.toCharArray()
                    val result = decodeChars(chars)
                    System.arraycopy(result, 0, chars, 0, result.size)
                    strings.add(decodeString(65, chars))
                    index += chunkLength
                    if (index >= length) {
                        break
                    }

                    // Each later chunk's length is the char code of the character just before it.
                    chunkLength = encoded[index].toInt()
                }

                strings.toTypedArray()
            }

        private fun decodeChars(b: CharArray): CharArray {
            return b.apply {
                if (size < 2) {
                    b[0] = (b[0].code xor '7'.code).toChar()
                }
            }
        }

        private fun decodeString(key: Int, b: CharArray): String {
            for (c in b.indices) {
                b[c] = (b[c].code xor (key xor (when (c % 7) {
                    0 -> 116
                    1 -> 40
                    2 -> 26
                    3 -> 120
                    4 -> 48
                    5 -> 57
                    else -> 55
                }))).toChar()
            }
            return String(b).intern()
        }

    }

}
