/*
 * Runs a caller-supplied suspend action over tool installations, wrapping each run in a FileTask
 * that also receives the ProgressReporter. processAll reads SessionInfo.flowToken() once, and that
 * value decides both whether installations listed in files are skipped and whether the loop
 * continues past the first item. A failing installation is logged and collected rather than
 * stopping the loop, and the collected failures are raised together at the end.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class ItemProcessor(
    private val items: List<ToolInstallation>,
    private val files: List<File>,
    private val action: suspend (ToolInstallation) -> Unit,
    private val dispatcher: ProgressReporter
) {

    companion object {
        /**
         * Message fragments read by index in processAll and concatenated with item data, so the
         * table needs at least eight entries.
         */
        private val strings: Array<String> = Array(8) { "" }

        private fun decodeStrings(): Array<String> = run {
            val table = ArrayList<String>()
            unpack(table, "", 16, 29)
            unpack(table, "", 62, 106)
            table.toTypedArray()
        }

        // Splits a packed string into length-prefixed chunks and decodes each one.
        private fun unpack(into: MutableList<String>, packed: String, firstLength: Int, seed: Int) {
            var length = firstLength
            var index = 0
            while (true) {
                into.add(decode(seed, prepare(packed.substring(index, index + length))))
                index += length
                if (index >= packed.length) {
                    return
                }
                length = packed[index].code
                index++
            }
        }

        // Single-character strings get an extra XOR before decoding.
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        // Decodes an XOR-obfuscated string with a position-dependent key.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 64
                    2 -> 44
                    3 -> 47
                    4 -> 52
                    5 -> 55
                    else -> 62
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun processAll() {
        // Without a token, excluded items are not skipped and only the first item is handled.
        val ft = SessionInfo.flowToken()
        val errors: MutableList<Throwable> = ArrayList()

        for (item in items) {
            // Matching uses File equality, which compares pathnames without resolving them, so a
            // relative path and an absolute path to the same directory do not match.
            if (files.contains(File(item.installPath))) {
                Logger.info(strings[3] + item.item.displayName + strings[7])
                if (ft != null) {
                    continue
                }
            }

            Logger.info(strings[1] + item)

            // With a token and items A, B and C where B's path is in files, A and C run; if A
            // throws, C still runs and A's error is raised afterwards.
            try {
                FileTask(item, { action(item) }, dispatcher).execute()
            } catch (th: Throwable) {
                Logger.warn(strings[0] + item.installPath + th.message)
                errors.add(th)
            }

            if (ft == null) {
                break
            }
        }

        if (!errors.isEmpty()) {
            ErrorReporter.throwAggregate(errors)
        }
    }
}
