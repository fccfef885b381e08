/*
 * Fills a ByteBuffer's backing array from a stream until it is full or a read returns zero or
 * less, and tells the caller through ReadResult whether the buffer holds any bytes.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

internal fun InputStream.readAvailable(buff: ByteBuffer): ReadResult {
  var totalRead = 0
  do {
    // Reads start at the buffer's position, after any carried bytes.
    val read = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
    if (read > 0) {
      totalRead += read
      buff.position(buff.position() + read)
      Thread.yield()
    }
    else {
      break
    }
  } while (buff.hasRemaining())
  // data carried over from an earlier read counts as new too
  return if (totalRead > 0 || buff.position() > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

internal enum class ReadResult {
  NOT_AVAILABLE, NEW_DATA_ARRIVED
}

val largeBufferSize: Int = 32 * 1024

val MAX_PROCESS_IO_BUFFER_SIZE: Int = 16 * 1024
