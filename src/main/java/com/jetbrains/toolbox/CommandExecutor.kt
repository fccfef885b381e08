/*
 * Runs external programs and inspects running processes for the launcher code. The execute and
 * runWithTimeout methods hand a command, its arguments, working directory and environment to
 * ProcessRunner, and runAs passes them to ProcessLauncher with a privilege level. terminateProcess
 * waits for a process to exit and can force-kill it. isRunningFromPaths and isPathReferenced
 * report whether any process uses one of the given paths, and each one works on a single platform.
 * deleteStaleFiles prunes old files from the config directory. Log text, command names and file
 * names are read from the shared strings table by fixed index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

object CommandExecutor {

    // text table, decoded once when the object is initialized
    private val strings: Array<String> = Array(51) { "" }

    /**
     * Passes empty input bytes and -1 in the timeout slot. Each output or error line is forwarded
     * to the matching callback.
     */
    fun execute(
        command: File,
        args: List<String>,
        workDir: File,
        onOutputLine: (String) -> Unit = {},
        onErrorLine: (String) -> Unit = {},
        extraEnv: Map<String, String> = mapOf(),
    ) {
        ProcessRunner.runProcess(
            executablePath = command,
            parameters = args,
            workingDirectory = workDir,
            processInputData = byteArrayOf(),
            environment = extraEnv,
            -1L,
            processOutputCallback = onOutputLine,
            processErrorCallback = onErrorLine,
        )
    }

    /**
     * Same as execute but without line callbacks. It passes the given timeout, which defaults to
     * 1,200,000, and the working directory may be null.
     */
    fun runWithTimeout(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Long = 1_200_000L,
    ) {
        ProcessRunner.runProcess(
            path,
            arguments,
            workingDir,
            byteArrayOf(),
            additionalEnvironment,
            timeout,
        )
    }

    fun runAs(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = mapOf(),
        runAs: Privilege = Privilege.RunAsUser,
    ) {
        ProcessLauncher.launch(path, arguments, workingDir, additionalEnvironment, runAs)
    }

    /**
     * Returns quietly if the pid has no handle or the process has already exited. Otherwise it
     * blocks on onExit for up to timeoutInMs. A timeout ends up in the CompletionException branch
     * with a TimeoutException as its cause.
     */
    fun terminateProcess(pid: LongId, timeoutInMs: Int, killOnTimeout: Boolean) {
        val handle = ProcessHandle.of(pid.value).orElse(null)
        if (handle == null) {
            Logger.debug("${strings[42]}$pid${strings[21]}")
            return
        }

        if (!handle.isAlive) {
            Logger.debug("${strings[37]}$pid${strings[41]}")
            return
        }

        try {
            handle
                .onExit()
                .orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS)
                .join()
            Logger.debug("${strings[37]}$pid${strings[2]}")
        } catch (e: CompletionException) {
            if (e.cause is TimeoutException) {
                Logger.debug("${strings[19]}$pid${strings[43]}$timeoutInMs${strings[27]}")
                if (killOnTimeout) {
                    Logger.debug("${strings[7]}$pid")
                    // Looks the pid up again, so a process that exited during the wait is skipped.
                    ProcessHandle.of(pid.value).ifPresent { process ->
                        process.destroyForcibly()
                        process.onExit().join()
                    }
                    // Re-checks the process after the forced kill with a 10 ms wait. Because
                    // killOnTimeout is false here, a process that is still alive reaches fail
                    // instead of recursing again, so the method recurses at most once.
                    terminateProcess(pid, 10, killOnTimeout = false)
                } else {
                    fail("${strings[50]}${pid.value}${strings[15]}")
                }
            } else {
                // Any other completion failure is logged with its exception and passed to fail
                // together with the cause.
                val error = "${strings[10]}$pid${strings[49]}$e"
                Logger.debug(e, error)
                fail(error, e)
            }
        }
    }

    /**
     * The matcher is used for both stdout and stderr and shares the BooleanRef. Whatever it stores
     * in the flag while execute runs is returned once the process finishes.
     */
    private fun runAndMatch(file: File, params: List<String>, expected: List<String>): Boolean {
        val matched = Ref.BooleanRef()
        matched.element = false
        OutputMatcher(matched, expected).let {
            execute(file, params, workDir = File(strings[45]), onOutputLine = it, onErrorLine = it)
        }
        return matched.element
    }

    fun isRunningFromPaths(paths: List<String>): Boolean {
        // Returns false on any platform other than macOS without running anything.
        if (!PlatformInfo.isMacOs) {
            return false
        }

        Logger.debug("${strings[48]}$paths")
        return runAndMatch(File(strings[29]), listOf(strings[9], strings[22], strings[14]), paths)
    }

    fun isPathReferenced(paths: List<String>): Boolean {
        // Returns false on any platform other than Linux.
        if (!PlatformInfo.isLinux) {
            return false
        }

        Logger.debug("${strings[18]}$paths")
        // If listFiles returns null, the safe call skips the loop and the method returns false.
        File(strings[13])
            .listFiles()
            ?.forEach { process ->
                // an entry whose symbolic link resolves below one of the paths
                File(process.absoluteFile, strings[24])
                    .takeIf { Files.isSymbolicLink(it.toPath()) }
                    ?.let { it.canonicalFile }
                    ?.takeIf { it.exists() }
                    ?.let { linkTarget ->
                        paths.forEach { path ->
                            if (linkTarget.startsWith(path)) {
                                // Kotlin's File.startsWith compares whole path components, so a
                                // target of /a/bc does not match the path /a/b. The return exits
                                // isPathReferenced itself, not just the lambda.
                                Logger.debug("${strings[25]}${process.name}${strings[17]}$linkTarget")
                                return true
                            }
                        }
                    }

                // an entry whose file contents mention one of the paths
                File(process, strings[44])
                    .takeIf { it.exists() }
                    ?.let { FileInputStream(it).use { stream -> stream.readAllBytes() } ?: byteArrayOf() }
                    ?.let { String(it) }
                    ?.let { cmdlineContents ->
                        cmdlineContents
                            .replace(Char(0), Char(32))
                            .let { cmdline ->
                                paths.forEach { path ->
                                    if (cmdline.contains(path)) {
                                        // NUL separators have already become spaces, and contains
                                        // is a plain substring test, so /opt/app also matches a
                                        // command line that mentions /opt/apps.
                                        Logger.debug("${strings[37]}${process.name}${strings[0]}$cmdline")
                                        return true
                                    }
                                }
                            }
                    }
            }
        return false
    }

    fun deleteStaleFiles() {
        try {
            // Deletes a file if its name ends with either suffix, ignoring case, and it was
            // modified more than 48 hours (172,800,000 ms) ago. For example, a file changed 49
            // hours ago (176,400,000 ms) is deleted. A lastModified value of 0 also counts as
            // stale.
            ConfigFileHolder.baseDir.listFiles().orEmpty().forEach { file ->
                if (
                    (file.name.endsWith(strings[36], ignoreCase = true) ||
                        file.name.endsWith(strings[32], ignoreCase = true)) &&
                    Instant.now().toEpochMilli() - file.lastModified() >
                        Duration.ofHours(48).toMillis()
                ) {
                    Logger.debug("${strings[4]}$file${strings[33]}")
                    // A failed delete is only logged, and the loop moves on to the next file.
                    if (!file.delete()) {
                        Logger.info("${strings[11]}$file${strings[38]}")
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable stops the remaining deletions and is logged as a warning, not
            // rethrown.
            Logger.warn(e, strings[26])
        }
    }

    /**
     * The second chunk fills slots starting where the first one stopped. The unchecked cast
     * depends on the two chunks together filling all 51 slots.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(51)
        val count = decodeChunk("", 18, 88, table, 0)
        decodeChunk("", 14, 84, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // segments lie back to back, each one after the first prefixed by its length as a char
    private fun decodeChunk(chunk: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = -1
        while (true) {
            // This step skips the length char ahead of each later segment. For the first segment,
            // it moves offset from -1 to 0.
            offset++
            table[count++] = decode(key, unmask(chunk.substring(offset, offset + length)))
            offset += length
            if (offset >= chunk.length) {
                return count
            }
            // The char just past a segment gives the length of the next one.
            length = chunk[offset].code
        }
    }

    private fun unmask(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Only single-char segments get this extra XOR, applied before decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x39).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles with a period of 7, so index 8 uses the same mask as index 1. Each
            // char is XORed with key xor mask.
            val mask = when (index % 7) {
                0 -> 30
                1 -> 60
                2 -> 86
                3 -> 83
                4 -> 8
                5 -> 106
                else -> 57
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded texts share a single instance.
        return String(chars).intern()
    }
}
