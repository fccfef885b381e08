/*
 * Writes a desktop entry over an existing one through DesktopEntryWriter and expects a
 * LinkageError after the write. It then checks the file's new text and its executable bit.
 */
package com.jetbrains.toolbox

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DesktopEntryTest {
    @Test
    fun `a desktop entry is written with the new keys and the customizable ones, and made executable`() {
        val file = Files.createTempDirectory("desktop").toFile().resolve("tool.desktop")
        file.writeText("Name=Old\nComment=mine\n")

        // the entry is written first; the desktop-database refresh that follows needs AppPaths, which can't
        // initialise while its hidden system-property names are empty
        assertThrows<LinkageError> {
            // Writes a leading newline, then the new keys in map order, then the customizable
            // ones, as the assertion after this call expects.
            DesktopEntryWriter.writeDesktopFile(file.path, mapOf("Name" to "Tool 2", "Exec" to "/opt/tool/bin/tool"),
                                                  mapOf("Terminal" to "false"))
        }
        // with the hidden comment prefix empty, every line of the old entry reads as a comment: none of its keys is kept
        assertEquals("\nName=Tool 2\nExec=/opt/tool/bin/tool\nTerminal=false", file.readText())
        // The executable bit is already set by the time the later step throws.
        assertTrue(file.canExecute())
    }
}
