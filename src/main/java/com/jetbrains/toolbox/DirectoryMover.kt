/*
 * Checks whether a directory is still used by running processes and, on Windows, moves it aside
 * before it is deleted. `moveAside` runs one check for each platform flag that is set. A hit logs
 * a message and calls `ErrorReporter.throwWithCause`. On Windows the directory is then renamed to
 * its canonical path plus a millisecond timestamp suffix. Message text comes from the companion
 * `strings` table, which `unpack`, `prepareKey` and `decodeString` fill once when the class
 * initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant

import org.tinylog.kotlin.Logger

class DirectoryMover {

  /**
   * Drops empty entries but keeps order and duplicates: ("a", "", "a") gives ["a", "a"].
   */
  private fun nonEmptyPaths(vararg path: String): List<String> {
    return buildList<String> {
      path.forEach { if (it.isNotEmpty()) add(it) }
    }
  }

  /**
   * Fails when the platform check reports any of [dir]'s paths. On Windows the directory is
   * additionally renamed with a timestamp suffix unless [skipMoving] is set.
   *
   * @return the directory that now holds the installation.
   */
  fun moveAside(dir: File, skipMoving: Boolean): File {
    if (AppSettings.isMacOs) {
      // macOS checks the absolute, canonical and raw forms, so a process started through any of
      // these spellings is caught; `canonicalPath` can throw an IOException.
      if (CommandExecutor.isRunningFromPaths(nonEmptyPaths(dir.absolutePath, dir.canonicalPath, dir.path))) {
        Logger.info(strings[15])
        ErrorReporter.throwWithCause(strings[7])
      }
    }
    if (AppSettings.isLinux) {
      if (CommandExecutor.isPathReferenced(nonEmptyPaths(dir.path, dir.canonicalPath, dir.absolutePath))) {
        Logger.info(strings[1])
        ErrorReporter.throwWithCause(strings[8])
      }
    }
    if (AppSettings.isWindows) {
      // No running process may be started from the directory
      val notReferenced = WindowsIntegration.listRunningProcessPaths().none { it.contains(dir.canonicalPath) }
      if (!notReferenced) {
        Logger.info(strings[1])
        ErrorReporter.throwWithCause(strings[4])
      }
      if (!skipMoving) {
        // The name is the canonical path, then `strings[9]`, then the epoch milliseconds; at clock
        // 123 it ends in "123".
        val file = File(dir.canonicalPath + strings[9] + Instant.now().toEpochMilli())
        try {
          FileCopier.move(dir, file, false)
          // Callers go on to work with the renamed location, not the original `dir`.
          return file
        } catch (e: Throwable) {
          Logger.info(strings[0] + dir + strings[2] + file + strings[14])
          ErrorReporter.throwWithCause(strings[4])
        }
      }
    }
    // Reached on macOS and Linux, and on Windows when `skipMoving` is set.
    return dir
  }

  companion object {
    /**
     * Holds 16 entries, all empty until `init` has run both `unpack` calls.
     */
    private val strings: Array<String> = Array(16) { "" }

    init {
      val count = unpack(strings, 0, "", '\u000f', 79)
      // The second call starts at the index the first returned, so the two tables fill consecutive
      // slots and their order matters.
      unpack(strings, count, "", ',', 41)
    }

    // Each entry is stored as its length character followed by the encoded text
    private fun unpack(table: Array<String>, start: Int, blob: String, firstLength: Char, seed: Int): Int {
      var n = start
      var length = firstLength.code
      var pos = -1
      if (blob.isEmpty()) return start
      while (true) {
        pos++
        table[n++] = decodeString(seed, prepareKey(blob.substring(pos, pos + length)))
        pos += length
        // Stops once the cursor reaches the end; a length character that runs past the end makes
        // `substring` throw.
        if (pos >= blob.length) {
          return n
        }
        length = blob[pos].code
      }
    }

    private fun prepareKey(src: String): CharArray {
      // Entries of one character get an extra xor before `decodeString`.
      return src.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 0x48).toChar() }
    }

    /**
     * Each char is xored in place with `seed` xor a key chosen by its index modulo 7, so the key
     * repeats every seven chars.
     */
    private fun decodeString(seed: Int, buf: CharArray): String {
      var x: Int
      for (u in buf.indices) {
        x = (seed xor when (u % 7) {
          0 -> 26
          1 -> 18
          2 -> 33
          3 -> 42
          4 -> 26
          5 -> 10
          else -> 72
        })
        buf[u] = (x xor buf[u].code).toChar()
      }
      // Interning returns the JVM's shared instance for equal text.
      return String(buf).intern()
    }
  }
}
