/*
 * Converts ServiceRequest to and from a two-element structure: element 0 is a PluginPage context
 * written with the PluginHandler serializer, and element 1 is a string. The descriptor is built at
 * its declaration from names in the strings table, so strings must stay declared above it.
 * serialize delegates element writing to ServiceRequest.writeSelf. deserialize reads both elements
 * sequentially or by index and tracks the ones it saw in a bit mask passed to the ServiceRequest
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly",
            replaceWith = ReplaceWith(expression = "", imports = []),
            level = DeprecationLevel.HIDDEN)
public object ServiceRequestSerializer : GeneratedSerializer<ServiceRequest> {
  /**
   * Initialised before descriptor because object properties are set in source order; descriptor
   * reads entries 5, 4 and 2.
   */
  private val strings: Array<String> = Array(6) { "" }

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this,
                                   2).also { it.addElement(strings[4],
  false); it.addElement(strings[2], false) }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Serializers in element order: PluginHandler for the context, then StringSerializer for
        // the value. The descriptor's elements must keep this order.
        return arrayOf<KSerializer<*>>(PluginHandler, StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: ServiceRequest) {
        val composite: CompositeEncoder = encoder.beginStructure(descriptor)
        ServiceRequest.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ServiceRequest {
        var seen: Int
        var context: PluginPage? = null
        var value: String? = null
        seen = 0
        val composite = decoder.beginStructure(descriptor)
        if (composite.decodeSequentially()) {
            context = composite.decodeSerializableElement(descriptor, 0, PluginHandler)
            value = composite.decodeStringElement(descriptor, 1)
            // Every bit is set, since sequential decoding reads both elements.
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val element = composite.decodeElementIndex(descriptor)) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        // Passing the context already read as the previous value lets the decoder
                        // update it when element 0 appears again.
                        context = composite.decodeSerializableElement(descriptor, 0, PluginHandler, context)
                        seen = seen or 1
                    }
                    1 -> {
                        value = composite.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(element)
                }
            }
        }
        composite.endStructure(descriptor)
        // For example, a value without a context gives seen = 2 and a null context.
        return ServiceRequest(seen, context, value, null)
    }

    // The string table is stored as blocks of length-prefixed, XOR-masked pieces.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var index = 0
        // Each Triple is one block: its packed text, the length of its first piece and its key.
        // The second block continues filling the table where the first stopped.
        for ((packed, firstLength, key) in listOf(Triple("", 7, 32), Triple("", 8, 15))) {
            var start = 0
            var length = firstLength
            while (true) {
                decoded[index++] = key decodeString packed.substring(start, start + length).toCharBuffer()
                start += length
                if (start >= packed.length) break
                // Every piece after the first is preceded by one character whose code is its
                // length, and start moves past that character before the next substring.
                length = packed[start].code
                start++
            }
        }
        return decoded as Array<String>
    }

    private fun String.toCharBuffer(): CharArray = toCharArray().apply {
        // A one-character piece is xored with 0x4A first.
        if (size < 2) this[0] = (this[0].code xor 0x4A).toChar()
    }

    private infix fun Int.decodeString(cs: CharArray): String {
        // Each character is xored with the receiver key xor a mask that repeats every seven
        // indices; index 7, for example, uses mask 41 again.
        for (i in cs.indices) {
            val mask = when (i % 7) {
                0 -> 41
                1 -> 21
                2 -> 118
                3 -> 29
                4 -> 123
                5 -> 94
                else -> 74
            }
            cs[i] = (cs[i].code xor (this xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
