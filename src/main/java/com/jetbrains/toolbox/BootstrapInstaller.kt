/*
 * Installs a desktop launcher. install copies a bundled resource to the desktop-directory path
 * supplied by DesktopEntryChannel.writer, makes sure the install directory exists, calls configure
 * to write a desktop file there, and then refreshes the desktop database. configure builds the
 * launcher's exec path and writes two key-value maps through the same writer, then runs an
 * external executable with fixed arguments. Every key, value and message is taken from the strings
 * table by index.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

object BootstrapInstaller {

    // Encoded string table, decoded once when the object is initialised
    private val strings: Array<String> = Array(44) { "" }

    fun install() {

        val desktopFile = File(DesktopEntryChannel.writer.getDesktopDirectoryPath())
        try {
            // A failed copy, including a missing resource, is only logged, so installation still
            // goes on to the directory and desktop-file steps.
            BootstrapInstaller::class.java.getResourceAsStream(strings[4])
                .use { inputStream ->
                    FileOutputStream(desktopFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
        } catch (e: Throwable) {
            Logger.error(e, strings[24])
        }

        val appsDir = AppPaths.instance.getInstallDir()
        // mkdirs also creates missing parents, but its result is not checked, so a failure only
        // surfaces when configure writes the file.
        if (!appsDir.exists()) {
            appsDir.mkdirs()
        }

        // Passing false makes configure append the strings[31] suffix to the exec path.
        configure(appsDir, false)
        DesktopEntryChannel.writer.refreshDesktopDatabase()
    }

    fun configure(parent: File, start: Boolean) {
        val desktopFile = File(parent, strings[10]).absolutePath
        // When this environment variable is set, it replaces the bin directory as the exec prefix.
        val execPart = System.getenv(strings[13]) ?: AppPaths.instance.getBinDir().absolutePath
        val execFile = execPart + if (start) strings[27] else strings[31]
        val iconFile = FileCopier.resolveFile(AppPaths.instance.getCacheDir(), strings[39]).absolutePath
        val entryProperties = mapOf(
            strings[25] to iconFile,
            strings[18] to execFile,
            strings[1] to strings[8],
            strings[30] to strings[0],
            strings[40] to strings[6],
            strings[19] to strings[22],
            strings[34] to strings[42],
            strings[35] to strings[20],
            strings[7] to strings[12],
            strings[43] to strings[9]
        )
        val desktopEntry = mapOf(
            strings[26] to strings[14],
            strings[16] to strings[11],
            strings[32] to strings[2],
            strings[33] to strings[38]
        )
        val writer = DesktopEntryChannel.writer
        writer.writeDesktopFile(desktopFile, entryProperties, desktopEntry)
        Logger.info(strings[37] + desktopFile)
        Logger.info(strings[3])

        try {
            // A null lookup is passed to ErrorReporter.throwWithCause, and any throwable raised in
            // this block is logged rather than rethrown, so configure returns normally.
            val path = AppPaths.instance.findExecutable(strings[17])
            if (path == null) {
                ErrorReporter.throwWithCause(strings[23])
            }

            val cmd = listOf(strings[28], strings[5], strings[29])
            CommandExecutor.runWithTimeout(path, cmd)
        } catch (e: Throwable) {
            Logger.error(e, strings[41])
        }
    }

    /**
     * Fills the table in order, and index carries on from the first block into the second. For a
     * first length of 11, the entry is position 0 to 10, the char at 11 gives the next length n,
     * and the next entry is 12 to 12+n.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(44)
        var index = 0
        // Two encoded blocks: text, length of the first entry, key.
        // Every following entry is prefixed by a char holding its length.
        for ((encoded, firstLength, key) in listOf(Triple("", 11, 43), Triple("", 17, 62))) {
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, toChars(encoded.substring(position, position + length)))
                position += length
                if (position >= encoded.length) break
                length = encoded[position].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * A one-char entry is XORed with 0x4f here, in addition to the XOR applied in decode.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4f).toChar()
        }
        return chars
    }

    /**
     * The mask repeats every 7 chars, and each char is XORed with key xor mask. For key 43, index
     * 0 uses 43 xor 20 = 63.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 20
                1 -> 73
                2 -> 7
                3 -> 48
                4 -> 13
                5 -> 124
                else -> 79
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the canonical pooled instance of the result.
        return String(chars).intern()
    }

}
