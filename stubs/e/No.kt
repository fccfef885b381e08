// Stand-in for the relocated Okio file facade (okio.Okio): a(file) = File.appendingSink() (the download resumes from the file's length), a(sink) = Sink.buffer().
package e

import java.io.File
import okio.Sink
import okio.appendingSink
import okio.buffer

object No {
    fun a(file: File): Sink = file.appendingSink()
    fun a(sink: Sink): BufferedSink = BufferedSink(sink.buffer())
}
