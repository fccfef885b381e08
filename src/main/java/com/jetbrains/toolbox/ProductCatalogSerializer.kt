/*
 * Serializes ProductCatalog as a six-element structure: an UpdateSettings value, three Channel
 * lists, a State list and a Component list. serialize hands the element writing to
 * ProductCatalog.write. deserialize reads the elements into locals, records each one in a bit mask
 * and passes them all to the constructor. Although descriptor appears below the methods, it is
 * initialized after strings because it comes later among the properties, and it takes its names
 * from that list.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox


import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.Component
import com.jetbrains.toolbox.model.ConnectionInfo
import com.jetbrains.toolbox.model.State
import com.jetbrains.toolbox.model.ChannelSerializer
import com.jetbrains.toolbox.model.ComponentSerializer
import com.jetbrains.toolbox.model.StateSerializer
import com.jetbrains.toolbox.model.UpdateSettingsSerializer
import com.jetbrains.toolbox.model.UpdateSettings

internal object ProductCatalogSerializer : GeneratedSerializer<ProductCatalog> {

    /**
     * Holds ten names. The descriptor uses index 7 for the serial name and indices 8, 3, 1, 4, 0
     * and 9 for elements 0 through 5.
     */
    private val strings = List(10) { "" }

    /**
     * The order must match element indices 0 to 5 in the descriptor and in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        UpdateSettingsSerializer,
        ArrayListSerializer(ChannelSerializer),
        ArrayListSerializer(ChannelSerializer),
        ArrayListSerializer(ChannelSerializer),
        ArrayListSerializer(StateSerializer),
        ArrayListSerializer(ComponentSerializer)

    )

    override fun serialize(encoder: Encoder, obj: ProductCatalog) {
        val descriptor = descriptor
        val compositeOutput = encoder.beginStructure(descriptor)
        ProductCatalog.write(obj, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ProductCatalog {
        val marker = AppInfo.marker()
        // Bits 1, 2, 4, 8, 16 and 32 mark elements 0 to 5. A sequential read sets every bit at
        // once with Int.MAX_VALUE.
        var bitMask0 = 0
        var settings: UpdateSettings? = null
        var channels: List<Channel>? = null
        var previewChannels: List<Channel>? = null
        var stableChannels: List<Channel>? = null
        var tools: List<State>? = null
        var components: List<Component>? = null
        decoder.beginStructure(descriptor).run {
            // decoded becomes true only after a sequential read with a non-null marker, which is
            // the one case that skips the index loop.
            var decoded = false
            if (decodeSequentially()) {
                bitMask0 = Int.MAX_VALUE
                settings = decodeSerializableElement(descriptor, 0, UpdateSettingsSerializer)
                channels = decodeSerializableElement(descriptor, 1, ArrayListSerializer(ChannelSerializer))
                previewChannels = decodeSerializableElement(descriptor, 2, ArrayListSerializer(ChannelSerializer))
                stableChannels = decodeSerializableElement(descriptor, 3, ArrayListSerializer(ChannelSerializer))
                tools = decodeSerializableElement(descriptor, 4, ArrayListSerializer(StateSerializer))
                components = decodeSerializableElement(descriptor, 5, ArrayListSerializer(ComponentSerializer))
                decoded = marker != null
            }
            // with a null marker each element read falls through to the following ones
            if (!decoded) loop@ while (true) {
                val index = decodeElementIndex(descriptor)
                if (index == -1) break@loop
                // Indices outside 0..5 raise UnknownFieldException before any element is read.
                if (index !in 0..5) throw UnknownFieldException(index)
                // The chain of tests lets an index enter at its own element and, with a null
                // marker, run on through every later one. For example, index 3 reads
                // stableChannels, tools and components, ORs in 8, 16 and 32, and then breaks.
                if (index == 0) {
                    bitMask0 = bitMask0 or 1
                    // The earlier value is passed as the previous value, so a repeated element is
                    // decoded with the prior value given to its serializer.
                    settings = decodeSerializableElement(descriptor, 0, UpdateSettingsSerializer, settings)
                    // With a non-null marker, each element is read on its own before the next
                    // index is requested.
                    if (marker != null) continue@loop
                }
                if (index <= 1) {
                    bitMask0 = bitMask0 or 2
                    channels = decodeSerializableElement(descriptor, 1, ArrayListSerializer(ChannelSerializer), channels)
                    if (marker != null) continue@loop
                }
                if (index <= 2) {
                    bitMask0 = bitMask0 or 4
                    previewChannels = decodeSerializableElement(descriptor, 2, ArrayListSerializer(ChannelSerializer), previewChannels)
                    if (marker != null) continue@loop
                }
                if (index <= 3) {
                    bitMask0 = bitMask0 or 8
                    stableChannels = decodeSerializableElement(descriptor, 3, ArrayListSerializer(ChannelSerializer), stableChannels)
                    if (marker != null) continue@loop
                }
                if (index <= 4) {
                    bitMask0 = bitMask0 or 16
                    tools = decodeSerializableElement(descriptor, 4, ArrayListSerializer(StateSerializer), tools)
                    if (marker != null) continue@loop
                }
                bitMask0 = bitMask0 or 32
                components = decodeSerializableElement(descriptor, 5, ArrayListSerializer(ComponentSerializer), components)
                // With a null marker the loop ends after components instead of waiting for -1.
                if (marker == null) break@loop
            }
            endStructure(descriptor)
        }
        // Elements never seen stay null, and the mask passed first records which ones arrived.
        return ProductCatalog(bitMask0, settings, channels, previewChannels, stableChannels, tools, components, null)
    }

    /**
     * The element count 6 must equal the six addElement calls and the six entries in
     * childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[7], this, 6).also {
        it.addElement(strings[8], false)
        it.addElement(strings[3], false)
        it.addElement(strings[1], false)
        it.addElement(strings[4], false)
        it.addElement(strings[0], false)
        it.addElement(strings[9], false)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    private fun decodeStrings(): List<String> {
        // The segments append in order, so the parts of the first segment (first length 6, key
        // 120) come before those of the second (first length 15, key 48).
        val result = ArrayList<String>()
        // each segment is decoded with its own key
        decodeSegment("", 6, 120, result)
        // The second segment continues appending to the same list, so its parts follow on from the
        // first segment's.
        decodeSegment("", 15, 48, result)
        return result
    }

    // a segment holds length-prefixed parts; the first length is given by the caller
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var partLength = firstLength
        var index = -1
        while (true) {
            // Moves past the length character before each part; on the first pass it moves index
            // from -1 to 0.
            index++
            out += unmask(key, toMaskedChars(data.substring(index, index + partLength)))
            index += partLength
            // Stops once the position reaches the end. Otherwise the character there gives the
            // next part's length by its code.
            if (index >= data.length) break
            partLength = data[index].code
        }
    }

    /**
     * Only a one-character part is xored with 0x3a first.
     */
    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3a).toChar()
        }
        return chars
    }

    /**
     * For example, i = 12 gives 12 % 7 = 5 and mask 28, so the character is xored with key xor 28.
     */
    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 31
                1 -> 102
                2 -> 83
                3 -> 49
                4 -> 82
                5 -> 28
                else -> 58
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern() makes equal names share the pooled String instance.
        return String(chars).intern()
    }
}
