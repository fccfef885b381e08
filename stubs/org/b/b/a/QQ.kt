// Stand-in for the relocated Bouncy Castle JcaCertStoreBuilder (org.bouncycastle.cert.jcajce.JcaCertStoreBuilder): a(store) = addCertificates, a() = build.
package org.b.b.a

import java.security.cert.CertStore
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.util.Store

class QQ {
    private val builder = JcaCertStoreBuilder()

    fun a(certStore: Store<*>): QQ = apply { builder.addCertificates(certStore) }
    fun a(): CertStore = builder.build()
}
