// Stand-in for the relocated Bouncy Castle Streams (org.bouncycastle.util.io.Streams): b = readAll.
package org.b.i.b

import java.io.InputStream
import org.bouncycastle.util.io.Streams

object UX {
    fun b(inStr: InputStream): ByteArray = Streams.readAll(inStr)
}
