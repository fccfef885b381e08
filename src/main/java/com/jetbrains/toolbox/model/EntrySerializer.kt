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

object EntrySerializer : GT<DirectoryEntry> {
    // names are kept encrypted and decoded once when the serializer is loaded
    private val strings: Array<String> = Array(5) { "" }

    private fun decodeStrings(): Array<String> = arrayOfNulls<String>(5).let { table ->
        val next = unpack("", 'C'.code, 111, table, 0)
        unpack("", 7, 47, table, next)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    override val descriptor: FL = He(strings[0], this, 1).apply {
        this.a(strings[2], false)
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf<Ft<*>>(Hv.b)
    }

    override fun serialize(encoder: Gp, value: DirectoryEntry): Unit {
        val output = encoder.b(descriptor)
        DirectoryEntry.`write$Self`(`value`, output, descriptor)
        output.a(descriptor)
    }

    override fun b(): Array<Ft<*>> {
        return GU.a(this)
    }

    override fun deserialize(decoder: Gn): DirectoryEntry {
        var seen: Int = 0
        val flags = SerialFlags.flags()
        var readElements: Boolean

        var value: String? = null

        val input = decoder.e(descriptor)

        if (input.b()) {
            value = input.i(descriptor, 0)
            seen = Int.MAX_VALUE
            readElements = flags != null
        } else {
            readElements = true
        }

        while (readElements) {
            val index = input.b(descriptor)
            when (index) {
                0 -> {
                    value = input.i(descriptor, 0)
                    seen = seen or 1
                    readElements = flags == null
                }
                -1 -> {
                    readElements = false
                }
                else -> {
                    throw bn(index)
                }
            }
        }

        input.a(descriptor)

        return DirectoryEntry(seen, value, null)
    }

    // splits a blob of length-prefixed chunks and decodes each chunk into the table
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var offset = 0
        var length = firstLength
        while (true) {
            table[index++] = decode(key, prepare(blob.substring(offset, offset + length)))
            offset += length
            if (offset >= blob.length) {
                return index
            }
            length = blob[offset].code
            offset++
        }
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 110
                1 -> 47
                2 -> 86
                3 -> 47
                4 -> 92
                5 -> 75
                else -> 95
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
