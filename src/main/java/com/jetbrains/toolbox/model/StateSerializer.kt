package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv

internal object StateSerializer : c.b.d.GT<State> {
    private val strings: Array<String>

    private fun toChars(string: String): CharArray {
        val charArray = string.toCharArray()
        return if (charArray.size < 2) {
            charArray[0] = charArray[0].code.xor(27).toChar()
            charArray as CharArray
        } else {
            charArray as CharArray
        }
    }

    // XORs every character with the key and a mask that depends on its position
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 40
                1 -> 65
                2 -> 11
                3 -> 81
                4 -> 25
                5 -> 75
                else -> 27
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    override fun serialize(encoder: c.b.c.Gp, value: State) {
        val serialDesc = this.descriptor
        val output = encoder.b(serialDesc)
        State.writeSelf(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: c.b.c.Gn): State {
        val serialDesc = this.descriptor
        var seen = 0
        var firstText: String? = null
        var details: Details? = null
        var firstFlag = false
        var secondFlag = false
        var secondText: String? = null
        var fallbackInfo: FallbackInfo? = null
        var thirdText: String? = null
        var entries: List<*>? = null
        var textList: List<String>? = null
        var productInfo: ProductInfo? = null
        var options: Options? = null
        val input = decoder.e(serialDesc)

        var result = true
        run loop@{
            if (input.b()) {
                firstText = input.i(serialDesc, 0)
                details = input.a(serialDesc, 1, DetailsSerializer)
                firstFlag = input.a(serialDesc, 2)
                secondFlag = input.a(serialDesc, 3)
                secondText = input.i(serialDesc, 4)
                fallbackInfo = input.b(serialDesc, 5, FallbackInfoSerializer)
                thirdText = input.i(serialDesc, 6)
                entries = input.a(serialDesc, 7, Gt(EntrySerializer))
                textList = input.a(serialDesc, 8, Gt(Hv.b))
                productInfo = input.b(serialDesc, 9, ProductInfoSerializer)
                options = input.a(serialDesc, 10, OptionsSerializer)
                seen = Int.MAX_VALUE
                return@loop
            }
            do {
                val decodeElementIndex = input.b(serialDesc)
                when (decodeElementIndex) {
                    -1 -> result = false
                    0 -> {
                        firstText = input.i(serialDesc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        details = input.a(serialDesc, 1, DetailsSerializer, details)
                        seen = seen or 2
                    }
                    2 -> {
                        firstFlag = input.a(serialDesc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        secondFlag = input.a(serialDesc, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        secondText = input.i(serialDesc, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        fallbackInfo = input.b(serialDesc, 5, FallbackInfoSerializer, fallbackInfo)
                        seen = seen or 0x20
                    }
                    6 -> {
                        thirdText = input.i(serialDesc, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        entries = input.a(serialDesc, 7, Gt(EntrySerializer), entries)
                        seen = seen or 0x80
                    }
                    8 -> {
                        textList = input.a(serialDesc, 8, Gt(Hv.b), textList)
                        seen = seen or 0x100
                    }
                    9 -> {
                        productInfo = input.b(serialDesc, 9, ProductInfoSerializer, productInfo)
                        seen = seen or 0x200
                    }
                    10 -> {
                        options = input.a(serialDesc, 10, OptionsSerializer, options)
                        seen = seen or 0x400
                    }
                    else -> throw bn(decodeElementIndex)
                }
            } while (result)
        }
        input.a(serialDesc)
        return State(seen, firstText, details, firstFlag, secondFlag, secondText, fallbackInfo, thirdText, entries, textList, productInfo, options, null)
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf(
            Hv.b,
            DetailsSerializer,
            c.b.d.GN.b,
            c.b.d.GN.b,
            Hv.b,
            FH.a(FallbackInfoSerializer),
            Hv.b,
            c.b.d.Gt(EntrySerializer),
            c.b.d.Gt(Hv.b),
            FH.a(ProductInfoSerializer),
            OptionsSerializer
        )
    }

    override fun b(): Array<Ft<*>> {
        return c.b.d.GU.a(this)
    }

    override val descriptor: FL

    init {
        // Two blocks of chunks, each decoded with its own key; chunk lengths after the first are read from the block
        val decoded = Array(15) { "" }
        var count = 0
        var block = ""
        var blockLength = "".length
        var chunkLength = 7
        var position = -1
        var key = 116
        var lastBlock = false
        while (true) {
            position++
            if (block.isEmpty()) break
            decoded[count++] = decode(key, toChars(block.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < blockLength) {
                chunkLength = block[position].code
                continue
            }
            if (lastBlock) {
                break
            }
            block = ""
            blockLength = "".length
            chunkLength = 11
            position = -1
            key = 93
            lastBlock = true
        }
        strings = decoded

        val serialDescriptor = He(strings[14], this, 11)
        serialDescriptor.a(strings[5], false)
        serialDescriptor.a(strings[1], false)
        serialDescriptor.a(strings[13], true)
        serialDescriptor.a(strings[6], true)
        serialDescriptor.a(strings[11], false)
        serialDescriptor.a(strings[8], false)
        serialDescriptor.a(strings[4], false)
        serialDescriptor.a(strings[10], false)
        serialDescriptor.a(strings[2], true)
        serialDescriptor.a(strings[3], false)
        serialDescriptor.a(strings[0], false)
        descriptor = serialDescriptor
    }
}
