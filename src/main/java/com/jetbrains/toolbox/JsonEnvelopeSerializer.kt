/*
 * Serializes a JsonEnvelope as a three-element structure and rebuilds one from a decoder.
 * serialize wraps JsonEnvelope.write in beginStructure and endStructure. deserialize reads the
 * elements at indices 0, 1 and 2 into local variables and records which ones arrived in a bit
 * mask, then passes that mask to the JsonEnvelope constructor. Whether FlowGuard.token() returns
 * null changes how many elements one loop pass decodes. The private helpers build a seven-entry
 * string table by XOR-decoding length-prefixed parts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object JsonEnvelopeSerializer : GeneratedSerializer<JsonEnvelope>
{
    /**
     * The three elements are added in index order 0, 1, 2, and deserialize and childSerializers
     * rely on that same order. The flag true marks each element as optional, so input may leave
     * one out, and its variable then stays null.
     */
    override val descriptor: SerialDescriptor = run {
        val strings: Array<String> = Array(7) { "" }
        // The third argument, 3, is the element count. The structure name comes from table slot 0,
        // and the element names come from slots 1, 6 and 2, in that order.
        val serialDesc = PluginGeneratedSerialDescriptor(strings[0], this, 3)
        serialDesc.addElement(strings[1], true)
        serialDesc.addElement(strings[6], true)
        serialDesc.addElement(strings[2], true)
        serialDesc
    }

    override fun serialize(encoder: Encoder, value: JsonEnvelope)
    {
        // JsonEnvelope.write has to run between beginStructure and endStructure so that every
        // field it emits goes into the same structure.
        val structEncoder = encoder.beginStructure(descriptor)
        JsonEnvelope.write(value, structEncoder, descriptor)
        structEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): JsonEnvelope
    {
        // The token is read before the structure opens. Whether it is null decides two things:
        // whether a sequential read is kept, and whether a loop pass decodes one element or falls
        // through.
        val flowToken = FlowGuard.token()
        val structDecoder = decoder.beginStructure(descriptor)
        var requestData: JsonObject? = null
        var context: String? = null
        var payload: JsonElement? = null
        var encounteredFields = 0
        var decodedSequentially = false
        // decodeSequentially returns true only when the format promises every element in index
        // order. Even then, a null token leaves decodedSequentially false, so the index loop below
        // still runs.
        if (structDecoder.decodeSequentially())
        {
            requestData = structDecoder.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer)
            context = structDecoder.decodeNullableSerializableElement(descriptor, 1, StringSerializer)
            payload = structDecoder.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer)
            // Int.MAX_VALUE sets every bit, so the constructor treats all three fields as present.
            encounteredFields = Int.MAX_VALUE
            decodedSequentially = flowToken != null
        }
        if (!decodedSequentially)
        {
            // Without a flow token, decoding falls through to the following elements and then ends the loop
            while (true)
            {
                // An index of -1 marks the end of the structure.
                val element = structDecoder.decodeElementIndex(descriptor)
                if (element == -1)
                {
                    break
                }
                // The descriptor has no index outside 0..2, so the unexpected index is reported
                // through UnknownFieldException.
                if (element !in 0..2)
                {
                    throw UnknownFieldException(element)
                }
                if (element == 0)
                {
                    // Passing requestData as the previous value lets the decoder merge a repeated
                    // key into the earlier value. Bit 1 records element 0.
                    requestData = structDecoder.decodeNullableSerializableElement(descriptor, 0, JsonObjectSerializer, requestData)
                    encounteredFields = encounteredFields or 1
                    if (flowToken != null)
                    {
                        continue
                    }
                }
                // This branch runs for index 1, and also when index 0 arrives with a null token.
                // For example, with a null token, index 1 decodes context and then payload, which
                // sets the mask to 2 or 4 = 6, and the loop ends.
                if (element <= 1)
                {
                    context = structDecoder.decodeNullableSerializableElement(descriptor, 1, StringSerializer, context)
                    encounteredFields = encounteredFields or 2
                    if (flowToken != null)
                    {
                        continue
                    }
                }
                // This line is reached for index 2, or by falling through from a lower index. Bit
                // 4 records element 2.
                payload = structDecoder.decodeNullableSerializableElement(descriptor, 2, JsonElementSerializer, payload)
                encounteredFields = encounteredFields or 4
                // With a token, the loop keeps asking for indices until -1 arrives. Without one, a
                // single pass ends the loop.
                if (flowToken == null)
                {
                    break
                }
            }
        }
        structDecoder.endStructure(descriptor)
        // The mask comes first, then the three values in descriptor order, then a trailing null.
        return JsonEnvelope(encounteredFields, requestData, context, payload, null)
    }

    override fun childSerializers(): Array<KSerializer<*>>
    {
        val jsonObjectSerial = JsonObjectSerializer
        val ktStringSerial = StringSerializer
        val jsonElementSerial = JsonElementSerializer
        // The serializers follow descriptor index order, and each one is wrapped in nullable to
        // match the nullable fields decoded above.
        return arrayOf<KSerializer<*>>(jsonObjectSerial.nullable, ktStringSerial.nullable,
                jsonElementSerial.nullable)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>>
    {
        return super.typeParametersSerializers()
    }

    // Decodes the string table from two encoded segments; every part after the first is preceded by its length
    @Suppress("UNCHECKED_CAST")
    private fun decryptStrings():Array<String>
    {
        val strings = arrayOfNulls<String>(7)
        var count = 0
        var encoded = ""
        var length = encoded.length
        // The first part of segment one has length 11 and is decoded with key 48. Every later part
        // takes its length from the character just before it.
        var partLength = 11
        var offset = -1
        var key = 48
        var inSecondSegment = false
        while (true)
        {
            offset++
            val part = encoded.substring(offset, offset + partLength)
            // Each part is masked, then XOR-decoded with the current segment's key. Results fill
            // the slots in the order the parts are read.
            strings[count++] = decodeString(key, toCharArrayMasked(part))
            offset += partLength
            if (offset < length)
            {
                // The character at offset gives the next part's length, and offset++ at the top of
                // the loop steps past it. For example, if a part ends at offset 12, the character
                // at 12 gives the length, and the next part starts at 13.
                partLength = encoded[offset].code
                continue
            }
            // The first time a segment runs out, the state switches to segment two. The second
            // time, the loop stops.
            if (inSecondSegment)
            {
                break
            }
            encoded = ""
            length = encoded.length
            // Segment two starts with a part length of 5 and key 12.
            partLength = 5
            offset = -1
            key = 12
            inSecondSegment = true
        }
        // The unchecked cast assumes the two segments together fill all seven slots.
        return strings as Array<String>
    }

    /**
     * A part shorter than two characters has its single character XORed with 0x44. Longer parts
     * come back unchanged.
     */
    private fun toCharArrayMasked(str:String):CharArray
    {
        val result:CharArray = str.toCharArray()
        if (result.size < 2)
        {
            result[0] = (result[0].code xor 0x44).toChar()
        }
        return result
    }

    /**
     * Each character is XORed with the table value picked by its index modulo 7, after that value
     * has been XORed with pos. For example, character 9 uses the value for 9 % 7 = 2.
     */
    private fun decodeString(pos:Int,str:CharArray):String
    {
        var value:Int

        for (j in str.indices) {
            val char = str[j]
            when (j % 7) {
                0 -> {
                    value = 32
                }
                1 -> {
                    value = 48
                }
                2 -> {
                    value = 109
                }
                3 -> {
                    value = 37
                }
                4 -> {
                    value = 42
                }
                5 -> {
                    value = 63
                }
                else -> {
                    value = 68
                }
            }
            val mixedKey = value xor pos
            str[j] = (char.code xor mixedKey).toChar()
        }
        // intern makes equal decoded strings share one instance.
        return String(str).intern()
    }
}
