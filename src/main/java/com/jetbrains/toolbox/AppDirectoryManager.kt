/*
 * Manages the directory where tools are installed. It takes that directory from settings when
 * constructed, moves the data subdirectory when settings name a new directory, and maps channels
 * and feed items to directories under it. relocateAppDirectory checks free space, then moves or
 * copies the data, then replaces appDirectory, reloads the context and signals the operation flow.
 * If any step fails, reportError writes the directory still in use back to settings and sends an
 * error notification. Listing and installing builds scan from appDirectory, so they see a new
 * location only after a relocation succeeds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File
import org.tinylog.kotlin.Logger

class AppDirectoryManager(
    settingsManager: SettingsStore,
    private val repository: Notifier
) {

  /**
   * Read once from settings, and the subdirectory named by strings[23] is created if it is
   * missing. Only relocateAppDirectory reassigns this field, and only after the data is in place.
   */
  private var appDirectory: File = File(settingsManager.getSettings().resolveInstallDirectory()).also {
    Logger.info("${strings[30]}$it${strings[26]}")
    val requiredDir = File(it, strings[23])
    if (!requiredDir.exists()) {
      requiredDir.mkdirs()
    }
  }

  suspend fun relocateAppDirectory(
    settingsManager: SettingsStore,
    locals: AppContext,
  ) {
    val newAppDirectory = File(settingsManager.getSettings().resolveInstallDirectory())
    // File equality compares path names, so a differently spelled path to the same directory still
    // goes through a relocation.
    if (appDirectory == newAppDirectory) {
      return
    }

    settingsManager.getStringFlowEMutable().send("${strings[24]}$newAppDirectory")

    val dataDir = getDataDirectory()
    val newDataDir = FileUtils.resolveFile(newAppDirectory, strings[28])
    // usableSpace reports 0 when the size is unknown, so freeSpace is the fallback. If both are 0,
    // the size check below is skipped.
    val availableBytesInNewDir = newDataDir.let {
      it.usableSpace.takeIf { space -> space > 0 } ?: it.freeSpace
    }
    // The size of the current data is only checked when the free space of the target is known
    if (availableBytesInNewDir > 0) {
      val sizeToCopy = FileUtils.directorySize(dataDir)
      // For example, 5 GB of data against 3 GB available stops here before anything is moved, and
      // reportError puts the old directory back into settings.
      if (sizeToCopy > availableBytesInNewDir) {
        reportError(settingsManager, "${strings[16]}${FileUtils.formatBytes(sizeToCopy)}" +
          "${strings[20]}${FileUtils.formatBytes(availableBytesInNewDir)}")
        return
      }
    }

    // With no existing data there is nothing to move, so an empty data directory is created at the
    // target and the switch goes ahead.
    if (!dataDir.exists()) {
      Logger.info(strings[12])
      newDataDir.mkdirs()
    } else {
      try {
        copyAppDirectory(dataDir, newDataDir)
      } catch (error: Throwable) {
        reportError(settingsManager, "${strings[0]}${error.message ?: strings[11]}")
        return
      }
    }

    appDirectory = newAppDirectory
    locals.reload()
    EventEmitter.signal(settingsManager.getOperationFlowMutable())
    repository.notify(strings[10])
  }

  private fun getDataDirectory(): File = File(appDirectory, strings[28])

  private fun copyAppDirectory(
    oldAppDirectory: File,
    newAppDirectory: File
  ): Boolean {
    Logger.info("${strings[22]}$oldAppDirectory${strings[7]}$newAppDirectory")

    // An existing target is not merged into; it ends the copy through fail.
    if (newAppDirectory.exists()) {
      Logger.error(strings[17])
      fail(strings[39])
    }

    // A move is tried first. If it throws, the tree is copied instead and the source deleted
    // afterwards. A failed copy deletes the partial target before failing, so the old data remains
    // the only copy.
    try {
      FileUtils.moveFile(sourcePath = oldAppDirectory, targetPath = newAppDirectory)
    } catch (e: Throwable) {
      Logger.error(e, "${strings[6]}$oldAppDirectory${strings[35]}$newAppDirectory")
      Logger.info(strings[21])
      try {
        FileUtils.copyTree(sourcePath = oldAppDirectory, targetPath = newAppDirectory)
      } catch (e: Throwable) {
        Logger.error(e, "${strings[25]}$oldAppDirectory${strings[32]}$newAppDirectory")
        try {
          FileUtils.deleteRecursively(newAppDirectory)
        } catch (e: Throwable) {
          Logger.error(e, strings[3])
        }
        fail("${strings[34]}$oldAppDirectory${strings[32]}$newAppDirectory")
      }

      Logger.info("${strings[13]}$newAppDirectory${strings[2]}$oldAppDirectory")

      // Deleting the source is best effort: an error is only logged, and the copy at the new
      // location still counts as success.
      try {
        FileUtils.deleteRecursively(oldAppDirectory)
      } catch (e: Throwable) {
        Logger.error(e, strings[19])
      }
      return true
    }

    Logger.info("${strings[27]}$newAppDirectory")
    return true
  }

  fun listLocalApps(
    locals: AppContext
  ): List<ToolInstallation> {
    // The cast needs the context to be a LocalToolRegistry; any other AppContext throws
    // ClassCastException.
    return BuildDirScanner(appDirectory).listBuilds(locals as LocalToolRegistry)
  }

  fun installItem(
    channel: ToolInstallState,
    installDir: File,
    item: FeedItem
  ): ToolInstallation {
    // Detected channels are refused. For others, the build is looked up by canonical install path,
    // and the !! throws if the scanner finds none.
    if (channel.isDetected) fail(strings[37])

    return BuildDirScanner(appDirectory).findBuild(
      channel = channel,
      buildId = installDir.canonicalPath,
      item = item
    )!!
  }

  private suspend fun reportError(
    settingsManager: SettingsStore,
    message: String
  ) {
    Logger.error(message)
    // Settings are reset to the directory still in use, because appDirectory is not reassigned on
    // any failure path.
    settingsManager.applySettings { current ->
      current.installDirectory = appDirectory.absolutePath
    }
    repository.notifyError(message)
    EventEmitter.signal(settingsManager.getOperationFlowMutable())
  }

  fun resolveItemDir(
    channelId: String,
    item: FeedItem
  ): File {
    // The resulting layout is data directory, then application type, then channel id, then build.
    return File(resolveChannelDir(item.applicationType(), channelId), item.build)
  }

  fun resolveChannelDir(
    applicationType: String,
    channelId: String
  ): File {
    return FileUtils.resolveFile(
      dir = FileUtils.resolveFile(File(appDirectory, strings[28]), applicationType),
      path = channelId
    )
  }

  companion object {
    private val strings: Array<String> = Array(40) { "" }

    // The string table is stored as two encoded blobs of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(40)
      val count = decodeBlob(table, 0, "", 40, 65)
      decodeBlob(table, count, "", 4, 69)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * The first chunk is firstLength chars long; each later chunk starts after one char whose code
     * gives its length. Returns the next free index so a second blob can continue filling the same
     * table.
     */
    private fun decodeBlob(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var count = start
      var offset = 0
      var chunkLength = firstLength
      while (true) {
        table[count++] = decode(key, toChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= blob.length) {
          return count
        }
        chunkLength = blob[offset].code
        offset++
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 44
          1 -> 120
          2 -> 107
          3 -> 35
          4 -> 118
          5 -> 84
          else -> 95
        }
        // Each char is XORed with the key combined with a mask that repeats every seven positions,
        // so applying this twice restores the input.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
