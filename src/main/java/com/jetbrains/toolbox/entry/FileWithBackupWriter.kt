/*
 * A tinylog Writer that hands every logging call to a FileWriter built from the same properties,
 * but first tries to archive the target file. Its constructor calls backupIfNeeded, which asks a
 * SizePolicy whether the existing file may be continued. If it may not, the file is zipped next to
 * itself and then deleted. The companion fills a string table and sets sessionFlag once, at class
 * initialisation. Both are read later by backupIfNeeded, and sessionFlag is also read by
 * ToolboxEntry.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.BaseRequest
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

class FileWithBackupWriter(properties: Map<String, String>) : Writer {
    /**
     * Assigned in the constructor's finally block, so it is set whenever the constructor returns
     * normally.
     */
    private val writer: FileWriter
    companion object {
        @JvmStatic
        var sessionFlag = 0

        private val strings = Array(3) { "" }

        init {
            // With the flag at 52, computeBackupSize returns 0, unless other code sets the flag
            // back to 0.
            sessionFlag = 52
            // The string table is one encoded blob: the first chunk is 8 chars long,
            // every following chunk is prefixed by a char holding its length.
            var j = 0
            val encoded = ""
            var length = 8
            var i = 0
            while (true) {
                if (encoded.isEmpty()) break
                strings[j] = encoded.substring(i, i + length).toObfuscatedChars().decryptString(74)

                ++j
                i += length
                if (i >= encoded.length) {
                    break
                }
                // The char after a chunk gives, through its code, the length of the chunk that
                // follows.
                length = encoded[i].code
                ++i
            }
        }

        fun backupIfNeeded(size: String, filename: String): Boolean {
            // This is read before any backup work and is 100 only when sessionFlag is 0.
            val hasRecentFlag = computeBackupSize()
            val policy = SizePolicy(size)
            val needsBackup = !policy.continueExistingFile(filename)
            if (needsBackup) {
                val file = File(filename)
                // The archive path is filename with strings[1] appended, and an older archive
                // there is removed first.
                val zipFile = File(filename + strings[1])
                if (zipFile.exists()) {
                    zipFile.delete()
                }

                // The nested use blocks close the zip stream and then the file stream, even if
                // writing fails. The whole file is read into memory as one entry named by its bare
                // file name.
                FileOutputStream(zipFile).use { stream ->
                    ZipOutputStream(stream).use { zipOut ->
                            val entry = ZipEntry(file.name)
                            zipOut.putNextEntry(entry)
                            zipOut.write(file.readBytes())
                            zipOut.closeEntry()
                    }
                }


                // This is reached only if zipping did not throw, so a failed archive leaves the
                // original file in place.
                file.delete()
            }
            // BaseRequest.setTypeCache is called only when sessionFlag was 0 at entry.
            if (hasRecentFlag != 0) {
                BaseRequest.setTypeCache(intArrayOf(0, 0))
            }
            return needsBackup
        }

        @JvmStatic
        fun computeBackupSize(): Int {
            return if (sessionFlag == 0) 100 else 0
        }

        private fun String.toObfuscatedChars(): CharArray {
            val chars = toCharArray()
            if (chars.size < 2) {
                // Only a one-char string is changed, by XOR with 0x22.
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun CharArray.decryptString(key: Int): String {
            for (i in indices) {
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 37
                    2 -> 22
                    3 -> 94
                    4 -> 59
                    5 -> 17
                    else -> 34
                }
                // Each char is XORed with key xor a mask chosen by index mod 7. With key 74, index
                // 0 uses 74 xor 49 = 123, and index 7 reuses 49.
                this[i] = (this[i].code xor (key xor mask)).toChar()
            }
            return String(this).intern()
        }
    }

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> {
        return writer.requiredLogEntryValues
    }

    /**
     * All four overrides pass straight through to the FileWriter.
     */
    override fun write(logEntry: LogEntry) {
        writer.write(logEntry)
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }


    init {
        try {
            val size = properties.getOrDefault("size", "")
            // A missing "file" entry throws here. That is caught below, and the FileWriter is
            // still created.
            val filename = properties["file"]!!

            backupIfNeeded(size, filename)

        } catch (e: Throwable) {
            // a failed backup must not keep the writer from being created
        } finally {
            // A failure in the backup cannot stop this line from running, but an exception from
            // FileWriter itself still fails the constructor.
            writer = FileWriter(properties)
        }
    }
}
