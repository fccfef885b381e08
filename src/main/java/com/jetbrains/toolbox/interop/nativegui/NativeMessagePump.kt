package com.jetbrains.toolbox.interop.nativegui

import c.a.AZ
import c.a.BF
import c.a.Bv
import c.a.a.Cy
import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.entry.ToolboxPump
import kotlin.e.qr
import org.tinylog.b.VX
import protocol.ToolboxMessage
import java.nio.ByteBuffer

class NativeMessagePump(
    private val toolboxHandle: SelfApi?,
    private val messageChannel: Cy<NativeMessage>
) : ToolboxPump, Bv {
    override fun onMessageFromNative(msg: ByteArray) {
        try {
            val message = ToolboxMessage.fromByteBuffer(ByteBuffer.wrap(msg.clone()))
            AZ.a(this, null, null, NativePumpLaunch(this, message), 3, null)
        } catch (e: Throwable) {
            VX.j.d(e, stringTable[1])
        }
    }

    override fun waitForMessageFromJVM(): ByteArray? {
        return AZ.a(null, NativeReadBlock(this), 1, null) as ByteArray?
    }

    override fun getResource(url: String): ByteArray {
        return byteArrayOf()
    }

    override fun shouldExitAfterInit(): Boolean {
        return toolboxHandle == null
    }

    fun getToolboxHandle(): SelfApi? = toolboxHandle

    fun getMessageChannel(): Cy<NativeMessage> = messageChannel

    override fun i(): qr {
        return BF.a()
    }

    companion object {
        private var cache: Array<String>? = null

        // Decodes the string table once, when the class is initialized
        private val stringTable: Array<String> = Array(4) { "" }
        private fun decodeStringTable(): Array<String?> = run {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            var encoded = ""
            var length = "".length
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

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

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
