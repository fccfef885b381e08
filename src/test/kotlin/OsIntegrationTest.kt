/*
 * Tests LinuxInstaller and InstallerFactory: making the installer through the factory, enabling
 * start at login with and without the lock flag, and opening a link or a file. Every step that
 * reaches AppPaths is expected to fail with LinkageError.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OsIntegrationTest {
    private val home = Files.createTempDirectory("home").toFile()
    private val log = File(home, "install.log")
    /**
     * An empty file in the temporary home, given to the installer as its own binary.
     */
    private val source = File(home, "app").apply { writeText("") }

    @Test
    fun `the Linux installer the factory makes needs AppPaths, which can't initialise with its property names hidden`() {
        // install-to, unregister, register and start at login: the factory's Linux form takes its own binary from the bin
        // directory of AppPaths, which reads system properties named by hidden strings
        assertThrows<LinkageError> { InstallerFactory.create(CommandLineOptions(emptyArray()), log) }

        // handed its binary, the form honours the start-up lock: the flag's name is hidden, so an empty argument sets it
        LinuxInstaller(CommandLineOptions(arrayOf("")), log, source.path).setStartupEnabled(true)
        // With the lock honoured nothing is written: the home still holds only the binary, not
        // even the log.
        assertEquals(listOf(source), home.listFiles()!!.toList())
        // without the lock, registering looks for the program's own install below AppPaths' cache directory
        val installer = LinuxInstaller(CommandLineOptions(emptyArray()), log, source.path)
        assertThrows<LinkageError> { installer.setStartupEnabled(true) }
    }

    @Test
    fun `a link, a file or a folder is opened by a helper that AppPaths looks for on the PATH`() {
        val installer = LinuxInstaller(CommandLineOptions(emptyArray()), log, source.path)
        assertThrows<LinkageError> { installer.openUrl("https://example.com") }
        assertThrows<LinkageError> { installer.applyFile(source.path) }
    }
}
