package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

internal object DOSerializer : GT<NameValue> {

    private val strings = List(4) { "" }

    override fun a(): Array<Ft<*>> = arrayOf(Hv.b)

    override fun serialize(encoder: Gp, obj: NameValue) {
        val descriptor = descriptor
        val compositeOutput = encoder.b(descriptor)
        NameValue.write(obj, compositeOutput, descriptor)
        compositeOutput.a(descriptor)
    }

    override fun deserialize(decoder: Gn): NameValue {
        val marker = AppInfo.marker()
        var bitMask0 = 0
        var name: String? = null
        decoder.e(descriptor).run {
            var decoded = false
            if (b()) {
                bitMask0 = Int.MAX_VALUE
                name = i(descriptor, 0)
                decoded = marker != null
            }
            // with a null marker the loop also runs after a sequential read and stops after one element
            if (!decoded) loop@ while (true) {
                when (val index = b(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        bitMask0 = bitMask0 or 1
                        name = i(descriptor, 0)
                        if (marker == null) break@loop
                    }
                    else -> throw bn(index)
                }
            }
            a(descriptor)
        }
        return NameValue(bitMask0, name, null)
    }

    override val descriptor: FL = He(strings[1], this, 1).also { it.a(strings[3], false) }

    override fun b(): Array<Ft<*>> = GU.a(this)

    private fun decodeStrings(): List<String> {
        val result = ArrayList<String>()
        // each segment is decoded with its own key
        decodeSegment("", 7, 112, result)
        decodeSegment("", 11, 74, result)
        return result
    }

    // a segment holds length-prefixed parts; the first length is given by the caller
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var partLength = firstLength
        var index = -1
        while (true) {
            index++
            out += unmask(key, toMaskedChars(data.substring(index, index + partLength)))
            index += partLength
            if (index >= data.length) break
            partLength = data[index].code
        }
    }

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 95
                1 -> 85
                2 -> 75
                3 -> 21
                4 -> 51
                5 -> 106
                else -> 39
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
