package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.nativegui.DbusRequestHandler
import com.jetbrains.toolbox.interop.nativegui.ItemHandlerTask
import com.jetbrains.toolbox.interop.nativegui.TrayActivateListener
import com.jetbrains.toolbox.interop.nativegui.TrayMenuItemListener
import com.jetbrains.toolbox.interop.nativegui.createBinaryResponse
import com.jetbrains.toolbox.interop.nativegui.createChannel
import java.nio.ByteBuffer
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
    private fun decode(bytes: ByteArray) = ToolboxMessage.fromByteBuffer(ByteBuffer.wrap(bytes))

    @Test
    fun `the start ends in its own error path while the string tables are empty`() {
        // the first system property ToolboxEntry reads is named by a hidden string: the JVM refuses the empty name
        assertNull(ToolboxEntry.startToolbox(arrayOf("--verbose")))
    }

    @Test
    fun `the pump carries the program's messages to the host, and without an API drops the host's and lets it exit`() {
        // the pump of a start that had nothing to run (SelfApi can't be built here: SettingsStore needs AppPaths)
        val pump = createChannel(null)
        assertTrue(pump.shouldExitAfterInit())
        pump.onMessageFromNative(DbusRequestHandler.createTextResponse("7", "open", "x").payload)

        // an event for the UI, as SelfApi's item updates hand it to the pump
        runBlocking { ItemHandlerTask(pump.getMessageChannel())(WindowItem("tools", JsonPrimitive(1))) }
        val message = decode(assertTimeoutPreemptively<ByteArray?>(Duration.ofSeconds(10)) { pump.waitForMessageFromJVM() }!!)
        assertEquals("" to """{"name":"tools","data":1}""", message.id() to TextPayload().also { message.payload(it) }.value())
    }

    @Test
    fun `a resource goes back as bytes with their type, and no icon is cached while the digest's name is hidden`() {
        val answer = decode(createBinaryResponse("3", "image/png", byteArrayOf(1, 2)).payload)
        assertEquals("3" to 2, answer.id() to answer.payloadType())
        assertNotNull(answer.payload(BinaryPayload()))

        val icon = "data:image/png;base64,AQI="
        assertEquals("", DataUrlCache.decodeDataUrl(""))
        assertThrows<Exception> { DataUrlCache.decodeDataUrl(icon) }
        assertNull(DataUrlCache.getDecodedImage(icon))
    }

    @Test
    fun `the tray icon and its first menu item show the window`() {
        val installer = Installer()
        val shown = Collections.synchronizedList(mutableListOf<Boolean>())
        installer.guiEvents().subscribe { shown += it }
        StatusNotifierItem.MenuItem("", TrayMenuItemListener(installer)).listener.onActivated()
        TrayActivateListener(installer).onActivate(Point(1, 1))
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { while (shown.size < 2) Thread.sleep(10) }
        assertEquals(listOf(true, true), shown)
    }
}
