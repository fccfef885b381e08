package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.Hf

// сериализатор для ArchiveKind
object ModeSerializer : GT<ArchiveKind > {
    override val descriptor: FL
    private val strings: Array<String>

    init {
        val table = ArrayList<String>(12)
        unpack("", 3, 4, table)
        unpack("", 6, 122, table)
        strings = Array(12) { "" }

        descriptor = Hf(strings[3], 8).apply {
            a(strings[5], false)
            a(strings[0], false)
            a(strings[8], false)
            a(strings[7], false)
            a(strings[10], false)
            a(strings[1], false)
            a(strings[4], false)
            a(strings[2], false)
        }
    }

    override fun serialize(encoder: Gp, value: ArchiveKind) {
        return encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Gn): ArchiveKind {
        return ArchiveKind.values()[decoder.d(descriptor)]
    }

    override fun a(): Array<Ft<*>> = emptyArray()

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
            chars[0] = (chars[0].code xor 0x3f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 27
                1 -> 70
                2 -> 120
                3 -> 50
                4 -> 38
                5 -> 117
                else -> 63
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
