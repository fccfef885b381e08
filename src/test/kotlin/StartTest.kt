/*
 * Exercises start-up and the native bridge. It covers ToolboxEntry's start and command-line
 * parsing, and NativeMessagePump, which carries ToolboxMessage frames between the JVM and the
 * native host. It also covers the tasks that forward item and state updates onto the pump, binary
 * responses and data-URL icon decoding, the tray listeners that show the window, and the tidying
 * of project settings at shutdown. `next` waits for the pump's next outgoing message and decodes
 * it, so messages placed on the pump's channel are read back in the order they were sent.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.nativegui.DbusRequestHandler
import com.jetbrains.toolbox.interop.nativegui.ItemHandlerTask
import com.jetbrains.toolbox.interop.nativegui.NativeMessagePump
import com.jetbrains.toolbox.interop.nativegui.PumpShutdown
import com.jetbrains.toolbox.interop.nativegui.StateHandlerTask
import com.jetbrains.toolbox.interop.nativegui.TrayActivateListener
import com.jetbrains.toolbox.interop.nativegui.TrayMenuItemListener
import com.jetbrains.toolbox.interop.nativegui.createBinaryResponse
import com.jetbrains.toolbox.interop.nativegui.createChannel
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.freedesktop.Point
import org.freedesktop.StatusNotifierItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import protocol.BinaryPayload
import protocol.TextPayload
import protocol.ToolboxMessage

class StartTest {
    /**
     * Reads one ToolboxMessage frame straight from the wrapped bytes.
     */
    private fun decode(bytes: ByteArray) = ToolboxMessage.fromByteBuffer(ByteBuffer.wrap(bytes))

    /**
     * The wait runs on another thread and fails after ten seconds instead of blocking the test; !!
     * fails it if the pump returns null.
     */
    private fun next(pump: NativeMessagePump) =
        decode(assertTimeoutPreemptively<ByteArray?>(Duration.ofSeconds(10)) { pump.waitForMessageFromJVM() }!!)

    /**
     * The message's payload is read into a fresh TextPayload, and its string value is returned.
     */
    private fun text(message: ToolboxMessage) = TextPayload().also { message.payload(it) }.value()

    @Test
    fun `the start ends in its own error path while the string tables are empty`() {
        // the first system property ToolboxEntry reads is named by a hidden string: the JVM refuses the empty name
        assertNull(ToolboxEntry.startToolbox(arrayOf("--verbose")))
    }

    @Test
    fun `a command-line option's value is the argument after it, also when the option comes first`() {
        // the option's spelling is a hidden string: with it empty, the first argument names it
        assertEquals("7", CommandLineOptions(arrayOf("", "7")).getValue())
    }

    @Test
    fun `the pump hands the program's answers to the host, and without an API drops the host's requests and lets it exit`() {
        // the pump of a start that had nothing to run (SelfApi can't be built here: SettingsStore needs AppPaths)
        val pump = createChannel(null)
        assertTrue(pump.shouldExitAfterInit())
        // A host request that must be dropped. If it produced an answer, the next message read
        // would carry id "7" instead of "8".
        pump.onMessageFromNative(DbusRequestHandler.createTextResponse("7", "open", "x").payload)

        // an answer, as handleJsonRequest puts it on the pump's channel
        runBlocking { pump.getMessageChannel().send(DbusRequestHandler.createTextResponse("8", "", "done")) }
        val answer = next(pump)
        assertEquals(listOf("8", "", "done"), listOf(answer.id(), answer.command(), text(answer)))
    }

    @Test
    fun `the services' events and messages reach the host unasked, and the registry refuses events it can't name`() {
        val pump = createChannel(null)
        // as createChannel subscribes them to SelfApi's item and state updates
        runBlocking {
            // ItemHandlerTask wraps the item as an event with an empty id and the JSON
            // {"name":..., "data":...}.
            ItemHandlerTask(pump.getMessageChannel())(WindowItem("tools", JsonPrimitive(1)))
            // StateHandlerTask passes the message through unchanged, so its "show" command arrives
            // second, after the event.
            StateHandlerTask(pump.getMessageChannel())(DbusRequestHandler.createTextResponse("", "show", ""))
        }
        val event = next(pump)
        assertEquals("" to """{"name":"tools","data":1}""", event.id() to text(event))
        assertEquals("show", next(pump).command())

        // SelfApi.sendEvent writes an event through the registry, whose events' serial names are hidden strings, all empty
        // here: kotlinx.serialization refuses subclasses that share a name, and the events are logged instead
        assertThrows<IllegalStateException> { ServiceRegistry.createServiceProvider() }
    }

    @Test
    fun `a resource goes back as bytes with their type, and no icon is cached while the digest's name is hidden`() {
        // Binary responses report payload type 2 and carry their bytes in a BinaryPayload.
        val answer = decode(createBinaryResponse("3", "image/png", byteArrayOf(1, 2)).payload)
        assertEquals("3" to 2, answer.id() to answer.payloadType())
        assertNotNull(answer.payload(BinaryPayload()))

        val icon = "data:image/png;base64,AQI="
        // An empty string comes back unchanged, with no decoding attempted.
        assertEquals("", DataUrlCache.decodeDataUrl(""))
        assertThrows<Exception> { DataUrlCache.decodeDataUrl(icon) }
        // Where decodeDataUrl throws, getDecodedImage returns null instead of passing the
        // exception on.
        assertNull(DataUrlCache.getDecodedImage(icon))
    }

    @Test
    fun `the tray icon and its first menu item show the window`() {
        val installer = UiApi()
        // Synchronised because the events may arrive on another thread while the test polls the
        // list.
        val shown = Collections.synchronizedList(mutableListOf<Boolean>())
        installer.guiEvents().subscribe { shown += it }
        // Activating the first menu item and activating the icon each ask for the window to be
        // shown, giving one true each.
        StatusNotifierItem.MenuItem("", TrayMenuItemListener(installer)).listener.onActivated()
        TrayActivateListener(installer).onActivate(Point(1, 1))
        // Polls until both events have arrived, failing after ten seconds rather than hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { while (shown.size < 2) Thread.sleep(10) }
        assertEquals(listOf(true, true), shown)
    }

    @Test
    fun `quitting tidies the project list, whose paths it can't normalise while the separator is hidden`() {
        val dir = Files.createTempDirectory("projects").toFile()
        val settings = ToolboxSettings()
        // Both the existing folder and the missing one are flagged as favourites, so both are in
        // the projects map before shutdown.
        settings.putProjectFlag(dir.path, "", true)
        settings.putProjectFlag(File(dir, "gone").path, "", true)
        // Building PumpShutdown does the tidying; no other call is needed.
        PumpShutdown(settings)
        // the folder that is gone is forgotten; replacing the hidden (empty) separator puts one between all the
        // characters, so the path of the folder that is there names none any more, and it goes too
        assertEquals(emptySet<String>(), settings.projects.keys)
    }

    @Test
    fun `the log folder that openEventLog opens lies below AppPaths' cache folder, which can't start with its names hidden`() {
        // Reading baseDir starts AppPaths, whose failed initialisation surfaces as a LinkageError.
        assertThrows<LinkageError> { ConfigFileHolder.baseDir }
    }
}
