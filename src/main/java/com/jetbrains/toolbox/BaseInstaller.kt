package com.jetbrains.toolbox

import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * Application actions engine.
 *
 * @property channel command-line keys and parameters.
 * @property installFile application data file reference.
 */
abstract class BaseInstaller(protected val channel: CommandLineOptions, private val installFile: File) {
  /**
   * Installs the application into the given target.
   *
   * @param installTarget target location.
   */
  abstract fun installTo(installTarget: String)

  /**
   * Performs the installation.
   */
  abstract fun install()

  /**
   * Marks application for autostart on system launch, unless the command line disallows it.
   *
   * @param runOnStartup true to enable autostart, false otherwise.
   */
  open fun setStartupEnabled(runOnStartup: Boolean) {
    if (channel.disallowsAutostart()) return

    applyStartupEnabled(runOnStartup)
  }

  /**
   * Selector of the OS-specific startup entry setter method.
   *
   * @param enabled application autostart state to apply.
   */
  abstract fun applyStartupEnabled(enabled: Boolean)

  /**
   * Applies the given file path.
   *
   * @param filename absolute path to apply.
   */
  abstract fun applyFile(filename: String)

  /**
   * Opens the given file through [openUrl].
   *
   * @param filename path to open.
   */
  open fun openFile(filename: String) {
    openUrl(filename)
  }

  /**
   * Tries the supported protocols for [url], opening it in the desktop's browser when it uses one of them, and logs
   * when none of them succeeds.
   *
   * @param url address to open.
   */
  open fun openUrl(url: String) {
    val protocols: List<String> = listOf(strings[23], strings[17], strings[24])
    val defaultHandler = SessionInfo.marker()

    for (protocol in protocols) {
      if (matchesProtocol(protocol, url) && runCatching { Desktop.getDesktop().browse(URI(url)) }.isSuccess)
        return
      // Without a default handler only the first protocol is tried
      if (defaultHandler == null)
        break
    }

    Logger.error("${strings[2]}$url")
  }

  /** Identifier of this installer implementation. */
  abstract fun getProductId(): String

  /**
   * Creates the platform-specific component for the given settings.
   *
   * @param channelSettings channel settings component (delegate).
   * @param settingsManager joined settings component (aggregate).
   */
  abstract fun createUpdater(channelSettings: SettingsRepository, settingsManager: SettingsStore): AbstractImageCache

  /**
   * Writes the given state into a file next to the install file; does nothing for a null or empty state.
   *
   * @param state application state.
   */
  fun writeStateFile(state: String?) {
    if (state?.isNotEmpty() == true) try {
      File(installFile.parent, strings[14]).writeText(state)
    }
    catch (cause: Throwable) {
      Logger.error(cause, cause.message ?: strings[19])
    }
  }

  /**
   * Applies the absolute path of the install file.
   */
  fun applyInstallPath() {
    val errorContext = strings[10]

    try {
      applyFile(installFile.absolutePath)
    }
    catch (cause: Throwable) {
      Logger.error(cause, "$errorContext${cause.message}")
    }
  }

  /**
   * Applies the given path after normalizing it.
   *
   * @param path path to apply.
   */
  fun applyPath(path: String) {
    val errorContext = strings[13]

    try {
      applyFile(FileCopier.normalizeSlashes(path))
    }
    catch (cause: Throwable) {
      Logger.error(cause, "$errorContext${cause.message}")
    }
  }

  /**
   * Handles the installer modes given on the command line.
   *
   * @param settingsManager joined settings component (aggregate).
   *
   * @return true when one of the modes has been handled.
   */
  fun handleUpdate(settingsManager: SettingsStore): Boolean {
    if (channel.hasFlagA()) {
      Logger.info(strings[5])

      install()
      openUrl(strings[0])

      return true
    }

    if (channel.hasFlagB()) {
      if (channel.getLongValue() > 0 && AppSettings.isWindows) {
        Logger.info(strings[7])

        Thread.sleep(5)
      }

      val location: String = channel.getValue()
      Logger.info(strings[15] + location + strings[4])

      try {
        installTo(location)
      }
      catch (e: Throwable) {
        Logger.error(strings[9] + e.message)

        runBlocking { handleDirectoryChanged(settingsManager) }
      }

      return true
    }

    try {
      installTo(settingsManager.getSettings().resolveInstallDirectory())
    }
    catch (cause: MessageException) {
      Logger.info(cause.message)

      return true
    }

    if (channel.hasFlagC()) {
      return true
    }

    return false
  }

  /**
   * Puts the install directory of the settings back to the default after a failed move.
   */
  private suspend fun handleDirectoryChanged(settingsManager: SettingsStore) =
    settingsManager.applySettings { it.updateInstallDirectory(AppPaths.instance.getInstallDir().path) }

  /**
   * Applies the install path stored in the settings.
   *
   * @param settingsManager joined settings component (aggregate).
   */
  fun applySettings(settingsManager: SettingsStore) {
    applyFile(settingsManager.getSettings().resolveInstallDirectory())
  }

  /**
   * Launches the platform-specific installer from the given folder.
   *
   * @param bin folder containing the installer.
   * @return always true; failures are thrown.
   */
  fun runInstaller(bin: File, isUpdated: Boolean): Boolean {
    val dataDir = AppSettings.getDataDirectory()
    val installerName = dataDir.name
    val installerFile = FileCopier.resolveFile(bin, installerName)

    Logger.info("${strings[27]}$installerFile")

    val commandLine = mutableListOf(
      strings[18], AppSettings.pid.toString(),
      if (isUpdated) strings[8] else strings[12]
    )

    if (channel.hasFlagC()) {
      commandLine.add(strings[28])
    }

    val errorContext = strings[30]

    try {
      CommandExecutor.runAs(installerFile, commandLine, bin, runAs = Privilege.RunAsUser)
    }
    catch (cause: Throwable) {
      throwWithCause(errorContext + strings[6] + cause.message, cause)
    }

    Logger.info("${strings[3]}$installerFile")

    return true
  }

  companion object {
    /** String table, stored encoded and decoded once on class load. */
    private val strings: Array<String> = Array(32) { "" }

    /** Checks whether [url] uses the given [protocol]. */
    fun matchesProtocol(protocol: String, url: String): Boolean = url.startsWith(protocol)

    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(32)
      var count = 0
      count = decodeSegment("", '0'.code, 51, result, count)
      decodeSegment("", '\u000e'.code, 67, result, count)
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
        chars[0] = (chars[0].code xor 0x3b).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 13
          1 -> 10
          2 -> 50
          3 -> 82
          4 -> 5
          5 -> 73
          else -> 59
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
