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

internal object UpdateApplicationRequestSerializer : GT<UpdateApplicationRequest> {

    // Packed string table: each segment starts with an entry of the given length, every later entry is prefixed by its length
    private val strings: Array<String> = Array(6) { "" }

    private fun decodeStrings(): Array<String> = run {
        val decoded = ArrayList<String>(6)
        for ((packed, firstLength, key) in listOf(Triple("", 7, 70), Triple("", 17, 73))) {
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

    override val descriptor: FL = He(strings[4], this, 2)
        .apply { a(strings[1], false); a(strings[5], false) }

    override fun b(): Array<Ft<*>> = GU.a(this)

    override fun serialize(encoder: Gp, value: UpdateApplicationRequest) {
        val composite = encoder.b(descriptor)
        UpdateApplicationRequest.write(value, composite, descriptor)
        composite.a(descriptor)
    }

    override fun deserialize(decoder: Gn): UpdateApplicationRequest {
        val composite = decoder.e(descriptor)
        var name: String? = null
        var version: String? = null
        var bitmask = 0
        var done = false

        if (composite.b()) {
            name = composite.i(descriptor, 0)
            version = composite.i(descriptor, 1)
            bitmask = Int.MAX_VALUE
        } else {
            while (!done) {
                when (val idx = composite.b(descriptor)) {
                    -1 -> done = true
                    0 -> {
                        name = composite.i(descriptor, 0)
                        bitmask = bitmask or 0x1
                    }
                    1 -> {
                        version = composite.i(descriptor, 1)
                        bitmask = bitmask or 0x2
                    }
                    else -> throw bn(idx)
                }
            }
        }

        composite.a(descriptor)
        return UpdateApplicationRequest(bitmask, name, version, null)
    }

    override fun a(): Array<Ft<*>> = arrayOf(Hv.b, Hv.b)

    private fun unmask(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 17
                1 -> 100
                2 -> 91
                3 -> 34
                4 -> 73
                5 -> 41
                else -> 9
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
