/*
 * Chooses the installer for the current operating system, checking Windows, then Linux, then
 * macOS, and throws IllegalStateException if none matches. It also keeps a string table with
 * helpers that split a packed string into length-prefixed chunks and XOR each char, and a helper
 * that launches an executable only when it is found.
 */
package com.jetbrains.toolbox

import java.io.File

object InstallerFactory {
  fun create(commandLine: CommandLineOptions, logFile: File): BaseInstaller {
    return if (AppSettings.isWindows()) {
      WindowsInstaller(commandLine, logFile)
    } else if (AppSettings.isLinux()) {
      LinuxInstaller(commandLine, logFile)
    } else if (AppSettings.isMacOs()) {
      MacOsInstaller(commandLine, logFile)
    } else {
      throw IllegalStateException(strings.get(3))
    }
  }

  private val strings: Array<String> = Array(5) { "" }

  private fun decodeStrings(): Array<String> {
    val table = ArrayList<String>(5)
    unpack("", 11, 63, table)
    unpack("", 10, 95, table)
    return table.toTypedArray()
  }

  // each chunk is preceded by a char holding its length, except the first one
  private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    var pos = 0
    while (true) {
      out.add(decode(key, mask(packed.substring(pos, pos + length))))
      pos += length
      if (pos >= packed.length) return
      // The char at pos holds the next chunk's length, and pos++ skips it; with firstLength 11,
      // chars 0 to 10 form the first chunk, char 11 is a length, and the next chunk starts at 12.
      length = packed[pos].code
      pos++
    }
  }

  private fun mask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only single-char chunks get this extra XOR.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x72).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The salt depends on the char's position modulo 7, so char 7 reuses char 0's salt.
      val salt = when (i % 7) {
        0 -> 113
        1 -> 32
        2 -> 82
        3 -> 41
        4 -> 15
        5 -> 44
        else -> 114
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

  /**
   * If the program specified is found, it is launched with the provided arguments
   */
  fun runIfFound(executable: String, vararg args: String): Boolean {
    // A null lookup returns false with no launch; otherwise it runs in the parent directory with
    // no-op callbacks.
    val file = AppPaths.findExecutable(executable) ?: return false
    CommandExecutor.execute(file, args.toList(), AppPaths.getParentDir(), {}, {})
    return true
  }
}
