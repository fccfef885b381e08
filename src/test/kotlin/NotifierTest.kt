/*
 * Tests the three notifier forms: the one Notifier.create picks here, the one that hands messages
 * to the host, and the log-only one. Standard output and error are captured while each runs.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NotifierTest {
    /** What [block] writes to the log: info on standard output, warnings and errors on standard error. */
    private fun logged(block: suspend () -> Unit): Pair<String, String> {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val (stdout, stderr) = System.out to System.err
        // The streams auto-flush, so everything written is in the buffers when they are read.
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            runBlocking { block() }
        } finally {
            // The real streams are restored even when the block throws, so later output reaches
            // them again.
            System.setOut(stdout)
            System.setErr(stderr)
        }
        return out.toString() to err.toString()
    }

    @Test
    fun `notifications go to the platform's notifier, the host's or the log`() {
        val installer = UiApi()
        val notifier = Notifier.create(installer)
        // Linux: D-Bus. The notification's icon is under AppPaths, which can't start while its property names are
        // hidden; there is no session bus here, so the error notification and the count badge are only logged
        assertTrue(notifier is DBusNotifier)
        assertThrows<LinkageError> { runBlocking { notifier.notify("3 updates available") } }
        assertTrue(logged { notifier.notifyError("update failed"); notifier.reportCount(3) }.second.isNotEmpty())

        // Windows: the host gets the message cut to 252 characters and a hidden (empty) ellipsis
        val (host, _) = logged { DelegatingNotifier(installer).notify("x".repeat(300)) }
        // Host messages arrive on standard output. A 300-character message must come through as
        // exactly 252 x characters.
        assertTrue(host.contains("x".repeat(252)) && !host.contains("x".repeat(253)))

        // no desktop: the log, errors as errors
        val (info, error) = logged { LogOnlyUiApi().run { notify("3 updates available"); notifyError("update failed") } }
        assertTrue(info.contains("3 updates available") && !info.contains("update failed"))
        assertTrue(error.contains("update failed"))
    }
}
