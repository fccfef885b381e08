/*
 * Reads and writes InstallOptions through kotlinx.serialization as a structure of four optional
 * elements: two DirectoryEntry lists and two strings. serialize opens a structure and hands the
 * field writes to InstallOptions.write$Self. deserialize collects the elements that arrive plus a
 * presence bit mask, then passes both to the InstallOptions mask constructor, which fills defaults
 * for anything missing. The descriptor, childSerializers and both directions must keep the same
 * element order 0–3. Element names come from a string table, and the object has its own
 * chunk-unpacking and XOR-decoding helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object InstallOptionsSerializer : GeneratedSerializer<InstallOptions> {
    // names are kept encrypted and decoded once when the serializer is loaded
    private val strings: Array<String> = Array(8) { "" }

    private fun decodeStrings(): Array<String> = arrayOfNulls<String>(8).let { table ->
        val next = unpack("", 7, 40, table, 0)
        unpack("", 0x19, 28, table, next)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Declares four elements in index order, each marked optional (true) so that absent keys are
     * accepted. The names come from table slots 7, 6, 2 and 4, and the serial name from slot 5.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 4).apply {
        this.addElement(strings[7], true)
        this.addElement(strings[6], true)
        this.addElement(strings[2], true)
        this.addElement(strings[4], true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Supplies one serializer per element index in descriptor order: lists at 0 and 1, strings
        // at 2 and 3.
        return arrayOf<KSerializer<*>>(ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer), ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer), StringSerializer, StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: InstallOptions): Unit {
        // beginStructure must come before the element writes and endStructure after them, because
        // write$Self writes into the returned composite encoder.
        val output = encoder.beginStructure(descriptor)
        InstallOptions.`write$Self`(`value`, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        // InstallOptions has no type parameters, so the interface default is kept.
        return super.typeParametersSerializers()
    }

    override fun deserialize(decoder: Decoder): InstallOptions {
        // Bit n of seen records that element n was read, and the constructor uses it to choose
        // between each value and its default.
        var seen: Int = 0
        // Flags are read once here and decide whether each element read stands alone or falls
        // through to the later ones.
        val flags = FeedItem.flags()
        var readElements: Boolean

        var copyDirectories: List<DirectoryEntry>? = null
        var newDirectories: List<DirectoryEntry>? = null
        var additionalVmOptions: String? = null
        var environmentVariable: String? = null

        val input = decoder.beginStructure(descriptor)

        // A sequential decoder delivers all four elements in order without indices. So seen
        // becomes Int.MAX_VALUE, which sets every bit, and the index loop then runs only when
        // flags are non-null.
        if (input.decodeSequentially()) {
            copyDirectories = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer))
            newDirectories = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer))
            additionalVmOptions = input.decodeStringElement(descriptor, 2)
            environmentVariable = input.decodeStringElement(descriptor, 3)
            seen = Int.MAX_VALUE
            readElements = flags != null
        } else {
            readElements = true
        }

        while (readElements) {
            // decodeElementIndex returns -1 once the structure has no more elements, and keys may
            // arrive in any order or repeat.
            val index = input.decodeElementIndex(descriptor)
            when (index) {
                -1 -> {
                    readElements = false
                }
                0, 1, 2, 3 -> {
                    // while flags are set, an element read also reads every later element and ends the loop
                    var element = index
                    if (element == 0) {
                        // Any list already decoded is passed as the previous value, so a repeated
                        // key is decoded against it.
                        copyDirectories = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer), copyDirectories)
                        seen = seen or 1
                        if (flags == null) {
                            // With null flags, each single element read loops back to ask for the
                            // next index.
                            continue
                        }
                        element = 1
                    }
                    if (element == 1) {
                        newDirectories = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer), newDirectories)
                        seen = seen or 2
                        if (flags == null) {
                            continue
                        }
                        element = 2
                    }
                    if (element == 2) {
                        // A repeated string key simply overwrites the earlier value.
                        additionalVmOptions = input.decodeStringElement(descriptor, 2)
                        seen = seen or 4
                        if (flags == null) {
                            continue
                        }
                    }
                    // This line is reached for index 3, or by falling through from a lower index
                    // when flags are non-null; in the fall-through case, reading ends here.
                    environmentVariable = input.decodeStringElement(descriptor, 3)
                    seen = seen or 8
                    if (flags != null) {
                        readElements = false
                    }
                }
                else -> {
                    // Any index outside 0–3 stops decoding with UnknownFieldException.
                    throw UnknownFieldException(index)
                }
            }
        }

        // endStructure runs only after the loop ends, pairing with beginStructure.
        input.endStructure(descriptor)

        // Example: input holding only index 2 gives seen = 4, so additionalVmOptions is taken and
        // the rest default. The constructor applies its own flags check on top of this.
        return InstallOptions(seen, copyDirectories, newDirectories, additionalVmOptions, environmentVariable, null)
    }

    // splits a blob of length-prefixed chunks and decodes each chunk into the table
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var offset = 0
        var length = firstLength
        while (true) {
            // The first chunk's length is firstLength. Each later chunk's length is the character
            // just before it, and the returned index is one past the last slot filled.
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
            // A single-character chunk gets an extra XOR with 0x2b before the positional mask.
            chars[0] = (chars[0].code xor 0x2b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Each character is XORed with key xor a mask that repeats every 7 positions, so index
            // 9 reuses the mask of index 2.
            val mask = when (i % 7) {
                0 -> 38
                1 -> 12
                2 -> 92
                3 -> 28
                4 -> 15
                5 -> 124
                else -> 43
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern() lets equal decoded strings share one instance.
        return String(chars).intern()
    }
}
