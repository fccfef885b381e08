package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object CachedFlagV2Serializer : GT<MarkHiddenAction> {
    private val strings: Array<String> = Array(6) { "" }

    override val descriptor: FL =
        He(strings[3], this, 2).also { e ->
            e.a(strings[0], false)
            e.a(strings[1], false)
        }

    override fun a(): Array<Ft<*>> = arrayOf(Hv.b, GN.b)

    override fun serialize(
        encoder: Gp,
        value: MarkHiddenAction,
    ) {
        val output = encoder.b(descriptor)
        MarkHiddenAction.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): MarkHiddenAction {
        var flag0 = 0
        var seen0: String? = null
        var seen1 = false
        val input = decoder.e(descriptor)
        if (input.b()) {
            seen0 = input.i(descriptor, 0)
            seen1 = input.a(descriptor, 1)
            flag0 = Int.MAX_VALUE
        } else {
            l2@ while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@l2
                    0 -> {
                        seen0 = input.i(descriptor, 0)
                        flag0 = flag0 or 1
                    }
                    1 -> {
                        seen1 = input.a(descriptor, 1)
                        flag0 = flag0 or 2
                    }
                    else -> throw bn(index)
                }
            }
        }
        input.a(descriptor)
        return MarkHiddenAction(flag0, seen0, seen1, null)
    }

    // Each part starts with a chunk of fixed length; every later chunk is preceded by its length char
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var offset = 0
        for ((bytesParts, firstCount, defaultMask) in listOf(Triple("", 11, 115), Triple("", 5, 27))) {
            var bytesCount = firstCount
            var index = -1
            while (true) {
                ++index
                val charArray = bytesParts.substring(index, index + bytesCount).toCharArray()
                if (charArray.size < 2) {
                    charArray[0] = (charArray[0].code xor 0x18).toChar()
                }
                decoded[offset++] = decode(defaultMask, charArray)
                index += bytesCount
                if (index >= bytesParts.length) {
                    break
                }
                bytesCount = bytesParts[index].code
            }
        }
        return decoded as Array<String>
    }

    private fun decode(
        mask: Int,
        cArray: CharArray,
    ): String {
        val length = cArray.size
        var index = 0
        while (index < length) {
            val xorIndex = index % 7
            val currentCharByte = cArray[index].code
            val rotatedMask =
                when (xorIndex) {
                    0 -> 10
                    1 -> 110
                    2 -> 61
                    3 -> 77
                    4 -> 1
                    5 -> 32
                    else -> 24
                }
            cArray[index] = currentCharByte.xor(mask.xor(rotatedMask)).toChar()
            index++
        }
        val result = String(cArray)
        return result.intern()
    }

    override fun b(): Array<Ft<*>> = GU.a(this)
}
