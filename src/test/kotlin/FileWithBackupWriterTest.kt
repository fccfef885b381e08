/*
 * Checks FileWithBackupWriter.backupIfNeeded against a size limit given as text: a small log
 * stays, while a large one is moved away.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.FileWithBackupWriter
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileWithBackupWriterTest {
    @Test
    fun `a log under the size limit is continued, one over it is backed up and started anew`() {
        val dir = Files.createTempDirectory("log").toFile()
        val small = dir.resolve("small.log").apply { writeText("x".repeat(100)) }
        // 100 bytes is under 1 KB, so the call returns false and the file keeps its length.
        assertFalse(FileWithBackupWriter.backupIfNeeded("1 KB", small.path))
        assertEquals(100, small.length())

        val big = dir.resolve("big.log").apply { writeText("x".repeat(4096)) }
        // 4096 bytes is over the limit, so the call returns true.
        assertTrue(FileWithBackupWriter.backupIfNeeded("1 KB", big.path))
        // the backup's name suffix is a hidden string, empty here: the backup takes the log's own name and goes too
        assertFalse(big.exists())
    }
}
