/*
 * Writes all given bytes to a process's stdin, then closes it, runnable as a callback.
 */
package com.jetbrains.toolbox.process

internal class WriteBytesToProcess(private val process: Process, private val bytes: ByteArray) : () -> Unit {
  override fun invoke(): Unit = writeBytes()

  fun writeBytes() {
    process.outputStream.use { stream ->
      stream.write(bytes)
      stream.close()
    }
  }
}
