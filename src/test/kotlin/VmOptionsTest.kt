/*
 * Checks that withVmOptions edits a vmoptions file in place and writes it back, and that mergeFrom
 * takes the other copy's leading option and properties while keeping properties only the user's
 * copy has.
 */
package com.jetbrains.toolbox

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VmOptionsTest {
    @Test
    fun `the user's vmoptions are edited in place and merged from another copy`() {
        val file = Files.createTempDirectory("vmoptions").toFile().resolve("tool.vmoptions")
        // The blank line in the middle is gone after the edit, as the expected text shows.
        file.writeText("-Xmx750m\n\nsize=1\n")

        FilePaths.withVmOptions(file) { options ->
            options.applyTextEditor("-Xmx2048m")
            options.setProperty("size", "2")
        }
        // with the hidden prefixes empty, the leading option is the first line and a property is a plain name=value line
        assertEquals("-Xmx2048m\nsize=2\n", file.readText())

        val user = VmoptionsFile.parser.parseFile(file)
        // The merge replaces -Xmx2048m with -Xmx4g, adds other=x and leaves size=2 in place.
        user.mergeFrom(VmoptionsFile.parser.parse("-Xmx4g\nother=x\n"))
        user.save(file)
        val saved = VmoptionsFile.parser.parseFile(file)
        assertEquals("-Xmx4g", saved.leadingOption)
        assertEquals("x", saved.getProperty("other"))
        assertEquals("2", saved.getProperty("size"))
    }
}
