/*
 * Runs an external program with all three standard streams piped and reports a non-zero exit as a
 * failure. After starting the process, runProcess uses startAndAwait to launch three daemon
 * threads. One writes the input bytes and closes the pipe, and two run startStreamPump to turn
 * standard output and standard error into lines for their callbacks. It then waits, kills a
 * process that is still running, and interrupts and joins the threads before checking the exit
 * code.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.Failures
import com.jetbrains.toolbox.PlatformInfo
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

internal object ProcessRunner {

  private val messages: Array<String> = Array(28) { "" }

  /**
   * Runs a new process from the given executable path with the given parameters from the given working directory.
   *
   * @param executablePath the executable path
   * @param parameters the parameters for the process
   * @param workingDirectory the working directory
   * @param processInputData input data which needs to written to i/o std stream of the process
   * @param environment the custom environment for the new process
   * @param timeout process timeout, in ms
   * @param processOutputCallback output callback
   * @param processErrorCallback error callback
   */
  fun runProcess(
    executablePath: File,
    parameters: List<String>,
    workingDirectory: File?,
    processInputData: ByteArray,
    environment: Map<String, String>,
    timeout: Long,
    processOutputCallback: (line: String) -> Unit = { Logger.debug(it) },
    processErrorCallback: (line: String) -> Unit = { Logger.info(it) }
  ) {
    Logger.info("${messages[21]}$executablePath${messages[25]}${parameters.joinToString("")}")

    val processBuilder = ProcessBuilder()
    ProcessEnvironment.buildEnvironment(processBuilder, environment)

    workingDirectory?.let {
      processBuilder.directory(it)
    }

    // Standard error stays separate from standard output, so each reaches its own callback.
    processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)
    processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE)
    processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)

    processBuilder.redirectErrorStream(false)

    processBuilder.command(executablePath.path, *parameters.toTypedArray())

    val process = try {
      processBuilder.start()
    } catch (t: Throwable) {
      Logger.debug(t, "${messages[26]}$executablePath${messages[0]}${parameters.joinToString("")}${messages[13]}${t.message}")
      // A start failure is logged and passed as the cause to Failures.throwWithCause.
      Failures.throwWithCause("${messages[19]}${t.message}", t)
    }

    // idCounter gives each call a distinct number for its thread names and log label.
    val process_name = "[${executablePath.name}${messages[4]}${idCounter.getAndIncrement()}"
    val charset = PlatformInfo.fileCharset
    Logger.debug("${messages[3]}$process_name${messages[11]}$charset${messages[9]}")


    // start pipe-io threads
    val streamPumperThreads = listOf(
      startAndAwait(process_name, messages[16]) {
        process.outputStream.apply {
          if (processInputData.isNotEmpty()) {
            var offset = 0
            val bufferSize = MAX_PROCESS_IO_BUFFER_SIZE
            // Writes 16384-byte chunks while more than 16384 bytes remain, so 40000 bytes go out
            // as two chunks and then the 7232-byte rest below.
            while (offset + bufferSize < processInputData.size) {
              write(processInputData, offset, bufferSize)
              offset += bufferSize
            }
            if (offset < processInputData.size) {
              write(processInputData, offset, processInputData.size - offset)
            }
            flush()
          }
          // The pipe is closed even with no data, so the program sees end of input instead of
          // waiting for more.
          close()
        }
      },
      startStreamPump(charset, process_name, messages[14],
        process, { it.inputStream }, createLineHandler(process_name, messages[7], processOutputCallback)
      ),
      startStreamPump(charset, process_name, messages[18],
        process, { it.errorStream }, createLineHandler(process_name, messages[8], processErrorCallback)
      )
    )

    // wait for the end
    val exitCode = try {
      runCatching {
        // A timeout of zero or less waits with no limit, and an expired timeout is only logged;
        // the kill follows below.
        if (timeout <= 0) {
          process.waitFor()
        } else if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
          Logger.debug(messages[15])
        }
      }.onFailure {
        Logger.warn(it, "${messages[1]}${it.message}")
      }.run {
        if (process.isAlive) {
          // A process still alive here timed out or its wait failed; waiting after the kill lets
          // exitValue return a code instead of throwing.
          process.destroyForcibly()
          process.waitFor()
        }
        process.exitValue()
      }
    } finally {
      // need to stop the threads
      streamPumperThreads.forEach {
        // Joining after the interrupts, inside finally, means no pump thread and no line callback
        // is still running once this returns or throws.
        it.interrupt()
      }
      streamPumperThreads.forEach {
        it.join()
      }
    }
    Logger.debug("${messages[3]}${process_name}${messages[12]}$exitCode")
    if (exitCode != 0) {
      Failures.throwWithCause("${messages[22]}$exitCode")
    }

  }

  private fun createLineHandler(process_name: String, pipe: String, lineCallback: (String) -> Unit): (String) -> Unit {
    return { line: String ->
      lineCallback(line)
    }
  }

  /**
   * executes stream reading in a separate thread
   */
  private fun startStreamPump(charset: Charset,
                              process_name: String,
                              pipe: String,
                              process: Process,
                              streamGetter: (Process) -> InputStream,
                              lineOutputCallback: (String) -> Unit): Thread {
    return startAndAwait(process_name, pipe) {
      val inputStream: InputStream = streamGetter(process)
      var buffer = ByteBuffer.allocate(MAX_PROCESS_IO_BUFFER_SIZE)
      while (true) {
        when (inputStream.readAvailable(buffer)) {
          ReadResult.NOT_AVAILABLE -> break
          ReadResult.NEW_DATA_ARRIVED -> {
            // a full buffer may end inside a line: that line is carried over to the next read,
            // into a buffer twice as large when the line fills the whole buffer
            var end = buffer.position()
            // For a full 16384-byte buffer whose last newline is at index 16000, end becomes 16001
            // and 383 bytes are carried; a buffer that is not full means the stream ended, so all
            // of it is emitted.
            if (!buffer.hasRemaining()) while (end > 0 && buffer.get(end - 1) != '\n'.code.toByte()) end--
            if (end == 0) {
              // A full 16384-byte buffer with no newline moves into a 32768-byte one, and the
              // larger size is kept for later reads.
              buffer = ByteBuffer.allocate(buffer.capacity() * 2).put(buffer.flip())
              continue
            }
            val byteArray = if (buffer.position() > 0) {
              buffer.array().copyOfRange(buffer.arrayOffset(), buffer.arrayOffset() + end)
            } else ByteArray(0)
            val bis = ByteArrayInputStream(byteArray)
            bis.bufferedReader(charset).useLines { sequences ->
              sequences.forEach {
                lineOutputCallback(it)
              }
            }
            // The bytes after end move to the front of the cleared buffer, so the next read
            // appends to them.
            val carried = buffer.array().copyOfRange(buffer.arrayOffset() + end, buffer.arrayOffset() + buffer.position())
            buffer.clear()
            buffer.put(carried)
          }
        }
      }
    }
  }

  /**
   * starts a daemon thread and waits until it is running
   */
  private fun startAndAwait(process_name: String, pipe: String, streamPumper: () -> Unit): Thread {
    // The thread releases a permit before running streamPumper, so acquire returns only once it is
    // running.
    val sem = Semaphore(0)
    val th = thread(start = true, isDaemon = true, name = "$process_name-$pipe") {
      sem.release()
      streamPumper()
    }
    try {
      sem.acquire()
    }
    catch (e: InterruptedException) {
      Logger.warn(e, "${messages[3]}${process_name}${messages[5]}${e.message}")
      th.interrupt()
    }
    return th
  }

  private val idCounter = AtomicLong(42)

  private fun decodeMessages(): Array<String> {
    val decoded = ArrayList<String>(28)
    // After the first chunk of 8 chars, each chunk is preceded by a char whose code gives its
    // length.
    for ((blob, key) in listOf("" to 11, "" to 102)) {
      var chunkLength = 8
      var position = -1
      while (true) {
        position++
        decoded.add(decodeChunk(key, blob.substring(position, position + chunkLength).toCharArray()))
        position += chunkLength
        if (position >= blob.length) {
          break
        }
        chunkLength = blob[position].code
      }
    }
    return decoded.toTypedArray()
  }

  private fun decodeChunk(key: Int, chars: CharArray): String {
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x7a).toChar()
    }
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 23
        1 -> 81
        2 -> 112
        3 -> 110
        4 -> 28
        5 -> 12
        else -> 122
      }
      // Each char is XORed with the key XORed with a mask that cycles every 7 positions.
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

}
