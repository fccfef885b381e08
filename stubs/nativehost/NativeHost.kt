// Stand-in for the native host program (the desktop window and tray that load this JVM back end): it calls
// ToolboxEntry.startToolbox with its own arguments, hands each line of its input to the pump as a ToolboxMessage
// (id, command, text payload) and prints each message the pump gives back, until its input ends.
package nativehost

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.system.exitProcess

// Like the real host, it reaches the program by name (through JNI there) and speaks the protocol with its own code.
fun main(args: Array<String>) {
    val pump = Class.forName("com.jetbrains.toolbox.entry.ToolboxEntry")
        .getMethod("startToolbox", Array<String>::class.java).invoke(null, args)
    if (pump == null) {
        println("host: the start handed back no pump")
        exitProcess(1)
    }
    fun call(name: String, vararg arg: Any) = pump.javaClass.methods.first { it.name == name }.invoke(pump, *arg)
    if (call("shouldExitAfterInit") == true) exitProcess(0)
    thread(isDaemon = true) {
        while (true) println(read(call("waitForMessageFromJVM") as ByteArray? ?: break))
    }
    // each line: id <TAB> command <TAB> text
    generateSequence(::readLine).forEach { line ->
        val (id, command, text) = line.split('\t', limit = 3).plus(listOf("", "")).take(3)
        call("onMessageFromNative", message(id, command, text))
    }
    Thread.sleep(1000) // the answers to the last lines
    exitProcess(0)
}

/** A ToolboxMessage { id, type, payload: TextPayload { value } }. */
private fun message(id: String, command: String, text: String): ByteArray {
    val b = FlatBufferBuilder()
    val idOffset = b.createString(id)
    val typeOffset = b.createString(command)
    val textOffset = b.createString(text)
    b.startTable(1)
    b.addOffset(0, textOffset, 0)
    val payload = b.endTable()
    b.startTable(4)
    b.addOffset(0, idOffset, 0)
    b.addOffset(1, typeOffset, 0)
    b.addByte(2, 1, 0)
    b.addOffset(3, payload, 0)
    b.finish(b.endTable())
    return b.sizedByteArray()
}

/** A message back as `id <TAB> type <TAB> text`, a binary payload shown by its size. */
private fun read(bytes: ByteArray): String {
    val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val m = Fields().at(bb.getInt(0), bb)
    val payload = if (m.byte(2) == 1.toByte()) m.table(3).string(0) else "(${bytes.size} bytes)"
    return "${m.string(0)}\t${m.string(1)}\t$payload"
}

private class Fields : Table() {
    fun at(position: Int, buffer: ByteBuffer) = apply { __reset(position, buffer) }
    fun string(slot: Int) = __offset(4 + 2 * slot).let { if (it != 0) __string(it + bb_pos) else "" }
    fun byte(slot: Int): Byte = __offset(4 + 2 * slot).let { if (it != 0) bb.get(it + bb_pos) else 0 }
    fun table(slot: Int) = Fields().at(__indirect(__offset(4 + 2 * slot) + bb_pos), bb)
}
