/*
 * Holds install settings that are serialized as four optional keys: two lists of directory entries
 * and two strings, each defaulting to empty. Decoding goes through InstallOptionsSerializer, which
 * gathers the elements it finds plus a presence bit mask and passes them to the secondary
 * constructor. Encoding goes through write$Self, which leaves out values still at their default.
 * Callers read paths through the two path getters, whose output depends on FeedItem.flags(). The
 * companion holds the label table used by toString, plus helpers that unpack XOR-masked chunks
 * into such a table.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz
import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer

/**
 * The serial name on each property fixes its key, and the defaults make every key optional on
 * input.
 */
@FA
data class InstallOptions(
    @Fz("temporary_copy_directories")
    private val copyDirectories: List<DirectoryEntry> = emptyList(),

    @Fz("temporary_new_directories")
    private val newDirectories: List<DirectoryEntry> = emptyList(),

    @Fz("additional_vmoptions_content")
    private val additionalVmOptions: String = "",

    @Fz("vmoptions_environment_variable")
    private val environmentVariable: String = ""
) {
    /**
     * Bits 1, 2, 4 and 8 of seen1 mark copyDirectories, newDirectories, additionalVmOptions and
     * environmentVariable as read. For seen1 = 5 with FeedItem.flags() null, copyDirectories and
     * additionalVmOptions come from the arguments and the other two fall back to empty. When
     * flags() is non-null, every field takes its default. A set bit with a null argument fails the
     * !! with NullPointerException.
     */
    constructor(
        seen1: Int,
        copyDirectories: List<DirectoryEntry>?,
        newDirectories: List<DirectoryEntry>?,
        additionalVmOptions: String?,
        environmentVariable: String?,
        serializationConstructorMarker: Ht?
    ) : this(
        if ((seen1 and 1) != 0 && FeedItem.flags() == null) copyDirectories!! else emptyList(),
        if ((seen1 and 2) != 0 && FeedItem.flags() == null) newDirectories!! else emptyList(),
        if ((seen1 and 4) != 0 && FeedItem.flags() == null) additionalVmOptions!! else "",
        if ((seen1 and 8) != 0 && FeedItem.flags() == null) environmentVariable!! else ""
    )

    /**
     * Maps each copy entry to its path in input order, and an empty list gives an empty result.
     * Flags are read once before the loop. When they are non-null the loop stops after the first
     * entry, so at most one path is returned.
     */
    fun getCopyDirectoryPaths(): List<String> {
        val flags = FeedItem.flags()
        val paths = ArrayList<String>(copyDirectories.size)
        for (entry in copyDirectories) {
            paths.add(entry.getPath())
            if (flags != null) {
                break
            }
        }
        return paths
    }

    /**
     * Works like getCopyDirectoryPaths over newDirectories, with the same one-entry cutoff when
     * flags are non-null.
     */
    fun getNewDirectoryPaths(): List<String> {
        val flags = FeedItem.flags()
        val paths = ArrayList<String>(newDirectories.size)
        for (entry in newDirectories) {
            paths.add(entry.getPath())
            if (flags != null) {
                break
            }
        }
        return paths
    }

    fun getAdditionalVmOptions(): String {
        return additionalVmOptions
    }

    fun getEnvironmentVariable(): String {
        return environmentVariable
    }

    /**
     * Interleaves labels from the strings table with the four property values, and the lists print
     * through their own toString.
     */
    override fun toString(): String {
        return StringBuilder().append(strings[0]).append(copyDirectories).append(strings[10]).append(newDirectories)
            .append(strings[3]).append(additionalVmOptions).append(strings[5]).append(environmentVariable)
            .append("").toString()
    }

    companion object {
        // names are kept encrypted and decoded once when the class is loaded
        private val strings: Array<String> = Array(11) { "" }

        /**
         * Fills an 11-slot table in two runs. The first unpack returns the next free index and the
         * second call starts there, so both runs share one table without overlapping.
         */
        private fun decodeStrings(): Array<String> = arrayOfNulls<String>(11).let { table ->
            val next = unpack("", '"'.code, 75, table, 0)
            unpack("", 0x13, 48, table, next)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        @JvmStatic
        fun `write$Self`(self: InstallOptions, output: CompositeEncoder, serialDesc: SerialDescriptor): Unit {
            // Each property is written only when it differs from its default or the encoder asks
            // for defaults. A list with no entries equals emptyList(), so it is skipped unless
            // defaults are requested. Indices 0–3 must match the element order in
            // InstallOptionsSerializer.descriptor.
            if (self.copyDirectories != emptyList<DirectoryEntry>() || output.shouldEncodeElementDefault(serialDesc, 0)) {
                output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer), self.copyDirectories)
            }

            if (self.newDirectories != emptyList<DirectoryEntry>() || output.shouldEncodeElementDefault(serialDesc, 1)) {
                output.encodeSerializableElement(serialDesc, 1, ArrayListSerializer<DirectoryEntry>(DirectoryEntrySerializer), self.newDirectories)
            }

            // The strings follow the same rule, with "" as their default.
            if (self.additionalVmOptions != "" || output.shouldEncodeElementDefault(serialDesc, 2)) {
                output.encodeStringElement(serialDesc, 2, self.additionalVmOptions)
            }

            if (self.environmentVariable != "" || output.shouldEncodeElementDefault(serialDesc, 3)) {
                output.encodeStringElement(serialDesc, 3, self.environmentVariable)
            }
        }

        // splits a blob of length-prefixed chunks and decodes each chunk into the table
        private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                // The first chunk's length comes from firstLength. After each chunk, the next
                // character gives the following chunk's length and is skipped, until the offset
                // reaches the blob's end. The return value is one past the last slot written.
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
                // A single-character chunk gets one extra XOR with 0x11 before the positional mask
                // is applied.
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 characters, so index 8 uses the same mask as index 1 (8
                // % 7 = 1). Each character is XORed with key xor that mask.
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 36
                    2 -> 74
                    3 -> 42
                    4 -> 25
                    5 -> 10
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
