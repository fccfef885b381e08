/*
 * Converts FeedItem to and from a structured format for kotlinx.serialization by hand. When the
 * object is first used, the init block unpacks a table of 23 strings with toChars and decrypt, and
 * those strings name the descriptor and its 19 elements. serialize wraps FeedItem.write in
 * beginStructure and endStructure. deserialize reads elements either in one fixed sequence or by
 * index, records in a bit mask which indices arrived, and passes that mask to the FeedItem
 * constructor. The descriptor's element order, the indices in deserialize and the list from
 * childSerializers must stay in step, because all three use the same positions 0 to 18.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object FeedItemSerializer : GeneratedSerializer<FeedItem> {
    /**
     * Set once in init, after strings is filled, because the element names come from that table.
     */
    override val descriptor: SerialDescriptor

    /**
     * Holds the unpacked names, looked up by position when the descriptor is built; its positions
     * do not follow element order.
     */
    private val strings: Array<String>

    init {
        // Unpacks the length-prefixed string table, first part with key 90, second part with key 80
        val decoded = arrayOfNulls<String>(23)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 6
        // Starts at -1 because each pass of the loop first increments it, so the first chunk
        // begins at position 0.
        var offset = -1
        var key = 90
        var lastPart = false

        // Each pass cuts one chunk of chunkLength characters, decodes it into the next slot of
        // decoded, then reads the character after the chunk as the next chunk's length.
        while (true) {
            offset++
            if (data.isEmpty()) { decoded.fill(""); break }
            // count moves forward across both parts, so chunks from the second part go into the
            // slots after those of the first part.
            decoded[count++] = decrypt(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                // The code of this length character is the size of the next chunk; the offset++ at
                // the top of the loop then steps past it.
                chunkLength = data[offset].code
                continue
            }
            // Reached when a part's data runs out; the second time this happens, both parts are
            // done.
            if (lastPart) {
                break
            }
            // Switches to the second part: offset goes back to -1, the first chunk is 7 characters
            // long and key 80 is used instead of 90.
            lastPart = true
            data = ""
            length = data.length
            chunkLength = 7
            offset = -1
            key = 80
        }

        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
        // The 19 passed here is the element count, and it must match the number of addElement
        // calls below.
        descriptor = PluginGeneratedSerialDescriptor(strings[13], this@FeedItemSerializer, 19).apply {
            // Call order sets the element indices, so this first call is index 0, which
            // deserialize reads as id. The second argument marks whether the element may be left
            // out of the input.
            addElement(strings[1], false)
            addElement(strings[16], false)
            addElement(strings[0], true)
            addElement(strings[19], true)
            addElement(strings[10], true)
            addElement(strings[11], true)
            addElement(strings[22], true)
            addElement(strings[14], true)
            addElement(strings[15], true)
            addElement(strings[3], false)
            addElement(strings[20], false)
            addElement(strings[18], false)
            addElement(strings[4], false)
            addElement(strings[2], true)
            addElement(strings[8], true)
            addElement(strings[9], true)
            addElement(strings[21], false)
            addElement(strings[6], true)
            addElement(strings[12], true)
        }
    }

    override fun serialize(encoder: Encoder, value: FeedItem) {
        val desc = descriptor
        // FeedItem.write runs between beginStructure and endStructure so that all of its fields go
        // into the same structure.
        val output = encoder.beginStructure(desc)
        FeedItem.write(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): FeedItem {
        val desc = descriptor
        // Bit i is set once element i has been read; for example, reading order at index 4 sets 1
        // shl 4, which is 0x10.
        var seen = 0
        var id: String? = null
        var name: String? = null
        var status: ItemStatus? = null
        var description: String? = null
        var order = 0
        var vendor: String? = null
        var type: String? = null
        var icon: String? = null
        var version: String? = null
        var build: String? = null
        var buildInfo: BuildInfo? = null
        var url: String? = null
        var buildVersion: BuildVersion? = null
        var htmlPayload: HtmlPayload? = null
        var platform: ItemPlatform? = null
        var license: ItemLicense? = null
        var fileSetting: ItemFileSetting? = null
        var config: ItemConfig? = null
        var installArguments: InstallArguments? = null
        // order starts at 0 and every other local starts at null, so the constructor receives
        // those values for any element that never arrives.
        val input = decoder.beginStructure(desc)

        // In sequential mode the format returns elements in descriptor order with no index lookup,
        // so all 19 are read in a row.
        if (input.decodeSequentially()) {
            id = input.decodeStringElement(desc, 0)
            name = input.decodeStringElement(desc, 1)
            status = input.decodeNullableSerializableElement(desc, 2, ItemStatusSerializer)
            description = input.decodeStringElement(desc, 3)
            order = input.decodeIntElement(desc, 4)
            vendor = input.decodeStringElement(desc, 5)
            type = input.decodeStringElement(desc, 6)
            icon = input.decodeStringElement(desc, 7)
            version = input.decodeStringElement(desc, 8)
            build = input.decodeStringElement(desc, 9)
            buildInfo = input.decodeSerializableElement(desc, 10, BuildInfoSerializer) as BuildInfo?
            url = input.decodeStringElement(desc, 11)
            buildVersion = input.decodeSerializableElement(desc, 12, BuildVersionSerializer) as BuildVersion?
            htmlPayload = input.decodeNullableSerializableElement(desc, 13, HtmlPayloadSerializer)
            platform = input.decodeNullableSerializableElement(desc, 14, ItemPlatformSerializer)
            license = input.decodeNullableSerializableElement(desc, 15, ItemLicenseSerializer)
            fileSetting = input.decodeSerializableElement(desc, 16, ItemFileSettingSerializer) as ItemFileSetting?
            config = input.decodeNullableSerializableElement(desc, 17, ItemConfigSerializer)
            installArguments = input.decodeNullableSerializableElement(desc, 18, InstallArgumentsSerializer)
            // Int.MAX_VALUE has all of the low 31 bits set, so every element from 0 to 18 counts
            // as present.
            seen = Int.MAX_VALUE
        } else {
            // In indexed mode elements may come in any order, or not at all; -1 means the
            // structure has ended.
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> break@loop

                    0 -> {
                        id = input.decodeStringElement(desc, 0)
                        seen = seen or 0x1
                    }

                    1 -> {
                        name = input.decodeStringElement(desc, 1)
                        seen = seen or 0x2
                    }

                    2 -> {
                        // The current value is passed back in, so when the same index appears
                        // twice the decoder can build on what was read the first time.
                        status = input.decodeNullableSerializableElement(desc, 2, ItemStatusSerializer, status)
                        seen = seen or 0x4
                    }

                    3 -> {
                        description = input.decodeStringElement(desc, 3)
                        seen = seen or 0x8
                    }

                    4 -> {
                        order = input.decodeIntElement(desc, 4)
                        seen = seen or 0x10
                    }

                    5 -> {
                        vendor = input.decodeStringElement(desc, 5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        type = input.decodeStringElement(desc, 6)
                        seen = seen or 0x40
                    }

                    7 -> {
                        icon = input.decodeStringElement(desc, 7)
                        seen = seen or 0x80
                    }

                    8 -> {
                        version = input.decodeStringElement(desc, 8)
                        seen = seen or 0x100
                    }

                    9 -> {
                        build = input.decodeStringElement(desc, 9)
                        seen = seen or 0x200
                    }

                    10 -> {
                        buildInfo = input.decodeSerializableElement(desc, 10, BuildInfoSerializer, buildInfo) as BuildInfo?
                        seen = seen or 0x400
                    }

                    11 -> {
                        url = input.decodeStringElement(desc, 11)
                        seen = seen or 0x800
                    }

                    12 -> {
                        buildVersion = input.decodeSerializableElement(desc, 12, BuildVersionSerializer, buildVersion) as BuildVersion?
                        seen = seen or 0x1000
                    }

                    13 -> {
                        htmlPayload = input.decodeNullableSerializableElement(desc, 13, HtmlPayloadSerializer, htmlPayload)
                        seen = seen or 0x2000
                    }

                    14 -> {
                        platform = input.decodeNullableSerializableElement(desc, 14, ItemPlatformSerializer, platform)
                        seen = seen or 0x4000
                    }

                    15 -> {
                        license = input.decodeNullableSerializableElement(desc, 15, ItemLicenseSerializer, license)
                        seen = seen or 0x8000
                    }

                    16 -> {
                        fileSetting = input.decodeSerializableElement(desc, 16, ItemFileSettingSerializer, fileSetting) as ItemFileSetting?
                        seen = seen or 0x10000
                    }

                    17 -> {
                        config = input.decodeNullableSerializableElement(desc, 17, ItemConfigSerializer, config)
                        seen = seen or 0x20000
                    }

                    18 -> {
                        installArguments = input.decodeNullableSerializableElement(desc, 18, InstallArgumentsSerializer, installArguments)
                        seen = seen or 0x40000
                    }

                    else -> {
                        // An index outside 0 to 18 has no matching element, so decoding stops with
                        // this exception rather than dropping the data.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }

        // endStructure is called only after the whole structure has been consumed, on both the
        // sequential and the indexed path.
        input.endStructure(desc)
        // The mask comes first and a trailing null fills the last parameter, so this call matches
        // a constructor that takes the presence bits along with the field values.
        return FeedItem(
            seen, id, name, status, description, order, vendor, type, icon, version, build,
            buildInfo, url, buildVersion, htmlPayload, platform, license, fileSetting, config, installArguments, null
        )
    }

    /**
     * Position i gives the serializer for element i; the nullable wrappers match the elements that
     * are read with decodeNullableSerializableElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            ItemStatusSerializer.nullable,
            StringSerializer,
            IntSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            BuildInfoSerializer,
            StringSerializer,
            BuildVersionSerializer,
            HtmlPayloadSerializer.nullable,
            ItemPlatformSerializer.nullable,
            ItemLicenseSerializer.nullable,
            ItemFileSettingSerializer,
            ItemConfigSerializer.nullable,
            InstallArgumentsSerializer.nullable
        )
    }

    /**
     * A chunk of exactly one character is XORed with 6 before decrypt runs, so single-character
     * chunks get one more mask than longer ones.
     */
    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 6).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 characters, and index 6 reuses the same value as index 0.
            val mask = when (index % 7) {
                0 -> 6
                1 -> 76
                2 -> 55
                3 -> 45
                4 -> 93
                5 -> 111
                else -> 6
            }
            // The key and mask combine first: with key 90, character 0 is XORed with 90 xor 6 =
            // 92, and character 1 with 90 xor 76 = 22.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal names share one String instance.
        return String(chars).intern()
    }
}
