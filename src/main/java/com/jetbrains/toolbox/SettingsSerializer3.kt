package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

@Deprecated(message = "This synthesized declaration should not be used directly",
            replaceWith = ReplaceWith(expression = "", imports = []),
            level = DeprecationLevel.HIDDEN)
public object SettingsSerializer3 : GT<ServiceRequest> {
  private val strings: Array<String> = Array(6) { "" }

  override val descriptor: FL = He(strings[5], this,
                                   2).also { it.a(strings[4],
  false); it.a(strings[2], false) }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf<Ft<*>>(PluginHandler, Hv.b)
    }

    override fun serialize(encoder: Gp, value: ServiceRequest) {
        val fl = descriptor
        val composite: Gl = encoder.b(fl)
        ServiceRequest.writeSelf(value, composite, fl)
        composite.a(fl)
    }

    override fun deserialize(decoder: Gn): ServiceRequest {
        var i: Int
        var other: PluginPage? = null
        var other2: String? = null
        val fl = descriptor
        i = 0
        val composite = decoder.e(fl)
        if (composite.b()) {
            other = composite.a(fl, 0, PluginHandler)
            other2 = composite.i(fl, 1)
            i = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val element = composite.b(fl)) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        other = composite.a(fl, 0, PluginHandler, other)
                        i = i or 1
                    }
                    1 -> {
                        other2 = composite.i(fl, 1)
                        i = i or 2
                    }
                    else -> throw bn(element)
                }
            }
        }
        composite.a(fl)
        return ServiceRequest(i, other, other2, null)
    }

    // The string table is stored as blocks of length-prefixed, XOR-masked pieces.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var index = 0
        for ((packed, firstLength, key) in listOf(Triple("", 7, 32), Triple("", 8, 15))) {
            var start = 0
            var length = firstLength
            while (true) {
                decoded[index++] = key decodeString packed.substring(start, start + length).toCharBuffer()
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }
        return decoded as Array<String>
    }

    private fun String.toCharBuffer(): CharArray = toCharArray().apply {
        if (size < 2) this[0] = (this[0].code xor 0x4A).toChar()
    }

    private infix fun Int.decodeString(cs: CharArray): String {
        for (i in cs.indices) {
            val mask = when (i % 7) {
                0 -> 41
                1 -> 21
                2 -> 118
                3 -> 29
                4 -> 123
                5 -> 94
                else -> 74
            }
            cs[i] = (cs[i].code xor (this xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
