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

internal object UpdateLocalApplicationRequestSerializer : GT<UpdateLocalApplicationRequest> {
    // Packed string table: each segment starts with an entry of the given length, every later entry is prefixed by its length
    private val strings: Array<String> = Array(6) { "" }

    private fun decodeStrings(): Array<String> = run {
        val decoded = ArrayList<String>(6)
        for ((packed, firstLength, key) in listOf(Triple("", 22, 32), Triple("", 7, 8))) {
            var length = firstLength
            var index = 0
            while (true) {
                decoded += unmask(key, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) break
                length = packed[index].code
                index++
            }
        }
        decoded.toTypedArray()
    }

    override val descriptor: FL = He(strings[0], this, 2)
        .apply { a(strings[1], false); a(strings[3], false) }

    override fun b(): Array<Ft<*>> = GU.a(this)

    override fun serialize(encoder: Gp, value: UpdateLocalApplicationRequest) {
        val composite = encoder.b(descriptor)
        UpdateLocalApplicationRequest.write(value, composite, descriptor)
        composite.a(descriptor)
    }

    override fun deserialize(decoder: Gn): UpdateLocalApplicationRequest {
        val composite = decoder.e(descriptor)
        var local: String? = null
        var update: String? = null
        var bits = 0
        var finished = false

        if (composite.b()) {
            local = composite.i(descriptor, 0)
            update = composite.i(descriptor, 1)
            bits = Int.MAX_VALUE
        } else {
            while (!finished) {
                when (val index = composite.b(descriptor)) {
                    -1 -> finished = true
                    0 -> {
                        local = composite.i(descriptor, 0)
                        bits = bits or 0x1
                    }
                    1 -> {
                        update = composite.i(descriptor, 1)
                        bits = bits or 0x2
                    }
                    else -> throw bn(index)
                }
            }
        }

        composite.a(descriptor)
        return UpdateLocalApplicationRequest(bits, local, update, null)
    }

    override fun a(): Array<Ft<*>> = arrayOf(Hv.b, Hv.b)

    private fun unmask(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x20).toChar()
        }
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 82
                1 -> 116
                2 -> 79
                3 -> 48
                4 -> 46
                5 -> 40
                else -> 32
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
