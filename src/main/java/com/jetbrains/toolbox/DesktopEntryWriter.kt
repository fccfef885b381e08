/*
 * Maintains Linux desktop entry files. writeDesktopFile merges new keys into an existing file,
 * writes only when something changed, and afterwards runs a helper tool found by name.
 * decodeIconIfChanged compares a feed item's Base64 icon with the icon file on disk. Fixed text,
 * such as the header line, the icon prefix and the tool name, comes from a private string table,
 * and the private decoder functions unpack length-prefixed chunks into such a table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File
import java.util.Base64
import org.tinylog.kotlin.Logger

/**
 * Writes desktop entry files and decodes the launcher icons that go with them.
 *
 * After an entry file was written, a helper tool located by name is run.
 */
object DesktopEntryWriter {
    /** Decodes the Base64 launcher icon of [feedItem]; returns `null` when [iconFile] already holds the same icon. */
    fun decodeIconIfChanged(feedItem: FeedItem, iconFile: File): ByteArray? {
        // Drops a prefix as long as table slot 12, leaving only the Base64 payload.
        val base64Icon = feedItem.iconDataUrl.drop(strings[12].length)
        val decodedBytes = Base64.getDecoder().decode(base64Icon.toByteArray())

        return if (!iconFile.exists()) {
            decodedBytes
        } else {
            // The comparison happens in Base64: the file's bytes are encoded and compared with the
            // payload, so an identical icon is not decoded for writing.
            val previousIcon = Base64.getEncoder().encode(iconFile.readBytes())
            if (previousIcon == null || !previousIcon.contentEquals(base64Icon.toByteArray())) {
                decodedBytes
            } else {
                // icon is the same, we can skip it
                null
            }
        }
    }

    fun writeDesktopFile(
        path: String,
        updatedDotDesktop: Map<String, String>,
        customizableFields: Map<String, String> = emptyMap()
    ) {
        AppInfo.ensureLinux()

        val desktopFile = File(path)
        // A file that does not exist is always written.
        var shouldWriteFile = !desktopFile.exists()

        val preservedFields = LinkedHashMap<String, String>()
        val updatedFields = updatedDotDesktop.toMutableMap()
        val customFields = customizableFields.toMutableMap()

        if (desktopFile.exists()) {
            val existingFields = FileCopier.readKeyValueFile(desktopFile)

            for (key in existingFields.keys) {
                val existingValue = existingFields[key]
                // A key read with a null value forces a rewrite.
                if (existingValue == null) {
                    shouldWriteFile = true
                    continue
                }

                if (updatedFields.containsKey(key)) {
                    // Wrap in condition so a later true is not overwritten by false
                    if (!shouldWriteFile) {
                        // A changed value for a key the update sets forces a rewrite.
                        shouldWriteFile = existingValue != updatedFields[key]
                    }
                    continue
                }

                // Remove customizable key if the file already contains it
                customFields.remove(key)

                // Keys the update does not mention keep their current value.
                preservedFields += key to existingValue
            }

            if (!shouldWriteFile) {
                // A key that is new in the update forces a rewrite; for example, a file holding
                // Name and Exec, updated with Name, Exec and Icon, is rewritten because Icon is
                // missing.
                shouldWriteFile = updatedDotDesktop.keys.any { it !in existingFields.keys }
            }
        }

        // Custom fields still left are keys the file lacks, so any of them forces a write even
        // when nothing else changed.
        if (!shouldWriteFile && customFields.isEmpty()) {
            return
        }

        // Build the file content
        var contentToWrite = strings[1]

        updatedFields += preservedFields
        // Custom fields go in last, so a custom key that the update also sets overrides the
        // updated value.
        updatedFields += customFields

        // Write out
        for (key in updatedFields.keys) {
            // Each entry appends a newline and key=value after the header, so the file does not
            // end with a newline.
            contentToWrite = "$contentToWrite\n$key=${updatedFields[key]}"
        }

        desktopFile.writeText(contentToWrite)

        // The file becomes readable by everyone but writable and executable only by its owner.
        desktopFile.setReadable(true, false)
        desktopFile.setWritable(true, true)
        desktopFile.setExecutable(true, true)

        // The helper runs only after a write, never when the method returned early.
        runPostWriteTool()
    }

    /** Runs the helper tool if it can be found, otherwise logs that it is missing. */
    fun runPostWriteTool() {
        AppInfo.ensureLinux()

        // The tool is found by the name in slot 11 and runs with slot 2 as its only argument.
        val tool = AppPaths.instance.findExecutable(strings[11]);

        if (tool != null) {
            CommandExecutor.runAs(tool, listOf(strings[2]))
        } else {
            Logger.debug(strings[4])
        }
    }

    fun refreshDesktopDatabase() = runPostWriteTool()

    fun getDesktopDirectoryPath(): String {
        // The path is the cache directory joined with the name in slot 8.
        return FileCopier.resolveFile(File(AppPaths.instance.cacheDirPath), strings[8]).absolutePath
    }

    /** The program's own icon, which BootstrapInstaller copies to [getDesktopDirectoryPath]. */
    fun iconPath(): String = getDesktopDirectoryPath()

    private val strings: Array<String> = Array(13) { "" }

    /**
     * The first string takes firstLength chars; each later string is preceded by one char holding
     * its length. With firstLength 3, chars 0 to 2 form the first string, char 3 holds n, and the
     * next string spans chars 4 to 3 + n.
     */
    private fun decodeStrings(blob: String, firstLength: Int, seedValue: Int): List<String> {
        val result = ArrayList<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result += decryptChars(seedValue, prepareKey(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) {
                break
            }
            // Each following string is preceded by a char holding its length
            length = blob[index].code
            index++
        }
        return result
    }

    private fun decryptChars(seedValue: Int, key: CharArray): String {
        fun partOf(value: Int, key: Int): Int {
            val parts = listOf(34, 81, 12, 63, 121, 34, 30)

            // The seven parts repeat, so index 9 uses parts[2].
            return key xor parts[value % parts.size]
        }

        return key
            .mapIndexed { index, char -> partOf(index, seedValue) xor char.code }
            .map { char -> char.toChar() }
            .toCharArray()
            .run { String(this) }
            .intern()
    }

    private fun prepareKey(cypher: String): CharArray {
        return cypher
            .toCharArray()
            .apply {
                // A one-char chunk gets an extra XOR with a fixed value.
                if (size < 2) {
                    set(0, (get(0).code xor 30).toChar())
                }
            }
    }
}
