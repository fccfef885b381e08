// Stand-in for the relocated Bouncy Castle CMSSignedDataParser (org.bouncycastle.cms.CMSSignedDataParser): a = getSignerInfos, b = getCertificates, d = getSignedContent.
package org.b.c

import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.operator.DigestCalculatorProvider
import org.bouncycastle.util.Store

class Q0(digestCalculatorProvider: DigestCalculatorProvider, sigBlock: ByteArray) {
    private val parser = CMSSignedDataParser(digestCalculatorProvider, sigBlock)

    fun a(): List<SignerInformation> = parser.signerInfos.map(::SignerInformation)
    fun b(): Store<*> = parser.certificates
    fun d(): CMSTypedStream = CMSTypedStream(parser.signedContent)
}
