package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He
import c.b.d.Hv
// here Settings is the six-field event the registry pairs with this serializer, not the two-object one
import com.jetbrains.toolbox.ServerEndpoint as Settings

object SettingsSerializer : GT<Settings> {
    private val strings: Array<String> = Array(10) { "" }

    override val descriptor: FL

    init {
        descriptor = let {
            val generatedDescriptor = He(strings[6], SettingsSerializer, 6)
            generatedDescriptor.a(strings[1], false)
            generatedDescriptor.a(strings[0], false)
            generatedDescriptor.a(strings[8], false)
            generatedDescriptor.a(strings[7], false)
            generatedDescriptor.a(strings[2], false)
            generatedDescriptor.a(strings[4], false)
            generatedDescriptor
        }
    }

    override fun serialize(encoder: Gp, value: Settings) {
        val output = encoder.b(descriptor)
        Settings.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): Settings {
        var element0: String? = null
        var element1: String? = null
        var element2: String? = null
        var element3: String? = null
        var element4: String? = null
        var element5: String? = null
        var seen0 = 0
        val input = decoder.e(descriptor)
        if (input.b()) {
            // All elements come in order, so no index lookup is needed.
            element0 = input.i(descriptor, 0)
            element1 = input.i(descriptor, 1)
            element2 = input.i(descriptor, 2)
            element3 = input.i(descriptor, 3)
            element4 = input.i(descriptor, 4)
            element5 = input.i(descriptor, 5)
            seen0 = Int.MAX_VALUE
        } else {
            main@ while (true) {
                when (val index = input.b(descriptor)) {
                    -1 -> break@main

                    0 -> {
                        element0 = input.i(descriptor, 0)
                        seen0 = seen0 or 1
                    }

                    1 -> {
                        element1 = input.i(descriptor, 1)
                        seen0 = seen0 or 2
                    }

                    2 -> {
                        element2 = input.i(descriptor, 2)
                        seen0 = seen0 or 4
                    }

                    3 -> {
                        element3 = input.i(descriptor, 3)
                        seen0 = seen0 or 8
                    }

                    4 -> {
                        element4 = input.i(descriptor, 4)
                        seen0 = seen0 or 16
                    }

                    5 -> {
                        element5 = input.i(descriptor, 5)
                        seen0 = seen0 or 32
                    }

                    else -> throw bn(index)
                }
            }
        }
        input.a(descriptor)
        return Settings(seen0, element0, element1, element2, element3, element4, element5, null)
    }

    override fun a(): Array<Ft<*>> {
        val firstSerializer = Hv.b
        val secondSerializer = Hv.b
        val thirdSerializer = Hv.b
        val fourthSerializer = Hv.b
        val fifthSerializer = Hv.b
        val sixthSerializer = Hv.b
        return arrayOf<Ft<*>>(
            firstSerializer,
            secondSerializer,
            thirdSerializer,
            fourthSerializer,
            fifthSerializer,
            sixthSerializer
        )
    }

    // Decodes the string table from two length-prefixed blobs, each with its own key.
    private fun decodeStrings(): Array<String> {
        val table = Array(10) { "" }
        var count = 0
        var blob = ""
        var chunkLength = 7
        var key = 16
        var secondBlob = false
        var position = -1
        while (true) {
            position++
            table[count++] = decode(key, mask(blob.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < blob.length) {
                chunkLength = blob[position].code
                continue
            }
            if (secondBlob) {
                break
            }
            blob = ""
            chunkLength = 6
            key = 61
            secondBlob = true
            position = -1
        }
        return table
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 4
                1 -> 24
                2 -> 100
                3 -> 24
                4 -> 89
                5 -> 99
                else -> 75
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
