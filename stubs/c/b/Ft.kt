// c.b.Ft: kotlinx.serialization.KSerializer, whose serialize/deserialize take the renamed Encoder/Decoder (Gp/Gn); the served ones hand on to them
package c.b

import c.b.c.Gn
import c.b.c.Gp
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

interface Ft<T> : KSerializer<T> {
    fun serialize(encoder: Gp, value: T)

    fun deserialize(decoder: Gn): T

    override fun serialize(encoder: Encoder, value: T) = serialize(Gp.of(encoder), value)

    override fun deserialize(decoder: Decoder): T = deserialize(Gn.of(decoder))

    // a served serializer seen as an Ft: the work goes back through the encoder/decoder, so the format still sees the served one
    open class Of<T>(private val serializer: KSerializer<T>) : Ft<T> {
        override val descriptor: SerialDescriptor get() = serializer.descriptor

        override fun serialize(encoder: Gp, value: T) = encoder.encodeSerializableValue(serializer, value)

        override fun deserialize(decoder: Gn): T = decoder.decodeSerializableValue(serializer)
    }
}
