// Stand-in for the relocated Bouncy Castle SignatureAlgorithmIdentifierFinder (org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder): a = find, which Bouncy Castle calls through find.
package org.b.g

import org.b.a.t.Pm
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder

interface Sp : SignatureAlgorithmIdentifierFinder {
    fun a(algName: String): Pm

    override fun find(sigAlgName: String): Pm = a(sigAlgName)
}
