// Stand-in for the relocated Bouncy Castle DefaultSignatureAlgorithmIdentifierFinder (org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder): a = find.
package org.b.g

import org.b.a.t.Pm
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder

class Sl {
    private val finder = DefaultSignatureAlgorithmIdentifierFinder()

    fun a(sigAlgName: String): Pm = finder.find(sigAlgName)
}
