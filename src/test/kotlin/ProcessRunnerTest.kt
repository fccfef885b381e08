package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProcessRunnerTest {
    private val sh = File("/bin/sh")

    @Test
    fun `runs a program with arguments, directory, environment and input and hands on its lines`() {
        val dir = Files.createTempDirectory("run").toFile().canonicalFile
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        ProcessRunner.runProcess(
            sh, listOf("-c", "read line; echo \"\$line\"; echo \"\$GREETING \$(pwd)\"; echo oops >&2"), dir,
            "first\n".toByteArray(), mapOf("GREETING" to "hello"), 10_000, { out += it }, { err += it }
        )
        assertEquals(listOf("first", "hello $dir"), out)
        assertEquals(listOf("oops"), err)
    }

    @Test
    fun `fails with the exit code when it is not 0`() {
        val e = assertThrows<WrappedException> {
            ProcessRunner.runProcess(sh, listOf("-c", "exit 3"), null, ByteArray(0), emptyMap(), 10_000)
        }
        // the message's text before the code is a hidden string, empty here
        assertEquals("3", e.message)
    }
}
