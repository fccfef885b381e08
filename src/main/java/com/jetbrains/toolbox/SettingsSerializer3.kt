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
public object SettingsSerializer3 : GeneratedSerializer<ServiceRequest> {
  private val strings: Array<String> = Array(6) { "" }

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], this,
                                   2).also { it.addElement(strings[4],
  false); it.addElement(strings[2], false) }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(PluginHandler, StringSerializer)
    }

    override fun serialize(encoder: Encoder, value: ServiceRequest) {
        val fl = descriptor
        val composite: CompositeEncoder = encoder.beginStructure(fl)
        ServiceRequest.writeSelf(value, composite, fl)
        composite.endStructure(fl)
    }

    override fun deserialize(decoder: Decoder): ServiceRequest {
        var i: Int
        var other: PluginPage? = null
        var other2: String? = null
        val fl = descriptor
        i = 0
        val composite = decoder.beginStructure(fl)
        if (composite.decodeSequentially()) {
            other = composite.decodeSerializableElement(fl, 0, PluginHandler)
            other2 = composite.decodeStringElement(fl, 1)
            i = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val element = composite.decodeElementIndex(fl)) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        other = composite.decodeSerializableElement(fl, 0, PluginHandler, other)
                        i = i or 1
                    }
                    1 -> {
                        other2 = composite.decodeStringElement(fl, 1)
                        i = i or 2
                    }
                    else -> throw UnknownFieldException(element)
                }
            }
        }
        composite.endStructure(fl)
        return ServiceRequest(i, other, other2, null)
    }

    // The string table is stored as blocks of length-prefixed, XOR-masked pieces.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(6)
        var index = 0
        for ((packed, firstLength, key) in listOf(Triple("", 7, 32), Triple("", 8, 15))) {
            var start = 0
            var length = firstLength
            while (true) {
                decoded[index++] = key decodeString packed.substring(start, start + length).toCharBuffer()
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
        }
        return decoded as Array<String>
    }

    private fun String.toCharBuffer(): CharArray = toCharArray().apply {
        if (size < 2) this[0] = (this[0].code xor 0x4A).toChar()
    }

    private infix fun Int.decodeString(cs: CharArray): String {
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
