/*
 * Linux installer. It copies the running binary into place, switches autostart through startup
 * markers, applies update files through helper executables, and opens links through helper
 * programs found by InstallerFactory. Every message, file name and executable name is looked up by
 * index in the strings24 table. installTo copies the source through a sibling file and then
 * replaces the target; it reports a failed copy only after runInstaller has run. setStartupEnabled
 * relocates the binary first when it isn't running from the expected executable path.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.FileUtils.resolveFile

/**
 * sourcePath comes from an environment variable named in the table, or else from the bin
 * directory's absolute path.
 */
class LinuxInstaller(
    commandLine: CommandLineOptions,
    logFile: File,
    private val sourcePath: String = System.getenv(strings24[9]) ?: AppPaths.instance.getBinDir().absolutePath
) : BaseInstaller(commandLine, logFile) {

    companion object {
        /**
         * The 41-slot text table that every message and name below indexes into.
         */
        private val strings24: Array<String> = Array(41) { "" }

        /**
         * The bootstrap installer that installs and configures the startup markers.
         */
        val markers = BootstrapInstaller

        // Rebuilds the string table from its packed, xor-encoded form
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Two passes over packed data fill one 41-slot array.
            val decoded = arrayOfNulls<String>(41)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u000f'.code
            var position = -1
            // The first part is decoded with this key and a fixed first chunk length; the second
            // part gets its own key and first length.
            var key = 107
            var lastPart = false
            while (true) {
                // position starts at -1 and is advanced before each chunk, which steps over the
                // length char that precedes every chunk after the first.
                position++
                decoded[count++] = decodeChunk(key, xorShortChunk(data.substring(position, position + chunkLength)))
                position += chunkLength
                // While data remains, the char at position holds the next chunk's length.
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // lastPart ends the loop once the second part is used up.
                if (lastPart) {
                    break
                }
                // The second part is loaded and the position reset for it.
                data = ""
                dataLength = "".length
                chunkLength = '#'.code
                position = -1
                key = 28
                lastPart = true
            }
            return decoded as Array<String>
        }

        private fun xorShortChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-char chunk gets this extra xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by index mod 7 and is combined with the
                // part's key.
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 67
                    2 -> 27
                    3 -> 6
                    4 -> 93
                    5 -> 14
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun installTo(installTarget: String) {
        // A null pid both relaxes the wait condition and ends the wait after a single sleep.
        val currentPid = AppInfo.currentPid()
        val executableFile = getExecutableFile()
        executableFile.mkdir()

        // An empty target falls back to a path named like the bin directory under the executable
        // file.
        val targetDir = if (installTarget.isNotEmpty()) {
            // Wait for files to be released from target location if needed
            var waitTime = 3000
            // Waits while the target is still referenced. waitTime drops by 500 per pass from
            // 3000, so there are at most 6 passes of 1 s each, about 6 s.
            while (waitTime > 0 && (CommandExecutor.isPathReferenced(listOf(installTarget)) || currentPid == null)) {
                Thread.sleep(1000)
                waitTime -= 500
                if (currentPid == null) {
                    break
                }
            }
            installTarget
        } else {
            resolveFile(executableFile, AppPaths.instance.getBinDir().name).absolutePath
        }

        Logger.info(strings24[2] + targetDir)
        // The source is copied to a sibling of the target first, so the target is touched only
        // once a full copy exists.
        val backupPath = targetDir + strings24[16]

        var copied = true
        try {
            // A failed copy is logged and leaves the existing target in place.
            File(this.sourcePath).copyTo(File(backupPath), true)
        } catch (e: Throwable) {
            Logger.error(strings24[30] + this.sourcePath + strings24[14] + backupPath)
            copied = false
        }

        val targetFile = File(targetDir)
        // The old target is deleted only after a successful copy, and a failed delete stops the
        // rename.
        if (copied && targetFile.exists()) {
            copied = targetFile.delete()
            if (!copied) {
                Logger.error(strings24[13] + targetDir)
            }
        }

        if (copied) {
            // The rename moves the copy into the target's place.
            copied = File(backupPath).renameTo(targetFile)
            if (!copied) {
                Logger.error(strings24[11] + backupPath + strings24[23] + targetDir)
            }
        }

        // Runs even when copying failed, on whatever file is at the target.
        targetFile.setExecutable(true)
        // The installer runs before any failure is reported and is told whether the copy
        // succeeded.
        runInstaller(getExecutableFile(), copied)

        // A failed copy is thrown only after the installer has run.
        if (!copied) {
            ErrorReporter.throwWithCause(strings24[32])
        }
    }

    override fun install() {
        val binDir = AppPaths.instance.getInstallDir()
        // The bootstrap file lives in the install directory.
        val bootstrapFile = resolveFile(binDir, strings24[21])
        // Startup is turned off before the bootstrap file is deleted.
        applyStartupEnabled(false)
        bootstrapFile.delete()
    }

    override fun setStartupEnabled(runOnStartup: Boolean) {
        // A channel that disallows autostart leaves the setting unchanged.
        if (channel.disallowsAutostart()) {
            return
        }

        // Markers are installed only when running from under the executable path; otherwise the
        // binary is relocated first.
        val isSourcePath = sourcePath.startsWith(getExecutableFile().absolutePath)
        if (isSourcePath) {
            markers.install()
            super.setStartupEnabled(runOnStartup)
        } else {
            Logger.info(strings24[18])
            // The binary is copied to the path the channel holds.
            installTo(channel.getValue())
            // This is thrown even after a successful copy, so the caller never gets a plain return
            // from this branch.
            throw MessageException(strings24[36])
        }
    }

    private fun getExecutableFile(): File {
        // The executable is named from the table inside the cache directory.
        val applicationsDir = AppPaths.instance.getCacheDir()
        val executableName = strings24[4]
        val executableFile = resolveFile(applicationsDir, executableName)

        var targetFile = executableFile
        try {
            // toRealPath resolves symbolic links and throws when the file is missing.
            val realPath = targetFile.toPath().toRealPath()
            targetFile = realPath.toFile()
            Logger.info(strings24[7] + targetFile)
        } catch (e: Throwable) {
            // On failure the unresolved path is used.
            Logger.info(strings24[24] + e.message)
        }
        return targetFile
    }

    public override fun applyStartupEnabled(enabled: Boolean) {
        val pid = AppInfo.currentPid()
        if (enabled) {
            // Enabling creates the update directory if needed and configures the markers in it.
            val updateDir = resolveFile(AppPaths.instance.getUpdatesDir(), strings24[33])
            if (!updateDir.exists()) {
                updateDir.mkdir()
            }
            markers.configure(updateDir, true)
            // With a known pid, enabling stops here. Without a pid, or when disabling, the marker
            // file below is deleted, even right after configuring.
            if (pid != null) {
                return
            }
        }

        // The marker file sits in a subdirectory of the updates directory.
        val updatesDir = AppPaths.instance.getUpdatesDir()
        val markerFile = resolveFile(resolveFile(updatesDir, strings24[6]), strings24[10])
        markerFile.delete()
    }

    public override fun applyFile(filename: String) {
        val pid = AppInfo.currentPid()
        // The file is first passed to a helper script, run as the user.
        val scriptPath = AppPaths.instance.findExecutable(strings24[28])
        if (scriptPath != null) {
            CommandExecutor.runAs(scriptPath, listOf(filename), null, emptyMap(), Privilege.RunAsUser)
            // With a known pid, the script is the only step. Otherwise, or when the script is
            // missing, the update executable is run on the file's parent directory.
            if (pid != null) {
                return
            }
        }

        val updatePath = AppPaths.instance.findExecutable(strings24[12])
        if (updatePath != null) {
            CommandExecutor.runAs(updatePath, listOf(File(filename).parent), null, emptyMap(), Privilege.RunAsUser)
        }
    }

    public override fun openUrl(url: String) {
        // Tries a first opener, then a second one only when the environment home starts with a
        // prefix from the table (ignoring case), and otherwise falls back to the base opener.
        if (InstallerFactory.runIfFound(strings24[15], url)) {
            return
        }
        if (AppSettings.getEnvironmentHome().startsWith(strings24[5], true) && 
            InstallerFactory.runIfFound(strings24[29], url)) {
            return
        }
        // The fallback is logged with the URL.
        Logger.info(strings24[38] + url + strings24[39])
        super.openUrl(url)
    }

    override fun getProductId(): String {
        val executable = AppPaths.instance.findExecutable(strings24[35])
        // The product id depends on whether the named executable exists as a regular file.
        return if (executable != null && executable.isFile && executable.exists()) {
            strings24[34]
        } else {
            strings24[26]
        }
    }

    override fun createUpdater(repository: SettingsRepository, store: SettingsStore): DesktopEntryChannel {
        // The channel is built over the install directory's path and the given repository.
        val installDir = AppPaths.instance.getInstallDir()
        return DesktopEntryChannel(installDir.path, repository)
    }
}
