/*
 * Starts an external program in one of two ways. Administrator runs on Windows go through
 * PathRegistry.shellExecute; all others go through a ProcessBuilder with extra environment, and
 * their stdout and stderr go to timestamped files under the config base directory. After a
 * ProcessBuilder start, standard input is closed. The child's pid is then polled every 100 ms for
 * about five seconds, stopping early on a visible window (Windows only) or a failed liveness
 * check. Log messages take their fixed text from the strings array.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppSettings
import com.jetbrains.toolbox.CommandExecutor
import com.jetbrains.toolbox.ConfigFileHolder
import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.LongId
import com.jetbrains.toolbox.PathRegistry
import com.jetbrains.toolbox.Privilege
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessLauncher {
  /**
   * Returns once the child shows a window, appears dead, or the wait runs out; it never waits for
   * the program to finish.
   */
  fun launch(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    additionalEnvironment: Map<String, String>,
    runAs: Privilege
  ) {
    Logger.info(strings[10] + path + strings[27] + arguments.joinToString(""))

    // Administrator runs are only accepted on Windows and skip the ProcessBuilder path, so no
    // environment, log redirection or polling applies to them.
    if (runAs == Privilege.RunAsAdministrator) {
      if (!AppSettings.isWindows()) {
        ErrorReporter.throwWithCause(strings[15])
      }

      Logger.debug("${strings[21]}$path $arguments${strings[20]}$workingDir")

      // Falls back to the executable's own folder when no working directory is given.
      val workingDirToUse: File = workingDir ?: path.parentFile
      PathRegistry.shellExecute(path, arguments, workingDirToUse)
      return
    }

    val builder = ProcessBuilder()

    ProcessEnvironment.buildEnvironment(builder, additionalEnvironment)

    builder.command(
      path.path,
      *arguments.toTypedArray()
    )

    // A null directory makes ProcessBuilder use this JVM's current working directory, unlike the
    // administrator branch above.
    builder.directory(workingDir)

    // The parent folder name prefixes the log files; a bare path such as tool has no parent and
    // uses strings[4] instead.
    val processCategoryName = path.parentFile?.name ?: strings[4]

    // Builds a compact timestamp: four-digit year, two-digit month and day, a dash, then two-digit
    // hour, minute and second.
    val formatter = DateTimeFormatterBuilder()
      .appendValue(
        ChronoField.YEAR,
        4
      )
      .appendValue(
        ChronoField.MONTH_OF_YEAR,
        2
      )
      .appendValue(
        ChronoField.DAY_OF_MONTH,
        2
      )
      .appendLiteral('-')
      .appendValue(
        ChronoField.HOUR_OF_DAY,
        2
      )
      .appendValue(
        ChronoField.MINUTE_OF_HOUR,
        2
      )
      .appendValue(
        ChronoField.SECOND_OF_MINUTE,
        2
      )
      .toFormatter()

    val date = formatter.format(LocalDateTime.now())
    // mkdirs is called so the redirect targets can be created; its false result when the folder
    // already exists is ignored.
    val baseLogDir = ConfigFileHolder.getBaseDir().apply(File::mkdirs)
    // This is only a prefix; stdout and stderr each append their own suffix below, giving two
    // sibling files.
    val logFile = FileCopier.resolveFile(baseLogDir, "$processCategoryName-$date-")

    builder.redirectOutput(File("${logFile.path}${strings[0]}"))
    builder.redirectError(File("${logFile.path}${strings[2]}"))
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)

    val process: Process =
      try {
        builder.start()
      } catch (e: Throwable) {
        Logger.error(e, "${strings[23]}$path${strings[1]}$arguments${strings[11]}${e.message}")
        ErrorReporter.throwWithCause(strings[8])
      }

    // Stdin was piped, so closing it at once gives the child end-of-input instead of a read that
    // blocks.
    process.outputStream.close()

    val pid = process.pid()
    Logger.info("${strings[12]}$path${strings[19]}$arguments${strings[6]}$pid")
    // Poll until the process shows a window, exits, or the timeout runs out.
    var timeoutMillis = 5000L
    val sleepInterval = 100L
    // Counting down from 5000 in steps of 100 allows up to 51 checks; if the loop runs out,
    // timeoutMillis ends at -100, which the final warning logs.
    while (timeoutMillis >= 0L) {
      // Only on Windows can a visible window end the wait early; elsewhere only exit or timeout
      // ends it.
      if (AppSettings.isWindows() && PathRegistry.hasVisibleWindow(pid)) {
        Logger.debug("${strings[14]}$pid")
        return
      }
      if (!isProcessAlive(pid)) {
        Logger.warn("${strings[17]}$timeoutMillis${strings[3]}$pid")
        return
      }
      Thread.sleep(sleepInterval)
      timeoutMillis -= sleepInterval
    }
    if (AppSettings.isWindows()) {
      Logger.warn("${strings[5]}$timeoutMillis${strings[25]}$pid")
    }
  }

  /**
   * Counts the process as alive when CommandExecutor.terminateProcess with these arguments returns
   * without throwing; any exception counts as not alive.
   */
  private fun isProcessAlive(pid: Long): Boolean {
    val result = runCatching {
      CommandExecutor.terminateProcess(
        LongId(pid),
        1,
        false
      )
    }
    return result.isSuccess
  }

  private val strings: Array<String> = Array(28) { "" }

  // Unpacks the string table: two segments of length-prefixed entries, each with its own key.
  private fun decodeStrings(): Array<String?> {
    val result = arrayOfNulls<String>(28)
    var count = 0
    val segments = listOf(Triple("", 10, 37), Triple("", 7, 38))
    for ((packed, firstLength, key) in segments) {
      var entryLength = firstLength
      var index = -1
      while (true) {
        index++
        result[count++] = decode(key, prepare(packed.substring(index, index + entryLength)))
        index += entryLength
        if (index >= packed.length) {
          break
        }
        entryLength = packed[index].code
      }
    }
    return result
  }

  private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0xb).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 69
        1 -> 125
        2 -> 111
        3 -> 31
        4 -> 49
        5 -> 14
        else -> 11
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }

  @Suppress("UNCHECKED_CAST")
  private fun decodeStringsChecked(): Array<String> = decodeStrings() as Array<String>
}
