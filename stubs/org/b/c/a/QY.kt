// Stand-in for the relocated Bouncy Castle JcaX509CertSelectorConverter (org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter): a = getCertSelector.
package org.b.c.a

import java.security.cert.X509CertSelector
import org.bouncycastle.cms.SignerId
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter

class QY {
    private val converter = JcaX509CertSelectorConverter()

    fun a(signerId: SignerId): X509CertSelector = converter.getCertSelector(signerId)
}
