// c.b.c.Gp: kotlinx.serialization.encoding.Encoder under its renamed members, wrapping the served one (a JsonEncoder stays one)
package c.b.c

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder

open class Gp(private val encoder: Encoder) : Encoder by encoder {
    // beginStructure
    fun b(descriptor: SerialDescriptor): Gl = Gl(encoder.beginStructure(descriptor))

    // encodeEnum
    fun b(descriptor: SerialDescriptor, index: Int) = encoder.encodeEnum(descriptor, index)

    @OptIn(SealedSerializationApi::class)
    @Suppress("DELEGATED_MEMBER_HIDES_SUPERTYPE_OVERRIDE") // both hand on to the same served object
    private class Json(encoder: JsonEncoder) : Gp(encoder), JsonEncoder by encoder

    companion object {
        fun of(encoder: Encoder): Gp = when (encoder) {
            is Gp -> encoder
            is JsonEncoder -> Json(encoder)
            else -> Gp(encoder)
        }
    }
}
