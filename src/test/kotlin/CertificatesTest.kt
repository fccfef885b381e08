/*
 * Builds a self-signed RSA certificate and a CMS SignedData that carries the signed bytes inside
 * it, then checks CertChainVerifier's three failures. An intact signature raises
 * CertificateException, changed content raises a digest mismatch, and bytes that aren't CMS raise
 * WrappedException. Because the tampered case fails on its digest, the signer is checked before
 * the chain.
 */
package com.jetbrains.toolbox

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.CertificateException
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.CMSSignerDigestMismatchException
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CertificatesTest {
    @Test
    fun `a signed feed is parsed and its signer checked before the chain to the bundled root`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // Each use gets a new ContentSigner, since one accumulates the bytes it signs.
        fun signer() = JcaContentSignerBuilder("SHA256withRSA").build(keys.private)
        val name = X500Name("CN=feed signer")
        // Subject and issuer are the same name, with serial 1. Validity runs from now for
        // 86,400,000 ms, which is one day.
        val certificate = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(
            name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keys.public).build(signer()))
        // Passing true to generate encapsulates the content, so the verifier receives the data and
        // its signature together.
        val signed = CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer(), certificate))
            addCertificates(JcaCertStore(listOf(certificate)))
        }.generate(CMSProcessableByteArray("feed content".toByteArray()), true).encoded
        val verifier = CertChainVerifier.create()

        // the root certificate's resource name is a hidden string: with it empty, no root to chain to
        assertThrows<CertificateException> { verifier.verifySignature(signed) }

        // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
        // offset of the content. Replacing f with F then changes the digest while leaving the
        // structure valid.
        val at = String(signed, Charsets.ISO_8859_1).indexOf("feed content")
        val tampered = signed.copyOf().also { it[at] = 'F'.code.toByte() }
        assertThrows<CMSSignerDigestMismatchException> { verifier.verifySignature(tampered) }

        assertThrows<WrappedException> { verifier.verifySignature("not signed".toByteArray()) }
    }
}
