// Stand-in for the relocated Bouncy Castle SignerInformation (org.bouncycastle.cms.SignerInformation), listed by Q0.a(): a = getSID, b = verify.
package org.b.c

import org.bouncycastle.cms.SignerId
import org.bouncycastle.cms.SignerInformationVerifier

class SignerInformation internal constructor(private val info: org.bouncycastle.cms.SignerInformation) {
    fun a(): SignerId = info.sid
    fun b(verifier: SignerInformationVerifier): Boolean = info.verify(verifier)
}
