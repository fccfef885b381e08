package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv

object UsedNamesSerializer : GT<UsedNames> {
    private val strings = Array(5) { "" }

    // decodes the string table used by this serializer
    init {
        var count = 0
        var source = ""
        var sourceLength = source.length
        var chunkLength = '\u0007'.code
        var position = -1
        var key = 37
        var lastSource = false
        while (true) {
            position++
            if (source.isEmpty()) break
            strings[count++] = decode(key, mask(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < sourceLength) {
                chunkLength = source[position].code
                continue
            }
            if (lastSource) break
            source = ""
            sourceLength = source.length
            chunkLength = '\u001a'.code
            position = -1
            key = 69
            lastSource = true
        }
    }

    private val objectDescriptor = He(strings[3], this, 1).apply {
        a(strings[2], true)
    }

    override val descriptor: FL get() = objectDescriptor

    override fun a(): Array<Ft<*>> = arrayOf(
        Gt(Hv.b)
    )

    override fun deserialize(decoder: Gn): UsedNames {
        var seen1 = 0
        var local0 = listOf<String>()
        val composite = decoder.e(descriptor)
        if (composite.b()) {
            local0 = composite.a(
                descriptor,
                0,
                Gt(
                    Hv.b
                )
            )
            seen1 = seen1 or 0x1
        } else loop@ while (true) {
            val index = composite.b(descriptor)
            when (index) {
                -1 -> break@loop
                0 -> {
                    local0 = composite.a(
                        descriptor,
                        0,
                        Gt(
                            Hv.b
                        ), local0
                    )
                    seen1 = seen1 or 0x1
                }

                else -> throw bn(index)
            }
        }
        composite.a(descriptor)
        return if (seen1 and 0x1 != 0) UsedNames(local0)
        else UsedNames()
    }

    override fun serialize(encoder: Gp, value: UsedNames) {
        val output = encoder.b(
            descriptor
        )
        UsedNames.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        var index = 0
        while (index < chars.size) {
            val salt = when (index % 7) {
                0 -> 40
                1 -> 51
                2 -> 123
                3 -> 17
                4 -> 111
                5 -> 107
                else -> 43
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
            index++
        }
        return String(chars).intern()
    }
}
