/*
 * Bridges a native message loop to coroutines. Each byte message from the native side is copied,
 * parsed as a ToolboxMessage and handed to a coroutine on the default dispatcher, while
 * waitForMessageFromJVM holds the native thread in runBlocking until NativeReadBlock returns. Both
 * blocks get the pump itself, so they reach the shared handle and message channel through the two
 * getters. A null handle makes the pump report that it should exit after init.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import protocol.ToolboxMessage
import java.nio.ByteBuffer

class NativeMessagePump(
    private val toolboxHandle: SelfApi?,
    private val messageChannel: Channel<NativeMessage>
) : ToolboxPump, CoroutineScope {
    override fun onMessageFromNative(msg: ByteArray) {
        try {
            // The copy means the parsed buffer does not share the caller's array.
            val message = ToolboxMessage.fromByteBuffer(ByteBuffer.wrap(msg.clone()))
            // launch returns at once, so this call does not wait for the message to be handled.
            launch(block = NativePumpLaunch(this, message))
        } catch (e: Throwable) {
            Logger.error(e, stringTable[1])
        }
    }

    override fun waitForMessageFromJVM(): ByteArray? {
        // The calling thread waits here until the block returns its bytes or null.
        return runBlocking(block = NativeReadBlock(this))
    }

    /**
     * Returns an empty array for every url.
     */
    override fun getResource(url: String): ByteArray {
        return byteArrayOf()
    }

    /**
     * True exactly when the pump was built without a SelfApi handle.
     */
    override fun shouldExitAfterInit(): Boolean {
        return toolboxHandle == null
    }

    fun getToolboxHandle(): SelfApi? = toolboxHandle

    fun getMessageChannel(): Channel<NativeMessage> = messageChannel

    /**
     * The context holds only Dispatchers.Default and no Job, so coroutines launched from this
     * scope get no shared parent job.
     */
    override val coroutineContext: CoroutineContext get() {
        return Dispatchers.Default
    }

    companion object {
        /**
         * Shared by all instances; setCachedStrings writes it and getCachedStrings reads it.
         */
        private var cache: Array<String>? = null

        // Decodes the string table once, when the class is initialized
        private val stringTable: Array<String> = Array(4) { "" }
        /**
         * Fills a four-slot array from length-prefixed chunks. The code of the char after each
         * chunk gives the next chunk's length. Chunks of the first block use key 115; once that
         * block runs out, reading moves to a second block whose chunks use key 72 until its end.
         */
        private fun decodeStringTable(): Array<String?> = run {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            var encoded = ""
            var length = "".length
            // The cache is cleared before the table is built.
            setCachedStrings(null)
            var chunkLength = 7
            var position = -1
            outer@ while (true) {
                var key = 115
                position++
                var chunk = encoded.substring(position, position + chunkLength)
                var phase = -1
                while (true) {
                    strings[count++] = decode(key, prepare(chunk))
                    position += chunkLength
                    if (phase == 0) {
                        if (position >= length) {
                            break@outer
                        }
                        chunkLength = encoded[position].code
                    } else {
                        if (position < length) {
                            chunkLength = encoded[position].code
                            continue@outer
                        }
                        // Continue with the second encoded block
                        encoded = ""
                        length = "".length
                        chunkLength = 3
                        position = -1
                    }
                    key = 72
                    position++
                    chunk = encoded.substring(position, position + chunkLength)
                    phase = 0
                }
            }
            strings
        }

        @JvmStatic
        fun setCachedStrings(strings: Array<String>?) {
            cache = strings
        }

        @JvmStatic
        fun getCachedStrings(): Array<String>? {
            return cache
        }

        /**
         * A one-char string has that char XORed with 0x72; longer strings are returned unchanged
         * as char arrays.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        /**
         * Same in-place XOR scheme as above, with its own seven masks, so a second pass with the
         * same key restores the input.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 66
                    2 -> 23
                    3 -> 73
                    4 -> 44
                    5 -> 54
                    else -> 114
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
