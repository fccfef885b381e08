package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import com.jetbrains.toolbox.model.SerialFlags
import com.jetbrains.toolbox.model.SerialFlagsSerializer

object OptionsHolderSerializer : GT<OptionsHolder> {
    private val strings: Array<String> = Array(5) { "" }

    private val classDescriptor: FL = He(strings[4], this, 1).apply {
        a(strings[2], false)
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf(SerialFlagsSerializer)
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override val descriptor: FL
        get() = classDescriptor

    override fun serialize(encoder: Gp, obj: OptionsHolder) {
        val output = encoder.b(descriptor)
        OptionsHolder.write(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): OptionsHolder {
        val desc = descriptor

        var bitMask0 = 0
        var local0: SerialFlags? = null
        val input = decoder.e(desc)
        var done = false
        if (input.b()) {
            local0 = input.a(desc, 0, SerialFlagsSerializer) as SerialFlags
            bitMask0 = Int.MAX_VALUE
            done = true
        }
        while (!done) {
            when (val i = input.b(desc)) {
                -1 -> {
                    done = true
                }
                0 -> {
                    local0 = input.a(desc, 0, SerialFlagsSerializer, local0) as SerialFlags
                    bitMask0 = bitMask0 or 1
                }
                else -> throw bn(i)
            }
        }
        input.a(desc)
        return OptionsHolder(bitMask0, local0, null)
    }

    // The string table is stored as two encoded blocks of length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        val count = decodeBlock("", 7, 95, result, 0)
        decodeBlock("", 5, 7, result, count)
        return result as Array<String>
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun decodeBlock(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            out[index++] = decode(key, prepare(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) {
                return index
            }
            length = blob[pos].code
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 1
                1 -> 99
                2 -> 94
                3 -> 17
                4 -> 83
                5 -> 1
                else -> 109
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
