package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv

internal object HtmlPayloadSerializer : GT<HtmlPayload> {
    private val strings: Array<String> = Array(6) { "" }

    override val descriptor: FL = He(strings[4], this, 2).apply {
        a(strings[1], true)
        a(strings[5], true)
    }

    override fun childSerializers(): Array<Ft<*>> =
        arrayOf(
            FH.a(Hv.b),
            FH.a(KeyValuePairSerializer)
        )

    override fun serialize(encoder: Gp, obj: HtmlPayload) {
        val output = encoder.b(descriptor)
        HtmlPayload.writeSelf(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): HtmlPayload {
        var local0: String? = null
        var local1: KeyValuePair3? = null
        val input: Gi = decoder.e(descriptor)
        if (input.b()) {
            local0 = input.b(descriptor, 0, Hv.b) as String?
            local1 = input.b(descriptor, 1, KeyValuePairSerializer) as KeyValuePair3?
        } else {
            loop@ while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        local0 = input.b(descriptor, 0, Hv.b, local0) as String?
                    }

                    1 -> {
                        local1 = input.b(descriptor, 1, KeyValuePairSerializer, local1) as KeyValuePair3?
                    }

                    else -> {
                        throw bn(index)
                    }
                }
            }
        }

        input.a(descriptor)
        return HtmlPayload(local0, local1)
    }

    // Strings are XOR-encoded and packed as length-prefixed segments in two blocks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        val count = unpack("", 7, 26, decoded, 0)
        unpack("", 26, 18, decoded, count)
        return decoded as Array<String>
    }

    private fun unpack(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            target[count++] = decode(key, prepare(block.substring(index, index + length)))
            index += length
            if (index >= block.length) {
                return count
            }
            length = block[index].code
            index++
        }
    }

    private fun prepare(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 5).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 79
                1 -> 84
                2 -> 18
                3 -> 11
                4 -> 53
                5 -> 123
                else -> 5
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
