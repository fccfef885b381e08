package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.b.FL
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hf

object ThemeSerializer : GT<Theme> {
    private val symbols: Array<String> = Array(6) { "" }

    override fun serialize(encoder: Gp, value: Theme) {
        encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Gn): Theme {
        return Theme.values()[decoder.d(descriptor)]
    }

    override fun a(): Array<Ft<*>> = arrayOf()

    override fun b(): Array<Ft<*>> = GU.a(this)

    // The string table is packed as chunks, each preceded by its length; a second table follows with its own key.
    @Suppress("UNCHECKED_CAST")
    private fun decodeSymbols(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 5
        var offset = -1
        var key = 48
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
            chunkLength = 4
            offset = -1
            key = 70
            lastBlob = true
        }
        return decoded as Array<String>
    }

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x16).toChar()
        }
        return chars
    }

    private fun unscramble(
        key: Int,
        input: CharArray
    ): String {
        for (index in input.indices) {
            val mask = when (index % 7) {
                0 -> 101
                1 -> 8
                2 -> 106
                3 -> 80
                4 -> 38
                5 -> 5
                else -> 22
            }
            input[index] = (input[index].code xor (key xor mask)).toChar()
        }
        return String(input).intern()
    }

    override val descriptor: FL = Hf(symbols[1], 2) as He

    init {
        (descriptor as He).a(symbols[0], false)
        (descriptor as He).a(symbols[4], false)
    }
}
