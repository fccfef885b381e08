package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.model.Version
import com.sun.jna.Platform
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset

/**
 * Application environment and OS-specific settings.
 */
object AppSettings {
  /** String table, stored encoded and decoded once on class load. */
  private val strings: Array<String> = Array(17) { "" }

  /** OS identifier. */
  fun getOsName(): String = when {
    Platform.isLinux() -> strings[6]
    Platform.isMac() -> strings[2]
    Platform.isWindows() -> strings[9]
    else -> throw IllegalStateException(strings[10])
  }

  /** OS-specific identifier, with a fallback for other systems. */
  fun getArchName(): String = when {
    Platform.isLinux() -> strings[15]
    Platform.isMac() -> strings[8]
    Platform.isWindows() -> strings[12]
    else -> strings[0]
  }

  /** Application process identifier. */
  val pid: Long = ProcessHandle.current().pid()

  /** Name of the [getBaseDirectory] path. */
  fun getHomeName(): String =
    File(getBaseDirectory().toString()).name

  /** Whether application is running on macOS. */
  val isMacOs: Boolean = Platform.isMac()

  fun isMacBundle(): Boolean = isMacOs && getHomeName() == strings[7]

  /** Whether application is running on Linux. */
  val isLinux: Boolean = Platform.isLinux()

  /** Whether application is running on Windows. */
  val isWindows: Boolean = Platform.isWindows()

  @JvmName("isWindowsNow") fun isWindows() = isWindows
  @JvmName("isMacOsNow") fun isMacOs() = isMacOs
  @JvmName("isLinuxNow") fun isLinux() = isLinux
  fun isMac() = isMacOs
  fun getpid() = pid

  /** The object itself, for callers that ask for the current platform. */
  val current: AppSettings get() = this

  /** Paths are shown relative to the home directory everywhere but on Windows. */
  fun usesRelativePaths() = !isWindows

  fun isRegistryUpdateEnabled() = isWindows

  fun isTrayIconEnabled() = isLinux

  /** Control-flow flag left by the obfuscation: non-null on the normal path. */
  val isDebugMode: String? = ""

  /** Value of an environment variable, or empty when unset. */
  fun getEnvironmentHome(): String = System.getenv(strings[1]) ?: ""

  /** Value of an environment variable, or empty when unset. */
  private val envOverride: String = System.getenv(strings[5]) ?: ""

  /** Value of an environment variable, or empty when unset. */
  private val envPath: String = System.getenv(strings[14]) ?: ""

  /** Whether [envPath] contains the marker string. */
  val isCustomPath: Boolean = envPath.contains(strings[3])

  /** Reads the system property the application relies on. */
  fun getSystemPropertyValue() = System.getProperty(strings[16])

  /** [Version] built from [getSystemPropertyValue]. */
  fun getBaseDirectory(): Version = Version(getSystemPropertyValue())

  /** Underlying libc glibc version. */
  fun getGlibcVersion(): String {
      return if (isLinux) {
        runCatching {
          // Query the libc version through JNA
          LibC.INSTANCE.gnu_get_libc_version()
        }.onFailure {
          Logger.error(it, strings[11])
        }.getOrDefault("")
      }
      else ""
    }

  fun getDataDirectory(): File {
    return if (isWindows) {
      File(PathRegistry.getCurrentProcessPath())
    }
    else {
      AppPaths.instance.getBinDir()
    }
  }

  @get:JvmName("fileCharset") val fileCharset: Charset get() = getFileCharset()
  val FILE_CHARSET: Charset get() = getFileCharset()
  fun charset() = getFileCharset()

  fun getFileCharset(): Charset {
    return if (isWindows) {
      PathRegistry.getCharset()
    }
    else {
      Charset.defaultCharset()
    }
  }

  private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(17)
    var count = 0
    count = decodeSegment("", '\u0007'.code, 30, result, count)
    decodeSegment("", '\u0005'.code, 121, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  // Each chunk after the first is preceded by a char holding its length
  private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = 0
    while (true) {
      out[count++] = decodeString(key, unmaskSingle(data.substring(position, position + length)))
      position += length
      if (position >= data.length) return count
      length = data[position].code
      position++
    }
  }

  private fun unmaskSingle(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x66).toChar()
    }
    return chars
  }

  private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 74
        1 -> 10
        2 -> 24
        3 -> 55
        4 -> 99
        5 -> 89
        else -> 102
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}

typealias PlatformInfo = AppSettings
typealias Platform = AppSettings
typealias AppEnvironment = AppSettings
