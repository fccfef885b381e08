// Stand-in for the relocated Bouncy Castle JcaSignerInfoVerifierBuilder (org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder): a(finder) = setSignatureAlgorithmFinder, a(cert) = build.
package org.b.c.a

import java.security.cert.X509Certificate
import org.b.g.Sp
import org.bouncycastle.cms.SignerInformationVerifier
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.operator.DigestCalculatorProvider

class Rb(digestProvider: DigestCalculatorProvider) {
    private val builder = JcaSignerInfoVerifierBuilder(digestProvider)

    fun a(algorithmFinder: Sp): Rb = apply { builder.setSignatureAlgorithmFinder(algorithmFinder) }
    fun a(certificate: X509Certificate): SignerInformationVerifier = builder.build(certificate)
}
