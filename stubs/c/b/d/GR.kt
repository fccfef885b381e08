// c.b.d.GR: kotlinx.serialization.internal.EnumSerializer (internal there): an enum constant written as its index in an Hf descriptor
package c.b.d

import c.b.Ft
import c.b.c.Gn
import c.b.c.Gp
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor

class GR<T : Enum<*>>(serialName: String, private val values: Array<T>) : Ft<T> {
    override val descriptor: SerialDescriptor = Hf(serialName, values.size).apply { values.forEach { a(it.name, false) } }

    override fun serialize(encoder: Gp, value: T) {
        val index = values.indexOf(value)
        if (index < 0) throw SerializationException("$value is not a constant of ${descriptor.serialName}")
        encoder.b(descriptor, index)
    }

    override fun deserialize(decoder: Gn): T {
        val index = decoder.d(descriptor)
        if (index !in values.indices) throw SerializationException("$index is not a constant index of ${descriptor.serialName}")
        return values[index]
    }
}
