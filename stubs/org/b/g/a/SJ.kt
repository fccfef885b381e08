// Stand-in for the relocated Bouncy Castle BcDigestCalculatorProvider (org.bouncycastle.operator.bc.BcDigestCalculatorProvider): only the package moved.
package org.b.g.a

typealias SJ = org.bouncycastle.operator.bc.BcDigestCalculatorProvider
