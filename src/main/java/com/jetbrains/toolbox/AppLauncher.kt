package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ArchiveKind
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Handles launching installed tools.
 *
 * Chooses the launch strategy based on the platform and the package kind
 * of the installation.
 */
class AppLauncher(
    private val app: ToolInstallation,
    private val launcherConfig: FileSettingsRepository
) {

    /**
     * Launch the application with the given arguments.
     * @param wait if true, waits for the process to complete
     * @param background if true, launches in background mode
     * @param additionalEnvironment extra env vars for the launched process
     */
    fun launch(
        arguments: List<String>,
        wait: Boolean = false,
        background: Boolean = false,
        additionalEnvironment: Map<String, String> = emptyMap()
    ) {
        Logger.info("${launcherStrings[11]}${app.item}${launcherStrings[21]}${app.installPath}${launcherStrings[15]}${app.item.fileSetting}")
        // On macOS, try the application bundle first
        if (PlatformInfo.isMacOs) {
            try {
                launchApp(arguments, wait, background, additionalEnvironment)
                return
            } catch (t: Throwable) {
                Logger.info("${launcherStrings[14]}${app.appDir}${launcherStrings[19]}${t.message}")
            }
        }

        // Launch through the descriptor's executable path when it is set
        val descriptor = app.item.fileSetting
        val pathToExecutable = descriptor.path
        if (pathToExecutable != "") {
            launchExecutable(pathToExecutable, arguments, wait, additionalEnvironment)
            return
        }

        if (descriptor.archiveKind == ArchiveKind.Dmg) {
            launchApp(arguments, wait, background, additionalEnvironment)
            return
        }

        if (descriptor.archiveKind == ArchiveKind.Run ||
            descriptor.archiveKind == ArchiveKind.Copy) {
            launchFromDirectory(arguments, wait, additionalEnvironment)
        } else {
            Logger.error("${launcherStrings[23]}${descriptor}")
            ErrorReporter.throwWithCause("${launcherStrings[5]}${descriptor.archiveKind}${launcherStrings[29]}")
        }
    }

    /** Launch the application with no special arguments. */
    fun launchCurrent() {
        launch(emptyList())
    }

    /**
     * Launch the application and open the project at the given path.
     * @throws Exception if nothing exists at the given path
     */
    fun launchProject(projectPath: String) {
        if (!File(projectPath).exists()) {
            throw Exception("${launcherStrings[12]}$projectPath")
        }

        launch(listOf(projectPath))
    }

    /** Launch the application with a URL argument. */
    fun launchUrl(url: String) {
        launch(listOf(url))
    }

    /**
     * Launches a macOS application bundle, either through an executable found for the
     * application directory or through the system open command.
     */
    private fun launchApp(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
        if (!PlatformInfo.isMacOs) {
            ErrorReporter.throwWithCause(launcherStrings[8])
        }

        val rootDir = File(app.installPath)
        if (!rootDir.exists()) {
            ErrorReporter.throwWithCause("${launcherStrings[26]}${rootDir.canonicalPath}")
        }

        // Either the single entry inside the install directory or the directory itself
        val appPath = if (app.item.fileSetting.flag) {
            FileUtils.findSingleFile(rootDir)
        } else {
            val canonicalPath = rootDir.canonicalPath
            if (!canonicalPath.endsWith(launcherStrings[22])) {
                ErrorReporter.throwWithCause("${launcherStrings[16]}${rootDir.canonicalPath}")
            }
            rootDir
        }

        Logger.debug("${launcherStrings[0]}$appPath")

        if (background) {
            val jdkPath = XmlParserFactory.instance.findExecutable(app.appDir)
            if (jdkPath != null) {
                val mainClassArgs = if (arguments.isNotEmpty()) app.item.fileSetting.arguments + arguments else emptyList()
                startProcess(jdkPath, mainClassArgs, wait, additionalEnvironment)
                return
            }
        }

        val javaPath = app.item.fileSetting.path
        if (javaPath.isNotEmpty()) {
            var path = FileCopier.resolveFile(app.appDir, app.item.fileSetting.path)
            val jdk = if (path.exists()) path else XmlParserFactory.instance.findExecutable(app.appDir)

            if (jdk != null) {
                val mainClassArgs = app.item.fileSetting.arguments + arguments
                startProcess(jdk, mainClassArgs, wait, additionalEnvironment)
                return
            }
        }

        val args = mutableListOf(launcherStrings[3], appPath.canonicalPath)
        if (arguments.isNotEmpty()) {
            args += launcherStrings[2]
            args.addAll(app.item.fileSetting.arguments)
            args.addAll(arguments)
        }

        startProcess(File(launcherStrings[25]), args, wait, additionalEnvironment)
    }

    private fun launchExecutable(
        execPath: String,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        val execFile = FileUtils.resolveWithinRoot(File(app.installPath), execPath)
        val tbArgs: List<String> = app.item.fileSetting.arguments
        val mainClassArgs = tbArgs + arguments
        startProcess(execFile, mainClassArgs, wait, additionalEnvironment)
    }

    /** Find and run the single matching binary in the installation directory. */
    private fun launchFromDirectory(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        if (!PlatformInfo.isWindows) {
            ErrorReporter.throwWithCause(launcherStrings[13])
        }

        // find binary to run inside the installation directory
        val rootDir = File(app.installPath)
        if (!rootDir.exists()) {
            ErrorReporter.throwWithCause("${launcherStrings[6]}${rootDir.canonicalPath}")
        }

        val bins = rootDir.listFiles(AppFileFilter)
        if (bins != null && bins.size == 1) {
            val exe = bins.single()
            Logger.debug("${launcherStrings[4]}$exe")

            val mainClassArgs = app.item.fileSetting.arguments + arguments
            startProcess(exe, mainClassArgs, wait, additionalEnvironment)
        } else {
            val msg = "${launcherStrings[17]}${bins?.joinToString(launcherStrings[20])}"

            Logger.debug(msg)

            ErrorReporter.throwWithCause(msg)
        }
    }

    private fun startProcess(path: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        val workingDirectory = path.parentFile

        if (wait) {
            CommandExecutor.runWithTimeout(
                path,
                arguments,
                workingDirectory,
                additionalEnvironment
            )
        } else {
            val runLevel = resolveRunLevel()
            CommandExecutor.runAs(path, arguments, workingDirectory, additionalEnvironment, runLevel)
        }
    }

    /**
     * Determines the privilege level for launching this application.
     * Hidden installations always run as administrator; otherwise the saved setting decides,
     * falling back to running as user.
     */
    private fun resolveRunLevel(): Privilege {
        if (app.isHidden) return Privilege.RunAsAdministrator

        val settings = launcherConfig.loadSettingsFor(app)
        return if (settings != null)
            if (settings.runsAsAdministrator()) Privilege.RunAsAdministrator else Privilege.RunAsUser
        else Privilege.RunAsUser
    }
}

/** Encoded message table, decoded on first use. */
private val launcherStrings: Array<String> = Array(30) { "" }

@Suppress("UNCHECKED_CAST")
private fun decodeLauncherStrings(): Array<String> {
    val values = arrayOfNulls<String>(30)
    val next = decodeLauncherSegment(values, 0, "", '\u0019'.code, 22)
    decodeLauncherSegment(values, next, "", '\u0004'.code, 78)
    return values as Array<String>
}

/** Decodes one length-prefixed segment into [target] starting at [start]; returns the next free index. */
private fun decodeLauncherSegment(target: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
    var index = start
    var chunkLength = firstLength
    var offset = -1
    while (true) {
        offset++
        target[index++] = unmaskLauncherChars(key, launcherChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) {
            return index
        }
        chunkLength = encoded[offset].code
    }
}

private fun launcherChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2d).toChar()
    }
    return chars
}

private fun unmaskLauncherChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 118
            1 -> 16
            2 -> 35
            3 -> 3
            4 -> 48
            5 -> 32
            else -> 45
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
