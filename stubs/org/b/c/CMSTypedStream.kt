// Stand-in for the relocated Bouncy Castle CMSTypedStream (org.bouncycastle.cms.CMSTypedStream), returned by Q0.d(): b = getContentStream.
package org.b.c

import java.io.InputStream

class CMSTypedStream internal constructor(private val stream: org.bouncycastle.cms.CMSTypedStream) {
    fun b(): InputStream = stream.contentStream
}
