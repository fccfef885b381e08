package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv

object ItemListSerializer : GT<ItemList> {
    private val strings = Array(6) { "" }
    override val descriptor: FL
    init {
        val he = He(this.strings[0], this, 2)
        he.a(this.strings[1], true)
        he.a(this.strings[2], true)
        descriptor = he
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Gn): ItemList {
        var bitMask0 = 0
        var local0: kotlin.String? = null
        var local1: List<UserCredentials>? = null
        val input = decoder.e(descriptor)
        if (input.b()) {
            local0 = input.i(descriptor, 0); bitMask0 = bitMask0 or  Int.MAX_VALUE
            local1 = input.b(descriptor, 1, Gt(UserCredentialsSerializer)) as List<UserCredentials>?; bitMask0 = bitMask0 or  Int.MAX_VALUE
        } else {
            loop@while (true) {
                when(val index = input.b(descriptor)) {
                    -1 -> break@loop; 0 -> { local0 = input.i(descriptor, 0); bitMask0 = bitMask0 or  1 }
                    1 -> { local1 = input.b(descriptor, 1, Gt(UserCredentialsSerializer), local1) as List<UserCredentials>?; bitMask0 = bitMask0 or  2 }
                    else -> throw bn(index)
                }
            }
        }
        input.a(descriptor); return ItemList(bitMask0, local0, local1, null)
    }

    override fun serialize(encoder: Gp, value: ItemList) {
        val serialDesc = descriptor
        val output = encoder.b(serialDesc)
        ItemList.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun a(): Array<Ft<*>> = arrayOf(Hv.b,
        FH.a(Gt(UserCredentialsSerializer)))

    // The string table is stored encrypted in two blobs, each decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        val next = decodeBlob("", 26, 6, result, 0)
        decodeBlob("", 5, 21, result, next)
        return result as Array<String>
    }

    // Each chunk after the first is preceded by a char holding its length
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out[count++] = decrypt(key, toChars(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) return count
            length = blob[index].code
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x21).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 91
                1 -> 62
                2 -> 55
                3 -> 71
                4 -> 52
                5 -> 13
                else -> 33
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
