/*
 * Installs a downloaded archive into an existing install directory, choosing the method from the
 * archive kind in appInfo's package spec. Most branches call external tools through runProcess,
 * and files are copied or moved through FileCopier. Every message and tool argument is read by
 * index from the companion's strings table. Each failure goes to ErrorReporter.throwWithCause,
 * which returns Nothing, so nothing after a failed step runs. For Zip and NSIS archives,
 * flattenInstallDir then removes stripDepth levels of wrapper folders.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import com.jetbrains.toolbox.model.FeedItem
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class ArchiveInstaller(private val appInfo: FeedItem, private val archiveFile: File, private val installDir: File) {

  companion object {

    // Strings are kept XOR-encoded and decoded once when the class is loaded.

    private val strings: Array<String> = Array(71) { "" }

    /**
     * Reads data in chunks, taking each chunk's length from the character code just before it. The
     * first section is decoded with key 41 and the second with key 85, and the results fill the
     * table in order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun buildStringTable(): Array<String> {
      val table = arrayOfNulls<String>(71)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 13
      var position = -1
      outer@ while (true) {
        var key = 41
        position++
        var chunk = data.substring(position, position + chunkLength)
        var stage = -1
        while (true) {
          val decoded = decode(key, toChars(chunk))
          if (stage == 0) {
            table[count++] = decoded
            position += chunkLength
            if (position >= length) {
              return table as Array<String>
            }
            chunkLength = data[position].code
          } else {
            table[count++] = decoded
            position += chunkLength
            if (position < length) {
              chunkLength = data[position].code
              continue@outer
            }
            data = ""
            length = data.length
            chunkLength = 4
            position = -1
          }
          key = 85
          position++
          chunk = data.substring(position, position + chunkLength)
          stage = 0
        }
      }
    }

    /**
     * A one-character chunk gets an extra XOR with 0x23 before decoding; longer chunks pass
     * through unchanged.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask that cycles every 7 positions. For example, index 9
     * gives 9 % 7 = 2, so mask 110, and with key 41 the char is XORed with 71. The result is
     * interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 1
          1 -> 1
          2 -> 110
          3 -> 125
          4 -> 21
          5 -> 107
          else -> 35
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Both canonical paths are resolved once, at construction, so this can throw IOException before
   * install is called; they are reused in logs and tool arguments.
   */
  private val installDirPath = installDir.canonicalPath

  private val archivePath = archiveFile.canonicalPath

  fun install() {

    Logger.debug(strings[17] + archivePath + strings[1] + installDirPath)

    // Both existence checks run before any extraction, so a missing directory or archive stops the
    // install without touching the disk.
    if (!installDir.exists()) {
      ErrorReporter.throwWithCause(
        strings[16] + installDirPath + strings[41]
      )
    }

    if (!archiveFile.exists()) {
      ErrorReporter.throwWithCause(
        strings[60] + archiveFile.name + strings[39]
      )
    }

    when (val kind = appInfo.packageSpec().archiveKind()) {
      ArchiveKind.TarGz -> installTarGz()
      ArchiveKind.Zip -> installZip()
      ArchiveKind.Nsis -> installNsis()
      ArchiveKind.Dmg -> installFromDmg()
      ArchiveKind.AppImage -> {
        // An AppImage is copied, made executable for the owner only (second argument true), then
        // renamed in place to the spec's executable name.
        val targetPath = copyArchiveToInstallDir()
        val targetFile = File(targetPath)
        if (!targetFile.setExecutable(true, true)) {
          ErrorReporter.throwWithCause(
            strings[28] + targetFile.name
          )
        }
        val renamedFile = File(
          targetFile.parent, appInfo.packageSpec().executableName()
        )
        if (!targetFile.renameTo(renamedFile)) {
          ErrorReporter.throwWithCause(
            strings[10] + targetFile.name + strings[20] + renamedFile
          )
        }
      }
      // Run and Copy archives are only copied; unlike AppImage, they get no permission change or
      // rename.
      ArchiveKind.Run, ArchiveKind.Copy -> copyArchiveToInstallDir()
      else -> {
        ErrorReporter.throwWithCause(
          strings[46] + kind
        )
      }
    }

  }

  fun runProcess(path: File, arguments: List<String>) {
    CommandExecutor.runWithTimeout(path, arguments)
  }

  /**
   * The target name is namePrefix followed by nameSuffix, plus a suffix from the table on Windows
   * only. The absolute path is returned so the AppImage branch can reopen the file.
   */
  fun copyArchiveToInstallDir(): String {
    val targetFile = FileCopier.resolveFile(
      installDir,
      appInfo.namePrefix() + "" + appInfo.nameSuffix() +
        if (AppSettings.isWindows) strings[6]
        else ""
    )

    Logger.debug(strings[37] + targetFile)

    try {
      // copyTo does not overwrite by default, so an existing target throws and is reported through
      // throwWithCause.
      archiveFile.copyTo(targetFile)
    } catch (error: Throwable) {
      ErrorReporter.throwWithCause(
        strings[29] + targetFile
      )
    }

    return targetFile.absolutePath
  }

  /**
   * Each pass lifts the contents of every top-level folder into installDir, then deletes the
   * emptied folder. Example: stripDepth 1 with installDir/app-1.0/{bin,lib} leaves
   * installDir/{bin,lib}. When marker is null, each pass stops after the first entry and the
   * method returns after one pass.
   */
  fun flattenInstallDir() {
    val marker = AppInfo.marker()
    val stripDepth = appInfo.packageSpec().stripDepth()
    if (stripDepth <= 0) {
      return
    }
    repeat(stripDepth) {
      // A null listing (unreadable directory) ends the whole method, not just this pass.
      val entries = installDir.listFiles() ?: return
      for (entry in entries) {
        if (entry.isDirectory) {
          val children = entry.listFiles() ?: return
          for (child in children) {
            val targetName = child.name
            val targetChild = FileCopier.resolveFile(installDir, targetName)
            FileCopier.moveFile(child, targetChild)
            if (marker == null) {
              break
            }
          }
          // A failed delete is only logged, so a leftover folder can remain in installDir.
          if (!entry.deleteRecursively()) {
            Logger.error(strings[67] + entry)
            if (marker == null) {
              FileCopier.moveFile(entry, installDir)
            }
          }
        } else {
          FileCopier.moveFile(entry, installDir)
        }
        if (marker == null) {
          break
        }
      }
      if (marker == null) {
        return
      }
    }
  }

  /**
   * macOS-only method.
   */
  fun installFromDmg() {

    if (!AppSettings.isMacOs) {
      ErrorReporter.throwWithCause(
        strings[58]
      )
    }

    val hdiutilExecutable =
      AppPaths.instance.findExecutable(strings[45]) ?: File(strings[59])

    // A fresh temporary directory serves as the mount point and is deleted in the finally block.
    val mountPoint = Files.createTempDirectory(strings[32]).toFile()

    try {

      Logger.info(strings[63] + mountPoint.canonicalPath)

      try {

        // Errors are swallowed here because nothing may be mounted at this point yet.
        detachVolume(
          hdiutilExecutable, mountPoint
        )

      } catch (e: Throwable) {
        // ignored
      }

      val errorPrefix = strings[47]

      try {

        // A failed attach is wrapped with the tool's message and original cause, and skips the
        // copy.
        runProcess(
          hdiutilExecutable, listOf(
            strings[61], strings[55], strings[33], strings[24], strings[31], strings[49], strings[50],
            mountPoint.canonicalPath, archivePath
          )
        )

      } catch (error: Throwable) {
        ErrorReporter.throwWithCause(
          errorPrefix + strings[42] + error.message, error
        )
      }

      copyFromMount(mountPoint)

    } finally {
      // The volume is detached even when the attach or copy failed; an exception from this detach
      // replaces any earlier one.
      detachVolume(hdiutilExecutable, mountPoint)
      mountPoint.delete()
    }
  }

  /**
   * macOS-only method; copies the single entry of the mounted image into the install directory.
   */
  fun copyFromMount(mountedDir: File) {

    // findSingleFile picks the one entry on the mounted volume, which is then copied by the
    // external copy tool into installDirPath.
    val appBundle = FileCopier.findSingleFile(mountedDir)

    val copyExecutable =
      AppPaths.instance.findExecutable(strings[62]) ?: File(strings[70])

    val errorPrefix = strings[15]

    try {
      runProcess(copyExecutable, listOf(strings[36], appBundle.absolutePath, installDirPath))
    } catch (error: Throwable) {
      ErrorReporter.throwWithCause(
        errorPrefix + strings[64] + error.message, error
      )
    }

  }

  fun detachVolume(hdiUtil: File, dir: File) {
    runProcess(
      hdiUtil, listOf(strings[54], strings[12], dir.canonicalPath)
    )
  }

  fun installTarGz() {
    if (AppSettings.isWindows) {
      extractTarGzWithTemp()
    } else {
      installTarGzDirect()
    }
  }

  fun installTarGzDirect() {

    val arguments = listOf(
      strings[57], archivePath, strings[5], installDirPath
    )

    var finalArguments = arguments

    val stripDepth = appInfo.packageSpec().stripDepth()

    // The strip option is added only for a positive depth; depth 2 appends strings[8] + "2".
    if (stripDepth > 0) {
      finalArguments = arguments.plus(strings[8] + stripDepth)
    }

    // The !! throws NullPointerException, not an ErrorReporter error, when the tool is not found.
    val tarExecutable = AppPaths.instance.findExecutable(strings[65])!!

    runProcess(tarExecutable, finalArguments)

  }

  /**
   * On Windows a .tar.gz is extracted in two steps: first into a temporary directory, then its
   * single result is extracted into installDir with the same switches runZipExtract uses.
   */
  fun extractTarGzWithTemp() {

    val sevenZipExecutable = findInstallerTool()

    val tempDirectory = Files.createTempDirectory(strings[40]).toFile()

    try {

      val arguments = listOf(
        "", strings[48], strings[38] + tempDirectory.canonicalPath, archivePath
      )

      runProcess(sevenZipExecutable, arguments)

      val tempEntries = tempDirectory.list()

      // Exactly one extracted entry is required; otherwise the error lists every entry found.
      if (tempEntries.size == 1) {

        val firstEntry = tempEntries.first()

        val copyArguments = listOf(
          "", strings[11], strings[26] + installDirPath,
          FileCopier.resolveFile(tempDirectory, firstEntry).absolutePath
        )

        runProcess(sevenZipExecutable, copyArguments)

      } else {
        ErrorReporter.throwWithCause(
          strings[30] + tempDirectory.list()?.joinToString(strings[34])
        )
      }
    } finally {

      // The temporary directory is removed whether or not extraction succeeded.
      tempDirectory.deleteRecursively()
    }
  }

  fun installZip() {

    val marker = AppInfo.marker()

    if (AppSettings.isWindows) {

      runZipExtract()

      // With a null marker, Windows also runs the fallback extractor after the primary tool.
      if (marker == null) {
        installZipFallback()
      }

    } else {

      installZipFallback()

    }

    // flattenInstallDir runs after extraction on every platform.
    flattenInstallDir()
  }

  fun runZipExtract() {

    val sevenZipExecutable = findInstallerTool()

    val arguments = listOf("", strings[11], strings[26] + installDirPath, archivePath)

    runProcess(sevenZipExecutable, arguments)
  }

  fun installZipFallback() {

    // The same arguments are used for the bundled tool and for the one found on the path.
    val extractArguments = listOf(archivePath, strings[43], installDirPath)

    if (AppSettings.isLinux) {

      // On Linux, a tool next to the application directory takes precedence over the system
      // lookup.
      val bundledExecutable =
        File(AppPaths.instance.parentDir, strings[25])

      if (bundledExecutable.exists()) {
        runProcess(bundledExecutable, extractArguments)
        return
      }
    }

    val finalExecutable = AppPaths.instance.findExecutable(strings[18])!!

    runProcess(finalExecutable, extractArguments)
  }

  fun installNsis() {

    if (!AppSettings.isWindows) {
      ErrorReporter.throwWithCause(
        strings[56]
      )
    }
    runZipExtract()
    // After extraction, one named subdirectory is removed, if present, before flattening.
    val temporaryDirectory = FileCopier.resolveFile(installDir, strings[19])
    if (temporaryDirectory.exists()) {
      FileCopier.deleteRecursively(temporaryDirectory)
    }
    flattenInstallDir()
  }

  /**
   * Windows-only utility.
   */
  fun findInstallerTool(): File {

    // The bundled tool next to the application directory is preferred. The second candidate is
    // resolved under the directory named by a system property; if that property is null, File
    // treats the child as a path on its own.
    val sevenZipFile = File(AppPaths.instance.parentDir, strings[51])

    if (sevenZipFile.exists()) {
      return sevenZipFile
    }

    val systemRoot = System.getProperty(strings[44])

    val sevenZipSystemFile = File(systemRoot, strings[35])

    if (sevenZipSystemFile.exists()) {
      return sevenZipSystemFile
    }

    ErrorReporter.throwWithCause(
      strings[52]
    )
  }

}
