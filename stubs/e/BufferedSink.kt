// Stand-in for the relocated Okio buffered sink (okio.BufferedSink), returned by No.a(sink): a = buffer.
package e

import java.io.Closeable
import okio.Buffer

class BufferedSink internal constructor(private val sink: okio.BufferedSink) : Closeable {
    fun a(): Buffer = sink.buffer
    fun flush() = sink.flush()
    override fun close() = sink.close()
}
