/*
 * Converts InstallArguments to and from a three-element kotlinx.serialization structure. serialize
 * opens the structure, lets InstallArguments.write emit the elements and closes it. deserialize
 * reads the three string lists either in one sequential pass or key by key, sets a bit in a mask
 * for each list it reads, and passes the mask to InstallArguments' internal constructor, which
 * rejects any unset field. The element order 0, 1, 2 is shared by descriptor, childSerializers,
 * write and deserialize, so changing it in one place requires changing all four.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object InstallArgumentsSerializer : GeneratedSerializer<InstallArguments> {
    // Decodes the string table from two length-prefixed, XOR-masked sources.
    private val strings: Array<String> = Array(7) { "" }

    private fun decodeStrings(): Array<String> = Array<String>(7) { "" }.let {
        var decryptStringIndex = 0
        var decryptStringSource = ""
        var decryptStringSourceLength = decryptStringSource.length
        var decryptChunkLength = 5
        var decryptChunkIndex = -1

        outer@ while (true) {
            var decryptSeed = 47
            decryptChunkIndex++
            var decryptChunk = decryptStringSource.substring(decryptChunkIndex, decryptChunkIndex + decryptChunkLength)
            var decryptState = -1

            while (true) {
                val decryptCharArray = decryptChars(decryptChunk)
                val decryptResult = decryptString(decryptSeed, decryptCharArray)

                when (decryptState) {
                    0 -> {
                        it[decryptStringIndex++] = decryptResult
                        decryptChunkIndex += decryptChunkLength

                        if (decryptChunkIndex < decryptStringSourceLength) {
                            decryptChunkLength = decryptStringSource[decryptChunkIndex].code
                        } else {
                            break@outer
                        }
                    }

                    else -> {
                        it[decryptStringIndex++] = decryptResult
                        decryptChunkIndex += decryptChunkLength

                        if (decryptChunkIndex < decryptStringSourceLength) {
                            decryptChunkLength = decryptStringSource[decryptChunkIndex].code
                            continue@outer
                        }

                        decryptStringSource = ""
                        decryptStringSourceLength = decryptStringSource.length
                        decryptChunkLength = 7
                        decryptChunkIndex = -1
                    }
                }

                decryptSeed = 105
                decryptChunkIndex++
                decryptChunk = decryptStringSource.substring(decryptChunkIndex, decryptChunkIndex + decryptChunkLength)
                decryptState = 0
            }
        }

        it
    }

    /**
     * Declares three elements, each with isOptional false, so formats treat every list as
     * required; element names come from table entries 2, 4 and 1, in index order.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3).apply {
        addElement(strings[2], false)
        addElement(strings[4], false)
        addElement(strings[1], false)
    }

    /**
     * Returns one list-of-string serializer per element, in the same index order as the
     * descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        ListSerializer(String.serializer()),
        ListSerializer(String.serializer()),
        ListSerializer(String.serializer()),
    )

    /**
     * endStructure must come after write so that the format can close the object only once all
     * three elements have been emitted.
     */
    override fun serialize(encoder: Encoder, value: InstallArguments) {
        val compositeOutput = encoder.beginStructure(descriptor)
        // Passes this object's own descriptor, so the indices write uses refer to the elements
        // declared above.
        InstallArguments.write(value, compositeOutput, InstallArgumentsSerializer.descriptor)
        compositeOutput.endStructure(descriptor)
    }

    /**
     * Each bit of bitMask0 marks a field that has been read: 1 for the first list, 2 for the
     * second and 4 for the third.
     */
    override fun deserialize(decoder: Decoder): InstallArguments {
        // Control flag: when non-null, a decoded field falls through to decoding the fields after it.
        val seed = FeedItem.flags()
        var bitMask0 = 0

        // The lists stay null until read, and the constructor dereferences one only when its bit
        // is set.
        var firstInstallArguments: List<String>? = null
        var subsequentInstallArguments: List<String>? = null
        var uninstallArguments: List<String>? = null
        val compositeDecoder = decoder.beginStructure(descriptor)
        // True only when the format promises all elements in index order without keys, which lets
        // the three reads below skip decodeElementIndex.
        val sequential = compositeDecoder.decodeSequentially()

        if (sequential) {
            firstInstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()))
            subsequentInstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 1, ListSerializer(String.serializer()))
            uninstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 2, ListSerializer(String.serializer()))
            // Int.MAX_VALUE has every low bit set, so bits 1, 2 and 4 all count as read after the
            // sequential pass.
            bitMask0 = Int.MAX_VALUE
        }

        if (!sequential || seed != null) {
            while (true) {
                // Returns the index of the next key, or -1 at the end of the structure.
                val decodeIndex = compositeDecoder.decodeElementIndex(descriptor)

                when (decodeIndex) {
                    0 -> {
                        // The current value is passed as previousValue, so if the same key appears
                        // twice the list serializer can merge into the earlier list.
                        firstInstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 0, ListSerializer(String.serializer()), firstInstallArguments)
                        // With seed null, each case sets only its own bit and the loop keeps
                        // reading; for example, keys arriving as 2, 0, 1 raise the mask to 4, then
                        // 5, then 7.
                        bitMask0 = bitMask0 or 1
                        if (seed != null) {
                            subsequentInstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 1, ListSerializer(String.serializer()), subsequentInstallArguments)
                            bitMask0 = bitMask0 or 2
                            if (seed != null) {
                                uninstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 2, ListSerializer(String.serializer()), uninstallArguments)
                                bitMask0 = bitMask0 or 4
                                if (seed != null) break
                            }
                        }
                    }

                    // With seed non-null, index 1 also reads element 2 and then leaves the loop
                    // with bits 2 and 4 set, a mask of 6.
                    1 -> {
                        subsequentInstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 1, ListSerializer(String.serializer()), subsequentInstallArguments)
                        bitMask0 = bitMask0 or 2
                        if (seed != null) {
                            uninstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 2, ListSerializer(String.serializer()), uninstallArguments)
                            bitMask0 = bitMask0 or 4
                            if (seed != null) break
                        }
                    }

                    2 -> {
                        uninstallArguments = compositeDecoder.decodeSerializableElement(descriptor, 2, ListSerializer(String.serializer()), uninstallArguments)
                        bitMask0 = bitMask0 or 4
                        if (seed != null) break
                    }

                    -1 -> break
                    else -> throw UnknownFieldException(decodeIndex)
                }
            }
        }

        compositeDecoder.endStructure(descriptor)
        // A clear bit among 1, 2 and 4 makes the constructor throw MissingFieldException; for
        // example, a mask of 5 reports the second list as missing.
        return InstallArguments(bitMask0, firstInstallArguments, subsequentInstallArguments, uninstallArguments)
    }

    private fun decryptChars(src: String) = src.toCharArray().also { if (it.size < 2) it[0] = it[0].code.xor(0x7c).toChar() }
    private fun decryptString(seed: Int, chars: CharArray): String {
        var decryptCharIndex = 0

        while (decryptCharIndex < chars.size) {
            val decryptCharSeed = when (decryptCharIndex % 7) {
                0 -> 104
                1 -> 95
                2 -> 19
                3 -> 117
                4 -> 9
                5 -> 82
                else -> 124
            }

            chars[decryptCharIndex] = chars[decryptCharIndex].code.xor(decryptCharSeed.xor(seed)).toChar()
            decryptCharIndex++
        }

        return String(chars).intern()
    }
}
