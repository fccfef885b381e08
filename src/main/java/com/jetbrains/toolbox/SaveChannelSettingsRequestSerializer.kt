/*
 * Serializes a SaveChannelSettingsRequest as three required elements: two strings and a
 * JsonObject. serialize wraps SaveChannelSettingsRequest.write in beginStructure and endStructure.
 * deserialize reads the fields either in sequence or through an index loop, and tracks the
 * elements it saw as bits 0x1, 0x2 and 0x4. It then passes those bits to the constructor along
 * with endpoint, token and settings. The private helpers decode a seven-entry string table from
 * two segments of length-prefixed parts.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object SaveChannelSettingsRequestSerializer : GeneratedSerializer<SaveChannelSettingsRequest>
{
    /**
     * The structure name is taken from slot 6, and the element names from slots 5, 3 and 2, for
     * indices 0, 1 and 2. All three elements are marked required with false.
     */
    override val descriptor: SerialDescriptor = run {
        val strings: Array<String> = Array(7) { "" }
        val serialDesc = PluginGeneratedSerialDescriptor(strings[6], this, 3)
        serialDesc.addElement(strings[5], false)
        serialDesc.addElement(strings[3], false)
        serialDesc.addElement(strings[2], false)
        serialDesc
    }

    override fun serialize(encoder: Encoder, value: SaveChannelSettingsRequest)
    {
        val structEncoder = encoder.beginStructure(descriptor)
        SaveChannelSettingsRequest.write(value, structEncoder, descriptor)
        structEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SaveChannelSettingsRequest
    {
        // If this value is null, the sequential result is not kept, and each loop pass falls
        // through to the higher indices.
        val flowToken = FlowGuard.token()
        val structDecoder = decoder.beginStructure(descriptor)
        var endpoint: String? = null
        var token: String? = null
        var settings: JsonObject? = null
        var encounteredFields = 0
        var decodedSequentially = false

        // A sequential read decodes all three elements in order and sets every mask bit. If
        // flowToken is null, the loop below runs anyway.
        if (structDecoder.decodeSequentially())
        {
            endpoint = structDecoder.decodeStringElement(descriptor, 0)
            token = structDecoder.decodeStringElement(descriptor, 1)
            settings = structDecoder.decodeSerializableElement(descriptor, 2, JsonObjectSerializer)
            encounteredFields = Int.MAX_VALUE
            decodedSequentially = flowToken != null
        }

        if (!decodedSequentially)
        {
            // Without a flow token, decoding falls through to the following elements and then ends the loop
            while (true)
            {
                // Only indices 0..2 are valid. -1 ends decoding, and anything else throws
                // UnknownFieldException.
                val fieldIndex = structDecoder.decodeElementIndex(descriptor)

                if (fieldIndex == -1)
                {
                    break
                }
                if (fieldIndex !in 0..2)
                {
                    throw UnknownFieldException(fieldIndex)
                }
                if (fieldIndex == 0)
                {
                    // A string element takes no previous value, so a repeated key simply
                    // overwrites endpoint.
                    endpoint = structDecoder.decodeStringElement(descriptor, 0)
                    encounteredFields = encounteredFields or 0x1
                    if (flowToken != null)
                    {
                        continue
                    }
                }
                // This branch is entered for index 1, or by falling through from index 0 when
                // there is no token. For example, with a null token, index 0 decodes endpoint,
                // token and settings in one pass, which sets the mask to 0x7 before the loop
                // breaks.
                if (fieldIndex <= 1)
                {
                    token = structDecoder.decodeStringElement(descriptor, 1)
                    encounteredFields = encounteredFields or 0x2
                    if (flowToken != null)
                    {
                        continue
                    }
                }
                // settings is passed as the previous value, so the decoder can merge a repeated
                // JsonObject key into the earlier object.
                settings = structDecoder.decodeSerializableElement(descriptor, 2, JsonObjectSerializer, settings)
                encounteredFields = encounteredFields or 0x4

                // With a token present, the loop runs until -1 arrives. Without one, a single pass
                // ends it.
                if (flowToken == null)
                {
                    break
                }
            }
        }

        structDecoder.endStructure(descriptor)
        // The arguments are the mask, then the three fields in index order, then a trailing null.
        return SaveChannelSettingsRequest(encounteredFields, endpoint, token, settings, null)
    }

    override fun childSerializers(): Array<KSerializer<*>>
    {
        val ktStringSerializer = StringSerializer
        // The serializers follow descriptor order: StringSerializer for indices 0 and 1, then
        // JsonObjectSerializer. None is nullable, because all three elements are required.
        return arrayOf<KSerializer<*>>(ktStringSerializer, ktStringSerializer,
                JsonObjectSerializer)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // Decodes the string table from two encoded segments; every part after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decryptStrings():Array<String>
    {
        val strings = arrayOfNulls<String>(7)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first part of segment one has length 7 and is decoded with key 89.
        var partLength = 7
        var offset = -1
        var key = 89
        var inSecondSegment = false
        while (true)
        {
            offset++
            val part = encoded.substring(offset, offset + partLength)
            // Each part is masked, then XOR-decoded with the current key. count moves forward one
            // slot per part.
            strings[count++] = decodeString(key, toCharArrayMasked(part))
            offset += partLength
            if (offset < length)
            {
                // The character at offset gives the next part's length. The offset++ at the start
                // of the next pass moves past it to the first character of the part.
                partLength = encoded[offset].code
                continue
            }
            // On the first run-out the state switches to segment two. On the second the loop
            // stops.
            if (inSecondSegment)
            {
                break
            }
            encoded = ""
            length = encoded.length
            // Segment two uses a starting part length of 7 and key 52.
            partLength = 7
            offset = -1
            key = 52
            inSecondSegment = true
        }
        // The cast to a non-null array assumes all seven slots were written.
        return strings as Array<String>
    }

    /**
     * When a part has fewer than two characters, its one character is XORed with 0x47. Other parts
     * are left as they are.
     */
    private fun toCharArrayMasked(str:String):CharArray
    {
        val result:CharArray = str.toCharArray()
        if (result.size < 2)
        {
            result[0] = (result[0].code xor 0x47).toChar()
        }
        return result
    }

    /**
     * Each character's key is the table value for its index modulo 7 XORed with pos. For example,
     * index 12 uses the value for 12 % 7 = 5.
     */
    private fun decodeString(pos:Int,str:CharArray):String
    {
        var value:Int

        for (j in str.indices) {
            val char = str[j]
            when (j % 7) {
                0 -> {
                    value = 41
                }
                1 -> {
                    value = 125
                }
                2 -> {
                    value = 70
                }
                3 -> {
                    value = 95
                }
                4 -> {
                    value = 11
                }
                5 -> {
                    value = 11
                }
                else -> {
                    value = 71
                }
            }
            val mixedKey = value xor pos
            str[j] = (char.code xor mixedKey).toChar()
        }
        // The result is interned, so repeated decodes of the same text return one shared String.
        return String(str).intern()
    }
}
