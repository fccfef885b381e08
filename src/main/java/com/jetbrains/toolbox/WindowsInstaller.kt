package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class WindowsInstaller(commandLine: CommandLineOptions, logFile: File) : BaseInstaller(commandLine, logFile) {
  /**
   * Replaces the binary at the target location and runs the installer; fails if the
   * replacement did not succeed
   */
  override fun installTo(installTarget: String) {
    var replaceBin = false

    try {
      replaceBin = replaceBinary(getTargetFile())
    } catch (t: Throwable) {
      Logger.error(t, strings.get(36) + t.message)
    }
    runInstaller(getTargetFile(), replaceBin)
    if (!replaceBin) {
      throwWithCause(strings.get(9))
    }
  }

  private fun getTargetFile(): File {
    return FileCopier.resolveFile(AppPaths.getCacheDir(), strings.get(41))
  }

  /**
   * Removes the desktop shortcut, the app path, the URL scheme and the registry keys
   */
  override fun install() {
    WindowsIntegration.deleteDesktopShortcut()
    WindowsIntegration.unregisterAppPath()

    WindowsIntegration.unregisterUrlScheme(strings.get(33))

    WindowsIntegration.deleteRegistryKey(
      RegistryHive.RegistryHive_HKCU,
      strings.get(34)
    )

    WindowsIntegration.deleteRegistryKey(
      RegistryHive.RegistryHive_HKCU,
      strings.get(2)
    )
  }

  override fun setStartupEnabled(runOnStartup: Boolean) {
    if (channel.disallowsAutostart()) return

    WindowsIntegration.createDesktopShortcut()
    WindowsIntegration.registerUrlScheme(strings.get(16), AppSettings.getDataDirectory())
    applyStartupEnabled(runOnStartup)
  }

  override fun applyStartupEnabled(enabled: Boolean) {
    val guard = FlowGuard.token()
    if (enabled) {
      WindowsIntegration.registerAppPath()
      if (guard != null) return
    }
    WindowsIntegration.unregisterAppPath()
  }

  /**
   * Reveals the file by its canonical path, if the required executable can be found
   */
  override fun applyFile(filename: String) {
    val executable = AppPaths.findExecutable(strings.get(4))
    if (executable == null) {
      Logger.warn(strings.get(28))
      return
    }

    val path = File(filename).canonicalPath
    WindowsIntegration.revealInExplorer(path)
  }

  override fun getProductId(): String {
    return strings.get(40)
  }

  /**
   * Tries to open the URL through an external program first, then falls back to the base implementation
   */
  override fun openUrl(url: String) {
    if (InstallerFactory.runIfFound(strings.get(15), strings.get(29), strings.get(25) + url + '\"')) return
    Logger.info(strings.get(8) + url + strings.get(39))

    super.openUrl(url)
  }

  override fun createUpdater(
    channelSettings: SettingsRepository,
    settingsManager: SettingsStore
  ): AbstractImageCache {
    return ShortcutManager(strings.get(13), channelSettings)
  }

  /** Replaces the binary with a fresh copy of the parent directory, keeping a backup while moving  */
  private fun replaceBinary(bin: File): Boolean {
    val guard = FlowGuard.token()
    val path = bin.getAbsolutePath()
    Logger.info(strings.get(35) + AppPaths.getParentDir() + strings.get(21) + path)
    val binFolder = File(path + strings.get(30))
    val backupFolder = File(path + strings.get(23))

    if (backupFolder.exists()) {
      Logger.info(strings.get(1) + backupFolder.absolutePath + strings.get(37))
      val taskName = strings.get(26)
      try {
        FileCopier.deleteRecursively(backupFolder)
      } catch (t: Throwable) {
        throwWithCause(taskName + strings.get(18) + t.message, t)
      }
    }

    val backupTask = strings.get(24)
    try {
      backupFolder.mkdirs()
      FileCopier.deleteRecursively(backupFolder)
    } catch (t: Throwable) {
      throwWithCause(backupTask + strings.get(31) + t.message, t)
    }

    if (binFolder.exists()) {
      Logger.info(strings.get(7) + binFolder.absolutePath + strings.get(5))
      val taskName = strings.get(24)
      try {
        FileCopier.deleteRecursively(binFolder)
      } catch (t: Throwable) {
        throwWithCause(taskName + strings.get(31) + t.message, t)
      }
    }

    val copyTask = strings.get(24)
    try {
      FileCopier.copyTree(
        AppPaths.getParentDir(),
        binFolder
      )
    } catch (t: Throwable) {
      throwWithCause(copyTask + strings.get(31) + t.message, t)
    }

    // move the old binary away and the new copy into its place
    if (bin.exists()) {
      var success = false

      // attempt to move the binary away, retrying a few times
      for (i in 0..5) {
        try {
          FileCopier.moveFile(bin, backupFolder)
          success = true
          break // break out of the loop
        } catch (t: Throwable) {
          Thread.sleep(1L)
          if (guard == null) break
        }
      }

      if (!success) {
        throwWithCause(
          strings.get(12) + bin.absolutePath + strings.get(32) + backupFolder.absolutePath + strings.get(
            22
          )
        )
      }
    }

    // then move the new one in place
    try {
      FileCopier.moveFile(binFolder, bin)
    } catch (t: Throwable) {
      // we failed, so move the old one back
      FileCopier.moveFile(backupFolder, bin)
      throwWithCause(
        strings.get(14) + binFolder.absolutePath + strings.get(32) + bin.absolutePath + strings.get(
          38
        )
      )
    }

    FileCopier.deleteRecursively(backupFolder)
    Logger.info(strings.get(10) + bin + strings.get(11))

    return true
  }

  companion object {
    private val strings: Array<String> = Array(43) { "" }

    private fun decodeStrings(): Array<String> {
      val table = ArrayList<String>(43)
      unpack("", 11, 55, table)
      unpack("", 3, 29, table)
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
        length = packed[pos].code
        pos++
      }
    }

    private fun mask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x19).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 16
          1 -> 60
          2 -> 48
          3 -> 55
          4 -> 88
          5 -> 63
          else -> 25
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
