/*
 * Serializes a ValueWrapper as a structure with a single required element that is handled by
 * PluginHandler, and decodes it back. serialize wraps ValueWrapper.write in beginStructure and
 * endStructure. deserialize decodes element 0 either sequentially or through an index loop, casts
 * it to PluginPage? and passes it to the ValueWrapper constructor with a seen-mask. The private
 * helpers decode a five-entry string table from length-prefixed parts.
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

object ValueWrapperSerializer : GeneratedSerializer<ValueWrapper>
{
    /**
     * The structure name comes from slot 1, and the single element's name comes from slot 4. The
     * flag false makes the element required.
     */
    override val descriptor: SerialDescriptor = run {
        val strings: Array<String> = Array(5) { "" }
        val serialDesc = PluginGeneratedSerialDescriptor(strings[1], this, 1)
        serialDesc.addElement(strings[4], false)
        serialDesc
    }

    override fun serialize(encoder: Encoder, value: ValueWrapper)
    {
        val structEncoder = encoder.beginStructure(descriptor)
        ValueWrapper.write(value, structEncoder, descriptor)
        structEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ValueWrapper
    {
        // Whether this token is null decides two things: whether a sequential read is kept, and
        // whether the loop stops after one element.
        val flowToken = FlowGuard.token()
        val structDecoder = decoder.beginStructure(descriptor)
        var payload: PluginPage? = null
        var encounteredFields = 0
        var decodedSequentially = false
        if (structDecoder.decodeSequentially()) {
            // The cast to PluginPage? throws ClassCastException if PluginHandler returns a value
            // of any other type.
            payload = structDecoder.decodeSerializableElement(descriptor, 0, PluginHandler) as PluginPage?
            encounteredFields = Int.MAX_VALUE
            // A sequential read sets every mask bit. With a null token, the index loop below still
            // runs.
            decodedSequentially = flowToken != null
        }
        if (!decodedSequentially) {
            // Without a flow token, the loop ends after the first decoded element
            while (true)
            {
                val element = structDecoder.decodeElementIndex(descriptor)
                // -1 ends decoding and 0 decodes the payload. Any other index throws
                // UnknownFieldException.
                when (element) {
                    -1 -> {
                        break
                    }
                    0 -> {
                        // payload is passed as the previous value, so a repeated key can be merged
                        // into the earlier payload before the cast is applied.
                        payload = structDecoder.decodeSerializableElement(descriptor, 0, PluginHandler, payload) as PluginPage?
                        encounteredFields = encounteredFields or 1
                        if (flowToken == null)
                        {
                            // Without a token, decoding stops after the first element. With one,
                            // it keeps going until -1 arrives.
                            break
                        }
                    }
                    else -> {
                        throw UnknownFieldException(element)
                    }
                }
            }
        }
        structDecoder.endStructure(descriptor)
        // The mask is 1 when element 0 was seen. It comes first, followed by payload and a
        // trailing null.
        return ValueWrapper(encounteredFields, payload, null)
    }

    override fun childSerializers(): Array<KSerializer<*>>
    {
        val pluginPageSerial = PluginHandler
        // PluginHandler is the only child serializer, and it matches element 0 in the descriptor.
        return arrayOf<KSerializer<*>>(pluginPageSerial)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>>
    {
        return super.typeParametersSerializers()
    }

    // Decodes the string table from two encoded segments; every part after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decryptStrings():Array<String>
    {
        val strings = arrayOfNulls<String>(5)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first part of segment one has length 5 and key 116.
        var partLength = 5
        var offset = -1
        var key = 116
        var inSecondSegment = false
        while (true)
        {
            offset++
            val part = encoded.substring(offset, offset + partLength)
            // Each part is masked, then XOR-decoded with the current segment key, and stored in
            // the next slot.
            strings[count++] = decodeString(key, toCharArrayMasked(part))
            offset += partLength
            if (offset < length)
            {
                // This character is the length of the next part. offset++ then steps past it to
                // the start of that part.
                partLength = encoded[offset].code
                continue
            }
            // Running out of segment one switches to segment two. Running out of segment two ends
            // the loop.
            if (inSecondSegment)
            {
                break
            }
            encoded = ""
            length = encoded.length
            // Segment two starts with a part length of 7 and key 97.
            partLength = 7
            offset = -1
            key = 97
            inSecondSegment = true
        }
        // The unchecked cast assumes that all five slots were filled.
        return strings as Array<String>
    }

    /**
     * A part shorter than two characters has its single character XORed with 0x5f. Longer parts
     * pass through unchanged.
     */
    private fun toCharArrayMasked(str:String):CharArray
    {
        val result:CharArray = str.toCharArray()
        if (result.size < 2)
        {
            result[0] = (result[0].code xor 0x5f).toChar()
        }
        return result
    }

    /**
     * Each character is XORed with the table value for its index modulo 7, after that value has
     * been XORed with pos. For example, index 6 uses the else branch.
     */
    private fun decodeString(pos:Int,str:CharArray):String
    {
        var value:Int

        for (j in str.indices) {
            val char = str[j]
            when (j % 7) {
                0 -> {
                    value = 24
                }
                1 -> {
                    value = 92
                }
                2 -> {
                    value = 14
                }
                3 -> {
                    value = 46
                }
                4 -> {
                    value = 44
                }
                5 -> {
                    value = 103
                }
                else -> {
                    value = 95
                }
            }
            val mixedKey = value xor pos
            str[j] = (char.code xor mixedKey).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(str).intern()
    }
}
