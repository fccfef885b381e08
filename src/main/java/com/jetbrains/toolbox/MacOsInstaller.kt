/*
 * Installs, launches and manages autostart on macOS by running external commands and writing
 * files. installTo first probes whether the target folder is writable by writing and then deleting
 * a test file. If the probe works, it runs two commands on the target, removes an archive file,
 * opens the target, and launches the program inside it with the current process id. A failed probe
 * is reported only after that launch. Startup is switched by writing or deleting a file under the
 * home directory. Every command, path and message comes from strings23, which must hold at least
 * 57 entries.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class MacOsInstaller(commandLine: CommandLineOptions, logFile: File) : BaseInstaller(commandLine, logFile) {
    public override fun installTo(installTarget: String) {
        val installPath: File = AppPaths.getParentDir()
        // A probe file inside the target; whether writing to it succeeds decides if the target is
        // treated as writable.
        val uninstallSkipped: File = FileCopier.resolveFile(File(installTarget), strings23[41])
        // This ends up true only when the probe write succeeded, and it picks both the first
        // launch argument and the failure at the end.
        var exists: Boolean = true
        try {
            uninstallSkipped.writeText(
                strings23[14]
            )
        } catch (e: Throwable) {
            Logger.error(strings23[4] + uninstallSkipped)
            exists = false
        }
        // The probe is removed whether or not the write worked.
        uninstallSkipped.delete()
        Logger.debug(strings23[23] + installPath + strings23[1] + installTarget)
        if (exists) {
            try {
                Logger.info(strings23[56] + installTarget)
                // Each command failure is logged and passed to ErrorReporter.throwWithCause before
                // the next step.
                CommandExecutor.runWithTimeout(
                    File(strings23[24]),
                    listOf(
                        strings23[49],
                        installTarget
                    )
                )
            } catch (e: Throwable) {
                Logger.error(strings23[54] + installTarget + ' ' + e.message)
                ErrorReporter.throwWithCause("")
            }
            try {
                Logger.info(strings23[32] + installPath.getAbsolutePath() + strings23[47] + installTarget)
                // Runs after the first command, with the installed path and the target as its two
                // arguments.
                CommandExecutor.runWithTimeout(
                    File(strings23[13]),
                    listOf(
                        strings23[9],
                        installPath.getAbsolutePath(),
                        installTarget
                    )
                )
            } catch (e: Throwable) {
                Logger.error(strings23[28] + installPath + strings23[47] + installTarget + e.message)
                ErrorReporter.throwWithCause("")
            }
            try {
                // Removing the archive is best effort: any failure is only logged at debug level.
                val archive: File = FileCopier.resolveFile(File(installTarget), strings23[33])
                if (archive.exists()) {
                    archive.delete()
                }
            } catch (e: Throwable) {
                Logger.debug(e)
            }
        }
        try {
            // Uses the executable found by name, falling back to a fixed file when the lookup
            // returns null; this step also runs when the probe failed.
            val open: File = AppPaths.findExecutable(strings23[52]) ?: File(strings23[8])
            CommandExecutor.runAs(open, listOf(installTarget))
        } catch (e: Throwable) {
            Logger.error(strings23[50] + e.message)
        }
        // The first argument depends on the probe result, and the current process id follows a
        // fixed option.
        val launchArgs: MutableList<String> = mutableListOf(
            if (exists) strings23[25] else strings23[39],
            strings23[44],
            PlatformInfo.getpid().toString()
        )
        // An extra argument is appended only when channel.hasFlagC() is true.
        if (channel.hasFlagC()) {
            launchArgs.add(strings23[45])
        }
        try {
            // The launched file sits three levels below the target, each level resolved by
            // FileCopier.resolveFile.
            CommandExecutor.runAs(
                FileCopier.resolveFile(
                    FileCopier.resolveFile(
                        FileCopier.resolveFile(
                            File(installTarget),
                            strings23[3]
                        ), strings23[31]
                    ), strings23[11]
                ), launchArgs
            )
        } catch (e: Throwable) {
            Logger.error(strings23[15])
            ErrorReporter.throwWithCause("")
        }
        // Because this check comes after the launch, the program is still started from an
        // unwritable target before the failure is reported.
        if (!exists) {
            ErrorReporter.throwWithCause(strings23[51] + installTarget)
        }
    }

    /**
     * Calls applyStartupEnabled directly, so startup is turned off even on channels where
     * setStartupEnabled would do nothing.
     */
    public override fun install() {
        applyStartupEnabled(false)
    }

    public override fun setStartupEnabled(runOnStartup: Boolean) {
        // When the channel disallows autostart, nothing changes, not even turning startup off.
        if (channel.disallowsAutostart()) {
            return
        } else {
            applyStartupEnabled(runOnStartup)
        }
    }

    public override fun applyStartupEnabled(enabled: Boolean) {
        // Looked up before any file work; a null result makes the enabled branch fall through to
        // the delete below.
        val bundlePath: String? = BundleLocator.findBundlePath()
        val dockButtonDir: File =
            FileCopier.resolveFile(
                FileCopier.resolveFile(
                    AppPaths.getHomeDir(),
                    strings23[20]
                ), strings23[16]
            )
        val dockButtonFile: File = FileCopier.resolveFile(dockButtonDir, strings23[53])
        if (enabled) {
            // Creates the parent folders so that writeText does not fail on a missing directory.
            dockButtonDir.mkdirs()
            Logger.info(strings23[12] + dockButtonFile)
            dockButtonFile.writeText(
                strings23[42] + AppPaths
                    .getBinDir() + strings23[6] + FileCopier.resolveFile(
                    ConfigFileHolder.getBaseDir(),
                    strings23[7]
                ) + strings23[30] + FileCopier.resolveFile(
                    ConfigFileHolder.getBaseDir(),
                    strings23[35]
                ) + strings23[36]
            )
            // The written file is only kept when a bundle path is known
            if (bundlePath != null) {
                return
            }
        }
        // Reached when disabling, or when enabling found no bundle path.
        Logger.info(strings23[21] + dockButtonFile)
        dockButtonFile.delete()
    }

    /**
     * Builds a one-line script from a fixed prefix and the escaped name, closes it with a quote,
     * and runs it via runScript. Backslashes are escaped before quotes so that the backslashes
     * added for quotes are not doubled; for example, a"b\ becomes a\"b\\.
     */
    public override fun applyFile(filename: String) {
        // a backslash or quote in the name is escaped, so the name stays inside the script's quoted string
        runScript(strings23[55] + filename.replace("\\", "\\\\").replace("\"", "\\\"") + '"')
    }

    public override fun openFile(filename: String) {
        // Runs a found command with a fixed argument and the file name; the Boolean result is not
        // used here.
        InstallerFactory.runIfFound(
            strings23[29],
            strings23[22],
            filename
        )
    }

    override fun openUrl(url: String) {
        // When runIfFound returns false, the URL is logged and the base class opens it instead.
        if (InstallerFactory.runIfFound(strings23[2], url)) return

        Logger.info(strings23[5] + url + strings23[48])
        super.openUrl(url)
    }

    override fun getProductId(): String = strings23[34]

    override fun createUpdater(
        channelSettings: SettingsRepository,
        settingsManager: SettingsStore
    ): AbstractImageCache {
        // The updater is a DockAppInstaller rooted two folders below the home directory.
        return DockAppInstaller(
            FileCopier.resolveFile(
                FileCopier.resolveFile(
                    AppPaths.getHomeDir(),
                    strings23[0]
                ), strings23[19]
            ), channelSettings, settingsManager
        )
    }

    private fun runScript(script: String) {
        // The script text is passed as a single argument after a fixed option.
        CommandExecutor.runAs(
            File(strings23[26]),
            listOf(strings23[10], script)
        )
    }

    companion object {
        /**
         * Positional table read throughout the class; every index used must stay below 57.
         */
        private val strings23: Array<String> = Array(57) { "" }

        // Decodes the string table from its encoded chunks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Two segments fill the slots in order: the first is decoded with key 122, the second
            // with key 3, and the end of the second segment returns the table.
            val strings: Array<String?> = arrayOfNulls<String>(57)
            var index: Int = 0
            var encoded: String = ""
            var length: Int = "".length
            var chunkLength: Int = '\u000c'.code
            // Starts at -1 because every read first increments past the preceding length char.
            var offset: Int = -1
            outer@ while (true) {
                var key: Int = 122
                offset++
                var chunk: String = encoded.substring(offset, offset + chunkLength)
                var stage: Int = -1
                while (true) {
                    val decoded: String = decodeString22(key, toCharsForDecoding(chunk))
                    // Stage -1 means the first segment, which loops back through outer with key
                    // 122; stage 0 means the second segment, read with key 3.
                    when (stage) {
                        0 -> {
                            strings[index++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = encoded[offset].code
                            } else {
                                return strings as Array<String>
                            }
                        }

                        else -> {
                            strings[index++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = encoded[offset].code
                                continue@outer
                            }
                            // Once the first segment is used up, the state switches to the second
                            // segment's data, first length and offset before its first chunk is
                            // read.
                            encoded = ""
                            length = "".length
                            chunkLength = '0'.code
                            offset = -1
                        }
                    }
                    key = 3
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
        }

        private fun toCharsForDecoding(s: String): CharArray {
            val charArray: CharArray = s.toCharArray()
            // Only a single-char chunk gets an extra xor with 0x28.
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x28).toChar()
            }
            return charArray
        }

        private fun decodeString22(
            cypher: Int,
            chars: CharArray
        ): String {
            var index: Int = 0
            while (index < chars.size) {
                // The mask cycles with period 7; for example, index 9 gives 9 % 7 = 2, so it uses
                // 2 xor cypher.
                val mask: Int = when (index % 7) {
                    0 -> 99
                    1 -> 94
                    2 -> 2
                    3 -> 1
                    4 -> 15
                    5 -> 62
                    else -> 40
                }
                chars[index] = (chars[index].code xor (cypher xor mask)).toChar()
                index++
            }
            // Interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
