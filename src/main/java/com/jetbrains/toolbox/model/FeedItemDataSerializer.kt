package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object FeedItemDataSerializer : GT<FeedItemData> {
    private val symbols: Array<String> = Array(9) { "" }

    override fun serialize(encoder: Gp, value: FeedItemData) {
        val output: Gl = encoder.b(descriptor)
        FeedItemData.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): FeedItemData {
        var seen1: Int = 0
        var label: String? = null
        var privateOpen = false
        var url: String? = null
        var summary: String? = null
        var item: ProductInfo? = null
        val input: Gi = decoder.e(descriptor)
        if (input.b()) {
            label = input.i(descriptor, 0)
            privateOpen = input.a(descriptor, 1)
            url = input.i(descriptor, 2)
            summary = input.i(descriptor, 3)
            item = input.a(descriptor, 4, ProductInfoSerializer)
            seen1 = 2147483647
        } else {
            label0@ while (true) {
                when (val index: Int = input.b(descriptor)) {
                    -1 -> break@label0
                    0 -> {
                        label = input.i(descriptor, 0)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        privateOpen = input.a(descriptor, 1)
                        seen1 = seen1 or 2
                    }
                    2 -> {
                        url = input.i(descriptor, 2)
                        seen1 = seen1 or 4
                    }
                    3 -> {
                        summary = input.i(descriptor, 3)
                        seen1 = seen1 or 8
                    }
                    4 -> {
                        item = input.a(descriptor, 4, ProductInfoSerializer, item)
                        seen1 = seen1 or 16
                    }
                    else -> throw bn(index)
                }
            }
        }
        input.a(descriptor)
        return FeedItemData(seen1, label, privateOpen, url, summary, item, null)
    }

    override val descriptor: FL = He(symbols[2], this, 5)

    override fun b(): Array<Ft<*>> = GU.a(this)

    override fun a(): Array<Ft<*>> = arrayOf(
        Hv.b,
        GN.b,
        Hv.b,
        Hv.b,
        ProductInfoSerializer
    )

    // The string table is packed as chunks, each preceded by its length; a second table follows with its own key.
    @Suppress("UNCHECKED_CAST")
    private fun decodeSymbols(): Array<String> {
        val decoded = arrayOfNulls<String>(9)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 7
        var offset = -1
        var key = 99
        var lastBlob = false
        while (true) {
            offset++
            decoded[count++] = unscramble(key, prepareChars(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < blobLength) {
                chunkLength = blob[offset].code
                continue
            }
            if (lastBlob) {
                break
            }
            blob = ""
            blobLength = blob.length
            chunkLength = 20
            offset = -1
            key = 32
            lastBlob = true
        }
        return decoded as Array<String>
    }

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun unscramble(
        key: Int,
        input: CharArray
    ): String {
        for (index in input.indices) {
            val mask = when (index % 7) {
                0 -> 59
                1 -> 125
                2 -> 63
                3 -> 18
                4 -> 116
                5 -> 81
                else -> 110
            }
            input[index] = (input[index].code xor (key xor mask)).toChar()
        }
        return String(input).intern()
    }

    init {
        val field = descriptor as He
        field.a(symbols[6], false)
        field.a(symbols[7], false)
        field.a(symbols[5], false)
        field.a(symbols[4], false)
        field.a(symbols[8], false)
    }
}
