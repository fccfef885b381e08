package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotifierTest {
    @Test
    fun `without a desktop notifier notifications go to the log`() = runBlocking {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val (stdout, stderr) = System.out to System.err
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            val notifier: Notifier = LogOnlyUiApi()
            notifier.notify("3 updates available")
            notifier.notifyError("update failed")
        } finally {
            System.setOut(stdout)
            System.setErr(stderr)
        }
        assertTrue(out.toString().contains("3 updates available"))
        assertTrue(err.toString().contains("update failed"))
    }
}
