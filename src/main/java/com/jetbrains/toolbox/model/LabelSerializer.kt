package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object LabelSerializer : GT<Label> {
    private val strings = Array(5) { "" }
    override val descriptor: FL
    init {
        val he = He(this.strings[4], this, 1)
        he.a(this.strings[3], true)
        descriptor = he
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    override fun deserialize(decoder: Gn): Label {
        var bitMask0 = 0
        var local0: kotlin.String? = null
        val input = decoder.e(descriptor)
        if (input.b()) {
            local0 = input.i(descriptor, 0); bitMask0 = bitMask0 or  Int.MAX_VALUE
        } else {
            loop@while (true) {
                when(val index = input.b(descriptor)) {
                    -1 -> break@loop; 0 -> { local0 = input.i(descriptor, 0); bitMask0 = bitMask0 or  1 }
                    else -> throw bn(index)
                }
            }
        }
        input.a(descriptor)
        return Label(bitMask0, local0, null)
    }

    override fun serialize(encoder: Gp, value: Label) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        Label.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun a(): Array<Ft<*>> = arrayOf(Hv.b)

    // The string table is stored encrypted in two blobs, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        val next = decodeBlob("", 5, 113, result, 0)
        decodeBlob("", 6, 10, result, next)
        return result as Array<String>
    }

    // Each chunk after the first is preceded by a char holding its length
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out[count++] = decrypt(key, toChars(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) return count
            length = blob[index].code
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3b).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 23
                1 -> 43
                2 -> 69
                3 -> 99
                4 -> 68
                5 -> 11
                else -> 59
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
