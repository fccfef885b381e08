package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.G6
import c.b.d.GN
import c.b.d.GT
import c.b.d.GV
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer
import com.jetbrains.toolbox.settings.ApplicationSettings
import com.jetbrains.toolbox.settings.ApplicationSettingsSerializer

// сериализатор для ItemFileSetting
object PayloadSerializer : GT<ItemFileSetting > {

    override val descriptor: FL
    private val strings: Array<String>

    init {
        val table = ArrayList<String>(16)
        unpack("", 5, 60, table)
        unpack("", 12, 39, table)
        strings = Array(16) { "" }

        descriptor = He(strings[1], PayloadSerializer, 12).apply {
            a(strings[11], false)
            a(strings[9], false)
            a(strings[4], false)
            a(strings[15], false)
            a(strings[10], true)
            a(strings[6], true)
            a(strings[13], true)
            a(strings[8], true)
            a(strings[3], true)
            a(strings[2], true)
            a(strings[14], true)
            a(strings[5], true)
        }
    }

    override fun serialize(encoder: Gp, value: ItemFileSetting ) {
        val composite: Gl = encoder.b(descriptor)
        ItemFileSetting.write(value, composite, descriptor)
        composite.a(descriptor)
    }

    override fun deserialize(decoder: Gn): ItemFileSetting {
        var bit_mask0: Int = 0

        var local1: OperatingSystem? = null
        var local2: ArchiveKind?  = null
        var local3: String?       = null
        var local4: Long          = 0L
        var local5: ApplicationSettings? = null
        var local6: List<*>?      = null
        var local7: Int           = 0
        var local8: String?       = null
        var local9: List<*>?      = null
        var local10: JsonObject?  = null
        var local11: Boolean      = false
        var local12: JsonObject?  = null


        var composite = decoder.e(descriptor)
        if (composite.b()) {
            local1  = composite.a(descriptor, 0, OperatingSystemSerializer)
            local2  = composite.a(descriptor, 1, ModeSerializer)
            local3  = composite.i(descriptor, 2)
            local4  = composite.f(descriptor, 3)
            local5  = composite.b(descriptor, 4, ApplicationSettingsSerializer)
            local6  = composite.a(descriptor, 5, Gt(NameValueSerializer))
            local7  = composite.e(descriptor, 6)
            local8  = composite.i(descriptor, 7)
            local9  = composite.a(descriptor, 8, Gt(Hv.b))
            local10 = composite.b(descriptor, 9, JsonObjectSerializer.INSTANCE)
            local11 = composite.a(descriptor, 10)
            local12 = composite.b(descriptor, 11, JsonObjectSerializer.INSTANCE)
            bit_mask0 = Integer.MAX_VALUE
        } else {
            while (true) {
                val decodeElIndex = composite.b(descriptor)
                when (decodeElIndex) {
                    -1 -> break
                    0 -> {
                        local1 = composite.a(descriptor, 0, OperatingSystemSerializer, local1)
                        bit_mask0 = bit_mask0 or (1 shl 0)
                    }
                    1 -> {
                        local2 = composite.a(descriptor, 1, ModeSerializer, local2)
                        bit_mask0 = bit_mask0 or (1 shl 1)
                    }
                    2 -> {
                        local3 = composite.i(descriptor, 2)
                        bit_mask0 = bit_mask0 or (1 shl 2)
                    }
                    3 -> {
                        local4 = composite.f(descriptor, 3)
                        bit_mask0 = bit_mask0 or (1 shl 3)
                    }
                    4 -> {
                        local5 = composite.b(descriptor, 4, ApplicationSettingsSerializer, local5)
                        bit_mask0 = bit_mask0 or (1 shl 4)
                    }
                    5 -> {
                        local6 = composite.a(descriptor, 5, Gt(NameValueSerializer), local6)
                        bit_mask0 = bit_mask0 or (1 shl 5)
                    }
                    6 -> {
                        local7 = composite.e(descriptor, 6)
                        bit_mask0 = bit_mask0 or (1 shl 6)
                    }
                    7 -> {
                        local8 = composite.i(descriptor, 7)
                        bit_mask0 = bit_mask0 or (1 shl 7)
                    }
                    8 -> {
                        local9 = composite.a(descriptor, 8, Gt(Hv.b), local9)
                        bit_mask0 = bit_mask0 or (1 shl 8)
                    }
                    9 -> {
                        local10 = composite.b(descriptor, 9, JsonObjectSerializer.INSTANCE, local10)
                        bit_mask0 = bit_mask0 or (1 shl 9)
                    }
                    10 -> {
                        local11 = composite.a(descriptor, 10)
                        bit_mask0 = bit_mask0 or (1 shl 10)
                    }
                    11 -> {
                        local12 = composite.b(descriptor, 11, JsonObjectSerializer.INSTANCE, local12)
                        bit_mask0 = bit_mask0 or (1 shl 11)
                    }
                    else -> throw bn(decodeElIndex)
                }
            }
        }

        composite.a(descriptor)
        return ItemFileSetting(
            bit_mask0,
            local1,
            local2,
            local3,
            local4,
            local5,
            local6,
            local7,
            local8,
            local9,
            local10,
            local11,
            local12,
            null,
        )
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf(
            OperatingSystemSerializer,
            ModeSerializer,
            c.b.d.Hv.b,
            c.b.d.G6.b,
            FH.a(ApplicationSettingsSerializer),
            Gt(NameValueSerializer),
            c.b.d.GV.b,
            c.b.d.Hv.b,
            Gt(c.b.d.Hv.b),
            FH.a(JsonObjectSerializer.INSTANCE),
            c.b.d.GN.b,
            FH.a(JsonObjectSerializer.INSTANCE),
        )
    }

    // упакованная строка: первая часть длиной firstLength, перед каждой следующей стоит символ с её длиной
    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            if (packed.isEmpty()) return
            out.add(decode(key, prepare(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x67).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 39
                1 -> 88
                2 -> 48
                3 -> 6
                4 -> 13
                5 -> 120
                else -> 103
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
