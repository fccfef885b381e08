/*
 * Runs /bin/sh scripts through ProcessRunner.runProcess. It checks that arguments reach the
 * process, that output is split into lines per stream, that a nonzero exit becomes a
 * WrappedException carrying the code, and that a timeout kills the run.
 */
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
        // The directory is made canonical so its path matches what pwd prints when the temporary
        // directory sits behind a link.
        val dir = Files.createTempDirectory("run").toFile().canonicalFile
        val out = mutableListOf<String>()
        val err = mutableListOf<String>()
        // The arguments, in order, are the program, its arguments, the working directory, standard
        // input, extra environment and the timeout in ms, followed by the line handlers for output
        // and error.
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

    @Test
    fun `a line that crosses the end of a 16 KB read is handed on whole`() {
        val out = mutableListOf<String>()
        // 300 lines of 100 bytes, then a last line without a line break that ends just where the second read does
        ProcessRunner.runProcess(
            sh, listOf("-c", "i=0; while [ \$i -lt 300 ]; do printf '%099d\\n' 0; i=\$((i+1)); done; printf '%02684d' 0"), null,
            ByteArray(0), emptyMap(), 10_000, { out += it }
        )
        // Each line is 99 zeros plus a newline, 100 bytes. With 16,384-byte reads, the 164th line
        // (bytes 16,300 to 16,399) straddles the first read's end, and the final line without a
        // newline still arrives.
        assertEquals(List(300) { "0".repeat(99) } + "0".repeat(2684), out)

        // a line longer than a read, with a two-byte character across the end of the first read
        out.clear()
        // x takes byte 0, so each two-byte é starts at an odd offset, and the one at bytes 16,383
        // and 16,384 is split between reads.
        ProcessRunner.runProcess(
            sh, listOf("-c", "printf x; i=0; while [ \$i -lt 10000 ]; do printf '\\303\\251'; i=\$((i+1)); done"), null,
            ByteArray(0), emptyMap(), 10_000, { out += it }
        )
        assertEquals(listOf("x" + "\u00e9".repeat(10000)), out)
    }

    @Test
    fun `a run past its timeout is killed and fails with its exit code`() {
        val e = assertThrows<WrappedException> {
            // exec turns the shell into sleep itself, so the kill after 200 ms ends sleep rather
            // than a parent shell.
            ProcessRunner.runProcess(sh, listOf("-c", "exec sleep 10"), null, ByteArray(0), emptyMap(), 200)
        }
        // 128 + SIGKILL
        assertEquals("137", e.message)
    }
}
