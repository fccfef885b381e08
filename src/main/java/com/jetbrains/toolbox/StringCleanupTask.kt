/*
 * Removes a tool installation. `cleanUp` reports progress and checks that the channel file exists.
 * It then passes that file to the shared `DirectoryMover`; for detected installs it passes
 * `isDetected` so the directory is not renamed. Detected installs go through a platform route: the
 * Windows uninstaller, a macOS command with a script fallback, or Linux deletion. After that route
 * the method returns. Other installs have the moved directory deleted, and its parent may be
 * deleted too. Strings come from a companion table decoded at class init, as in `DirectoryMover`.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class StringCleanupTask(private val context: ToolboxContext, private val runner: Delayer) {

  /**
   * Removes the tool's installation. Detected installations go through the platform uninstall
   * routine; all others are moved aside and deleted.
   */
  suspend fun cleanUp() {
    // The prefix depends only on whether the item id equals `strings[12]`.
    val verifyPrefix = if (context.item.id == strings[12]) strings[20] else strings[3]
    runner.update(verifyPrefix + ' ' + context.item.buildNumber())
    val toolInstallationFile = context.channel.file

    // A missing channel file is reported before anything is moved.
    if (!toolInstallationFile.exists()) {
      ErrorReporter.throwWithCause(strings[0] + context.item.id + strings[9])
    }

    val tempDir = try {
      // Platform in-use checks still run for detected installs; only the Windows rename is
      // skipped.
      directoryMover.moveAside(toolInstallationFile, context.isDetected)
    } catch (ex: Throwable) {
      // A null exception message is appended as the text "null".
      ErrorReporter.throwWithCause(context.item.displayName() + ex.message)
    }
    if (context.isDetected) {
      val toolUninstallerFile = context.uninstallerFile
      // Only logs. A Windows install with no uninstaller fails the check below and falls to the
      // else branch, where it is neither macOS nor Linux, so it ends at the display-name error.
      if (true == AppSettings.isWindows && context.uninstallerFile == null) {
        val path = context.appDir
        Logger.error(strings[1] + path)
      }
      if (true == AppSettings.isWindows && toolUninstallerFile != null) {
        val debugMsg = strings[2]
        try {
          // Runs without arguments; a failure is only logged, and `cleanUp` still returns
          // normally.
          CommandExecutor.runWithTimeout(File(toolUninstallerFile), emptyList())
        }
        catch (ex: Throwable) {
          Logger.error(ex, debugMsg + ex.message)
        }
      }
      else {
        val installPath = context.installPath
        if (AppSettings.isMacOs) {
          try {
            val entryPoints = listOf(strings[6], installPath)
            // Runs `strings[16]` with `strings[6]` and the install path as arguments.
            CommandExecutor.runWithTimeout(File(strings[16]), entryPoints)
          } catch (ex: Throwable) {
            Logger.warn(ex, strings[10] + installPath + strings[5] + ex.message)

            // The fallback script embeds the path verbatim, so paths with quotes or backslashes are skipped
            val isUnsafePath = installPath.contains('\\') ||
                    installPath.contains('\'') ||
                    installPath.contains('"')

            if (isUnsafePath) {
              // The fallback is skipped, and the method returns without raising an error.
              Logger.error(strings[7] + installPath + strings[15])
            } else {
              val script = strings[13] + installPath
              // The command is `strings[18]` + `strings[13]` + path + `strings[8]`, joined with no
              // escaping, which is why the path check above is needed.
              val command = strings[18] + script + strings[8]

              try {
                val osaEntryPoints = listOf(strings[11], command)
                CommandExecutor.runWithTimeout(File(strings[4]), osaEntryPoints)
              } catch (e: Throwable) {
                // Fallback failure is logged; no error reaches the caller.
                Logger.error(e, strings[22] + installPath + strings[19] + e.message)
              }
            }
          }
        } else if (true == AppSettings.isLinux) {
          // Deletes `installPath` directly rather than `tempDir`.
          FileCopier.deleteRecursively(File(installPath))
        }
        else {
          ErrorReporter.throwWithCause(context.item.displayName() + strings[24])
        }
      }
      // Keeps the delete below from running on detected installs.
      return
    }

    try {
      // For other installs `tempDir` is the renamed Windows path, or the original directory
      // elsewhere.
      FileCopier.deleteRecursively(tempDir)
    }
    catch (first: Throwable) {
      // Remove the parent as well when it is empty or cannot be listed
      val deathParent = tempDir.parentFile
      // `list()` returns null when the path is not a readable directory.
      val remaining = deathParent.list()
      val canDeleteParent = remaining?.size == 0 || remaining == null
      if (canDeleteParent) {
        // The first failure is not rethrown, but a failure here propagates.
        FileCopier.deleteRecursively(deathParent)
      }
    }
  }

  companion object {
    /**
     * Holds 25 entries, filled in `init` before `directoryMover` is created.
     */
    private val strings: Array<String> = Array(25) { "" }

    /**
     * One instance is shared by every task.
     */
    val directoryMover: DirectoryMover

    init {
      val count = unpack(strings, 0, "", ' ', 82)
      // Continues at the index returned by the first call.
      unpack(strings, count, "", '\n', 2)
      directoryMover = DirectoryMover()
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
        if (pos >= blob.length) {
          return n
        }
        length = blob[pos].code
      }
    }

    /**
     * Same scheme as `DirectoryMover`, with its own key cycle.
     */
    private fun decodeString(seed: Int, buf: CharArray): String {
      var x: Int
      for (u in buf.indices) {
        x = (seed xor when (u % 7) {
          0 -> 78
          1 -> 77
          2 -> 15
          3 -> 40
          4 -> 122
          5 -> 61
          else -> 35
        })
        buf[u] = (x xor buf[u].code).toChar()
      }
      return String(buf).intern()
    }

    private fun prepareKey(src: String): CharArray {
      // Single-character entries get an extra xor here.
      return src.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 0x23).toChar() }
    }
  }
}
