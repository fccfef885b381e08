// Stand-in for the relocated Bouncy Castle AlgorithmIdentifier (org.bouncycastle.asn1.x509.AlgorithmIdentifier): only the package moved.
package org.b.a.t

typealias Pm = org.bouncycastle.asn1.x509.AlgorithmIdentifier
