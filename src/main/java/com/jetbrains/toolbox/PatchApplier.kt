/*
 * Builds a patched copy of an installed application in a separate working directory. It refuses to
 * work when the working directory is the installation itself, empties it, copies the installation
 * into it and finds the application folder inside the copy. Each pipeline step runs on that copy
 * first, then each patch in list order is validated and run as an external command. A run fails if
 * its output matches the patch's patterns or if the expected files don't check out afterwards.
 * Every failure goes through ErrorReporter.fail, and all log and error texts come from the indexed
 * strings table in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ToolboxContext
import com.jetbrains.toolbox.PipelineStepHandler
import com.jetbrains.toolbox.PatchValidator
import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.CommandExecutor
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.LogIfMatching
import com.jetbrains.toolbox.ReportEntry
import com.jetbrains.toolbox.model.PatchFileOp

import java.io.File
import java.util.ArrayList

import org.tinylog.kotlin.Logger

/**
 * Applies patches onto a working copy of the base application.
 */
class PatchApplier(
    internal val app: ToolboxContext,
    internal val patches: List<Pair<ReportEntry, File>>,
    internal val workDir: File,
    private val steps: List<PipelineStepHandler>,
) {

    /** Copies the base application into [workDir], runs [steps] on the copy and applies [patches] in order. */
    fun apply() {
        Logger.debug("${strings[28]}$app${strings[31]}")

        val baseDir = File(app.installPath)
        // The working directory is deleted next, so letting it equal the installation would wipe
        // the base application before it could be copied.
        if (baseDir == workDir) ErrorReporter.fail(strings[32])
        val cleanMessage = strings[19]
        try {
            // Clearing first keeps files from an earlier run from mixing with the fresh copy; a
            // failed delete is reported with the exception's message appended.
            FileCopier.delete(workDir)
        } catch (e: Throwable) {
            ErrorReporter.fail("$cleanMessage${strings[24]}${e.message}", e)
        }
        FileCopier.copy(baseDir, workDir)

        // Maps the application folder from the installation into the copy, e.g. installPath
        // /opt/app and appDir /opt/app/bin give "bin", so appDir becomes workDir/bin.
        val relativePath = app.appDir.toRelativeString(File(app.installPath))
        Logger.debug("${strings[22]}$relativePath")
        val appDir = File(workDir, relativePath)
        Logger.debug("${strings[26]}$appDir")

        val location = ItemLocation(this, appDir)
        // Steps see the copied application before any patch is applied, and they run in list
        // order.
        for (step in steps) {
            step.onImageFeedItem(location)
        }
        Logger.debug("${strings[11]}$patches${strings[4]}$workDir${strings[13]}$appDir")
        for ((patch, patchFile) in patches) {
            installPatch(appDir, patch, patchFile)
        }
    }

    private fun installPatch(appPath: File, patch: ReportEntry, patchFile: File) {
        Logger.debug("${strings[17]}$patch")
        val validateMessage = strings[2]
        try {
            PatchValidator.instance.validate(patch)
        } catch (e: Throwable) {
            ErrorReporter.fail("$validateMessage${strings[25]}${e.message}", e)
        }
        val extractMessage = "${strings[6]}$app"
        val extractDir = try {
            // The extract directory is prepared from the original application's appDir, not from
            // the copy in workDir.
            PatchValidator.instance.prepareExtractDir(app, app.appDir)
        } catch (e: Throwable) {
            ErrorReporter.fail("$extractMessage${strings[25]}${e.message}", e)
        }

        // Fill the placeholders of the patch's command template with the actual paths.
        val arguments = ArrayList<String>()
        val patchPath = patchFile.canonicalPath
        val installPath = appPath.canonicalPath
        val extractPath = extractDir.canonicalPath
        // The three replacements are chained, so a path inserted by an earlier replace is scanned
        // again by the later ones.
        for (templated in patch.installCommand()) {
            val normalized = templated.replace(strings[35], extractPath)
            val afterPatch =
                normalized.replace(strings[14], patchPath)
            val afterInstall =
                afterPatch.replace(strings[29], installPath)
            arguments.add(afterInstall)
        }

        if (arguments.isEmpty()) {
            Logger.warn(strings[15])
            ErrorReporter.fail(strings[5])
        }
        // The first templated element names the program and the rest become its arguments.
        val command = arguments.first()
        var executable = File(command)
        arguments.removeAt(0)
        // A command that isn't an existing file is looked up through AppPaths; the !! throws
        // NullPointerException if no executable is found.
        if (!executable.isFile) executable = AppPaths.instance.findExecutable(command)!!

        // Set by the output handlers when a line matches one of the patch's patterns.
        var failed = false
        val errorMessage = "${strings[9]}$patch"
        try {
            // The command runs with the executable's own folder as its working directory, and
            // stdout and stderr each get their own pattern handler.
            CommandExecutor.execute(
                executable,
                arguments,
                executable.getParentFile(),
                createLineHandler(
                    patch,
                    StreamKind.STDOUT
                ) { failed = true },
                createLineHandler(patch, StreamKind.STDERR) {
                    failed = true
                },
            )
        } catch (ex: Throwable) {
            ErrorReporter.fail("$errorMessage${strings[25]}${ex.message}", ex)
        }

        Logger.debug("${strings[18]}$patch${strings[34]}")
        // A pattern match only sets the flag, so the process is not interrupted; the failure is
        // reported after the command has returned.
        if (failed) ErrorReporter.fail(strings[16])
        verifyInstalled(patch, appPath)
    }

    // ---- line matching ----------------------------------------------------------------------

    private fun getStreamLines(r: ReportEntry, stream: StreamKind): List<String> =
        when (stream) {
            // A missing checks block, pattern set or stream list all give an empty list.
            StreamKind.STDOUT -> r.checks()?.outputPatterns()?.stdout()
            StreamKind.STDERR -> r.checks()?.outputPatterns()?.stderr()
        } ?: emptyList()

    private fun createLineHandler(r: ReportEntry, stream: StreamKind, handler: () -> Unit): (String) -> Unit {
        val lines: List<String> = getStreamLines(r, stream)
        // Without patterns the handler ignores every line, so this stream can never mark the run
        // as failed.
        if (lines.isEmpty()) return {}

        // The patterns are joined into one alternation, e.g. ["error", "fatal"] becomes
        // "(error)|(fatal)". Each pattern gets its own parentheses so that a "|" inside it stays
        // within it.
        var sb = ""
        for (line in lines) {
            if (sb.isNotEmpty()) sb += "|"
            sb += "($line)"
        }
        Logger.debug("${strings[10]}$stream $sb")
        return Regex(sb, RegexOption.IGNORE_CASE).let { regex ->
            LogIfMatching(regex, handler)
        }
    }

    // ---- verification -----------------------------------------------------------------------

    private fun getFileEntries(item: ReportEntry): List<Pair<String, PatchFileOp>> {
        // A patch without file checks has nothing to verify and passes.
        val ops = item.checks()?.files() ?: return emptyList()
        return ops.map { it.path() to it }
    }

    /**
     * Every listed file is checked and every problem is logged before a single failure is
     * reported. A missing file still goes on to FileOperations.verify, so both warnings can appear
     * for it.
     */
    private fun verifyInstalled(patch: ReportEntry, appPath: File) {
        var failed = false
        for ((filePath, expectedOperations) in getFileEntries(patch)) {
            val file = File(appPath, filePath)
            if (!file.isFile) {
                Logger.warn("${strings[27]}${file.absolutePath}${strings[8]}")
                failed = true
            }
            try {
                FileOperations.verify(expectedOperations, file)
            } catch (e: Throwable) {
                Logger.warn(e, "${strings[33]}${file.absolutePath}${strings[20]}${e.message}")
                failed = true
            }
        }
        if (failed) ErrorReporter.fail(strings[12])
    }

    private companion object {
        /** Encoded message table, decoded once when the class is loaded. */
        private val strings: Array<String> = Array(37) { "" }

        /**
         * Walks a data block in which each entry is preceded by a character whose code gives the
         * entry's length; the first length is preset in chunkLength. When a block is used up, the
         * second block is loaded with its own key and first length. The loop stops after that
         * block.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(37)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u000e'.code
            var offset = -1
            var key = 18
            var lastBlock = false
            // Each block holds length-prefixed entries; the second block uses another key.
            while (true) {
                offset++
                table[index++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunkLength = '\u000b'.code
                offset = -1
                key = 61
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a one-character chunk has its character XORed with 0x25 before decoding.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with one of seven masks chosen by its
         * position modulo 7, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 103
                    2 -> 56
                    3 -> 44
                    4 -> 29
                    5 -> 43
                    else -> 37
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
