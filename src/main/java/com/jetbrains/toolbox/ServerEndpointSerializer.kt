/*
 * Converts ServerEndpoint values to and from a structure of six string elements for
 * kotlinx.serialization. The init block builds the descriptor from entries of the strings table,
 * so that table must be set up first. The order of the addElement calls fixes the element indices
 * 0 to 5 that serialize and deserialize share. serialize hands element writing to
 * ServerEndpoint.write between beginStructure and endStructure. deserialize reads the six strings
 * in one fixed pass or by index, records which ones it saw in a bit mask, and passes that mask to
 * the ServerEndpoint constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ServerEndpointSerializer : GeneratedSerializer<ServerEndpoint> {
    /**
     * Declared above the init block because object properties and init blocks run in source order;
     * if it were moved below, the table would not yet be set when the descriptor is built.
     */
    private val strings: Array<String> = Array(10) { "" }

    override val descriptor: SerialDescriptor

    init {
        descriptor = let {
            // The final argument 6 is the element count and must match the six addElement calls
            // and the six childSerializers. false in each call marks the element as required.
            val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[6], ServerEndpointSerializer, 6)
            generatedDescriptor.addElement(strings[1], false)
            generatedDescriptor.addElement(strings[0], false)
            generatedDescriptor.addElement(strings[8], false)
            generatedDescriptor.addElement(strings[7], false)
            generatedDescriptor.addElement(strings[2], false)
            generatedDescriptor.addElement(strings[4], false)
            generatedDescriptor
        }
    }

    override fun serialize(encoder: Encoder, value: ServerEndpoint) {
        val output = encoder.beginStructure(descriptor)
        ServerEndpoint.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ServerEndpoint {
        var name: String? = null
        var url: String? = null
        var version: String? = null
        var platform: String? = null
        var arch: String? = null
        var checksum: String? = null
        // One bit per element, with bit i set once element i is decoded; for example, reading only
        // elements 0 and 2 gives 1 or 4 = 5.
        var seen0 = 0
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            // All elements come in order, so no index lookup is needed.
            name = input.decodeStringElement(descriptor, 0)
            url = input.decodeStringElement(descriptor, 1)
            version = input.decodeStringElement(descriptor, 2)
            platform = input.decodeStringElement(descriptor, 3)
            arch = input.decodeStringElement(descriptor, 4)
            checksum = input.decodeStringElement(descriptor, 5)
            // Sequential decoding reads every element, so all bits are set at once.
            seen0 = Int.MAX_VALUE
        } else {
            main@ while (true) {
                // decodeElementIndex returns -1 when the structure has no more elements, which
                // ends the loop; any index above 5 throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> break@main

                    0 -> {
                        name = input.decodeStringElement(descriptor, 0)
                        seen0 = seen0 or 1
                    }

                    1 -> {
                        url = input.decodeStringElement(descriptor, 1)
                        seen0 = seen0 or 2
                    }

                    2 -> {
                        version = input.decodeStringElement(descriptor, 2)
                        seen0 = seen0 or 4
                    }

                    3 -> {
                        platform = input.decodeStringElement(descriptor, 3)
                        seen0 = seen0 or 8
                    }

                    4 -> {
                        arch = input.decodeStringElement(descriptor, 4)
                        seen0 = seen0 or 16
                    }

                    5 -> {
                        checksum = input.decodeStringElement(descriptor, 5)
                        seen0 = seen0 or 32
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Elements that were never read stay null and reach the constructor with the mask; the
        // trailing null fills its last parameter.
        return ServerEndpoint(seen0, name, url, version, platform, arch, checksum, null)
    }

    /**
     * Gives one StringSerializer per element in descriptor order. The descriptor takes its element
     * descriptors from this array, so its length and order must follow the addElement calls.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val firstSerializer = StringSerializer
        val secondSerializer = StringSerializer
        val thirdSerializer = StringSerializer
        val fourthSerializer = StringSerializer
        val fifthSerializer = StringSerializer
        val sixthSerializer = StringSerializer
        return arrayOf<KSerializer<*>>(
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
        // Splits each blob into chunks. The first chunk has a fixed length (7, then 6 for the
        // second blob), and every later chunk is preceded by one character whose code is its
        // length. The loop's leading increment steps over that character: after a first chunk at
        // positions 0 to 6, position 7 holds the next length and reading resumes at 8.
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
            // The second pass swaps in the second blob, its first-chunk length and key 61, and
            // restarts position at -1; after that blob the loop ends.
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

    /**
     * A chunk of a single character gets an extra xor with 0x4b before decode applies the shared
     * mask.
     */
    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // Each character is xored with key xor salt, and the salt cycles every seven positions;
        // index 9, for example, uses salt 100, so with key 16 the character is xored with 116.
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
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
