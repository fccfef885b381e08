// c.b.c.Gn: kotlinx.serialization.encoding.Decoder under its renamed members, wrapping the served one (a JsonDecoder stays one)
package c.b.c

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder

open class Gn(private val decoder: Decoder) : Decoder by decoder {
    // decodeEnum
    fun d(descriptor: SerialDescriptor): Int = decoder.decodeEnum(descriptor)

    // beginStructure
    fun e(descriptor: SerialDescriptor): Gi = Gi(decoder.beginStructure(descriptor))

    @OptIn(SealedSerializationApi::class)
    @Suppress("DELEGATED_MEMBER_HIDES_SUPERTYPE_OVERRIDE") // both hand on to the same served object
    private class Json(decoder: JsonDecoder) : Gn(decoder), JsonDecoder by decoder

    companion object {
        fun of(decoder: Decoder): Gn = when (decoder) {
            is Gn -> decoder
            is JsonDecoder -> Json(decoder)
            else -> Gn(decoder)
        }
    }
}
