/*
 * Builds a platform-specific launcher command for a ToolInstallation by placing the binary path
 * and a timestamp between text fragments taken from the string table. createCommand picks the
 * Windows, Linux or macOS builder through PlatformInfo. Each builder checks that its target exists
 * and otherwise throws through failWithCause. The string table is filled by decodeStringTable,
 * which uses flipShortString and decodeString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import java.io.File
import java.time.LocalDateTime

/**
 * Builds the launcher command for a tool installation.
 */
object LauncherCommandFactory {
    // Encoded string table, decoded when the object is initialized.
    private val strings: Array<String> = Array(28) { "" }

    fun createCommand(item: ToolInstallation): String {
        // The timestamp is computed once here and passed to whichever builder runs, so each
        // command carries the time of this call.
        val timestamp = "${strings[19]}${LocalDateTime.now()}"

        return when {
            PlatformInfo.isWindows() -> buildExeCommand(item, timestamp)
            PlatformInfo.isLinux() -> buildAppCommand(item, timestamp)
            PlatformInfo.isMacOs() -> buildArchiveCommand(item, timestamp)
            else -> failWithCause(strings[6])
        }
    }

    private fun buildExeCommand(item: ToolInstallation, timestamp: String): String {
        val binaryPath = FileUtils.resolveFile(File(item.installPath), item.item.fileSetting.path)
        if (!binaryPath.exists()) {
            failWithCause("${strings[17]}${item.item.displayName}${strings[15]}${item.appDir}")
        }
        // The path goes into WindowsShellHelper.joinArguments as a one-element list, and the
        // result is placed into the command template.
        val sessionHash = listOf(binaryPath.absolutePath).let { WindowsShellHelper.joinArguments(it) }
        return "${strings[16]}$timestamp${strings[27]}$sessionHash${strings[4]}".trimMargin()
    }

    private fun buildAppCommand(item: ToolInstallation, timestamp: String): String {
        val binaryPath = FileUtils.resolveFile(File(item.installPath), item.item.fileSetting.path)
        if (!binaryPath.exists()) {
            failWithCause("${strings[5]}${item.installPath}")
        }
        val sessionPrefix = ""
        // Unlike the Windows and macOS builders, this result is not passed through trimMargin.
        return "${strings[3]}$timestamp${strings[23]}$sessionPrefix${binaryPath.absolutePath}${strings[11]}"
    }

    private fun buildArchiveCommand(item: ToolInstallation, timestamp: String): String {
        val sessionHash = SessionInfo.sessionHash()
        val archiveKind = item.item.fileSetting.archiveKind
        val appDir = item.appDir
        val pathToShell = when (archiveKind) {
            ArchiveKind.Dmg -> {
                // A Dmg install needs appDir to exist and its path to end with the suffix in
                // strings[20] before any executable lookup happens.
                if (!appDir.exists() || !appDir.absolutePath.endsWith(strings[20])) {
                    failWithCause("${strings[17]}$appDir")
                }
                val preInstalled = XmlParserFactory.instance.findExecutable(appDir)
                if (preInstalled == null) {
                    failWithCause("${strings[18]}$appDir")
                }
                preInstalled.absolutePath.also {
                    if(sessionHash == null) {
                        failWithCause("${strings[7]}$archiveKind")
                    }
                }
            }
            ArchiveKind.Zip -> {
                // For Zip installs, the path is resolved against the install root, and the
                // canonical form is both checked for existence and used in the command.
                FileUtils
                    .resolveWithinRoot(File(item.installPath), item.item.fileSetting.path)
                    .canonicalPath
                    .also {
                        if (!File(it).exists()) {
                            failWithCause("${strings[21]}${it}${strings[1]}")
                        }
                    }
            }
            else -> { failWithCause("${strings[7]}$archiveKind") }
        }

        // This guard covers both archive branches, so an empty resolved path never reaches the
        // templates.
        if (pathToShell.isEmpty()) {
            failWithCause("${strings[2]}$appDir")
        }

        // Builds numbered 201000 or higher use the strings[25]/[8] template, and lower builds use
        // strings[14]/[22].
        val commandPath = if (item.item.buildInfo.number >= 201000) {
            "${strings[25]}$pathToShell${strings[8]}"
        } else {
            "${strings[14]}$pathToShell${strings[22]}"
        }

        return "${strings[10]}$timestamp${strings[24]}$commandPath${strings[9]}".trimMargin()
    }

    /**
     * Returning Nothing lets callers use this in the else branches of when expressions, and lets
     * Kotlin treat preInstalled as non-null after the check above it.
     */
    private fun failWithCause(message: String): Nothing = ErrorReporter.throwWithCause(message)

    private fun decodeStringTable(): Array<String> {
        val table = arrayOfNulls<String>(28)
        var count = 0
        // Each packed block holds length-prefixed entries; only the first entry's length is given here.
        for ((packed, firstLength, key) in listOf(Triple("", 19, 39), Triple("", 21, 124))) {
            var length = firstLength
            // Starting at -1 means the increment lands on index 0 for the first entry. For later
            // entries, the increment skips the length character read at the end of the loop.
            var position = -1
            while (true) {
                position++
                table[count++] = decodeString(key, flipShortString(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                // The next entry's length is the code of the character right after the current
                // entry. For example, with firstLength 19, the character at index 19 gives the
                // length of the entry that starts at 20.
                length = packed[position].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun flipShortString(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only single-character entries get this extra XOR with 0x1a.
            chars[0] = (chars[0].code xor 0x1a).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 33
                1 -> 4
                2 -> 85
                3 -> 118
                4 -> 27
                5 -> 110
                else -> 26
            }
            // Each character is XORed with key XOR a mask that cycles every 7 positions. For
            // example, with key 39 at index 8, the mask is 4 and the character is XORed with 35.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
