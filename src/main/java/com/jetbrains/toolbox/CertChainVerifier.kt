/*
 * Verifies a CMS signed-data blob and returns its embedded content only if every signer's
 * signature checks out against that signer's certificate, and that certificate builds a PKIX path
 * to one root certificate loaded from a classpath resource. create opens the resource and hands
 * the stream to the private constructor. The root is parsed lazily, on the first signer check.
 * verifySignature reads the content and gathers the bundled certificates as intermediates. Then,
 * for each signer, it finds the certificate, checks the signature through the algorithm
 * allow-list, and calls buildCertPath.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.util.io.Streams
import org.tinylog.kotlin.Logger

class CertChainVerifier private constructor(trustedRootStream: InputStream) {
    /**
     * The stream is read once, when the first signer is checked, and later checks reuse the parsed
     * certificate.
     */
    private val rootCertificate: X509Certificate by lazy {
        CertificateFactory.getInstance("X.509").generateCertificate(trustedRootStream) as X509Certificate
    }

    // Returns the signed content after every signer is verified and chains up to the trusted root
    fun verifySignature(data: ByteArray): ByteArray {
        val digestProvider = BcDigestCalculatorProvider()
        // Any parse failure is logged with its message and passed to ErrorReporter together with a
        // fixed message.
        val signedData = try {
            CMSSignedDataParser(digestProvider, data)
        } catch (e: Throwable) {
            Logger.warn(e, strings[5] + e.message)
            ErrorReporter.throwWithSuppressed(strings[13], listOf(e))
        }
        // The content is read fully before any signer is checked, because the streaming parser
        // computes the digests that signer.verify needs while this stream is consumed.
        val content = signedData.signedContent.contentStream.use { Streams.readAll(it) }

        val certStore = JcaCertStoreBuilder().addCertificates(signedData.certificates).build()
        // A null selector matches every certificate, so this set holds all bundled certificates
        // and becomes the intermediates for path building.
        val certificates = certStore.getCertificates(null).map { it as X509Certificate }.toSet()
        val algorithmFinder = AlgorithmResolver()
        val signers = signedData.signerInfos.toList()
        // Without this check, a blob with no signers would return its content unverified.
        if (signers.isEmpty()) error(strings[4])

        // Each failure throws, so content is returned only when all signers pass, and the index in
        // each message identifies the failing signer.
        signers.forEachIndexed { index, signer ->
            val certificate = certStore.getCertificates(JcaX509CertSelectorConverter().getCertSelector(signer.sid)).firstOrNull()
                    ?: error(strings[1] + index)
            val verifier = JcaSignerInfoVerifierBuilder(digestProvider).apply { setSignatureAlgorithmFinder(algorithmFinder) }
            // A false result is treated as an error rather than skipped.
            if (!signer.verify(verifier.build(certificate as X509Certificate))) error(strings[11] + index)
            // The result is discarded, because builder.build throws when no path to the root
            // exists, and that exception is what rejects the signer.
            buildCertPath(certificate, setOf(rootCertificate), certificates)
        }

        return content
    }

    private fun buildCertPath(cert: X509Certificate,
                              trustedRootCerts: Set<X509Certificate>,
                              intermediateCerts: Set<X509Certificate>): PKIXCertPathBuilderResult {
        // The selector fixes the target of the path to exactly this certificate.
        val selector = X509CertSelector().apply { this.certificate = cert }
        // Each anchor is created with no name constraints.
        val trustAnchors = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()
        val pkixParams = PKIXBuilderParameters(trustAnchors, selector).apply {
            // No CRL or OCSP data is consulted while the path is built.
            isRevocationEnabled = false
            // The message's own certificates are offered to the builder as a collection store.
            addCertStore(CertStore.getInstance(strings[8],
                    CollectionCertStoreParameters(intermediateCerts)))
        }
        val builder = CertPathBuilder.getInstance(strings[7])
        val result = builder.build(pkixParams)
        return result as PKIXCertPathBuilderResult
    }

    companion object VerifierLoader {
        private val strings = List(14) { "" }
        private val resourceNames = List(2) { "" }

        fun create(): CertChainVerifier {
            // getResourceAsStream returns null when the resource is missing, and the elvis branch
            // then reports through ErrorReporter with an empty list.
            return CertChainVerifier::class.java.classLoader.getResourceAsStream(
                resourceNames[0]
            )?.run {
                CertChainVerifier(this)
            } ?: ErrorReporter.throwWithSuppressed(resourceNames[1], emptyList())
        }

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
