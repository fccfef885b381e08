// Stand-in for the relocated Okio buffered source (okio.BufferedSource), returned by a response body's d(): b = read(sink, byteCount).
package e

import java.io.Closeable
import okio.Buffer

class BufferedSource internal constructor(private val source: okio.BufferedSource) : Closeable {
    fun b(sink: Buffer, byteCount: Long): Long = source.read(sink, byteCount)
    override fun close() = source.close()
}
